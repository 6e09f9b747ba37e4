/*
 * Runs the launch screen: after a short delay it compares the store's version name with the
 * installed one off the main thread, then either blocks with an update dialog or routes the user
 * onward. Routing sends first-time users to the guide, users without an access token to the terms
 * screen, and the rest through an asynchronous group lookup to either first-group creation or the
 * main screen. A failed lookup response either ends the splash with a message or resets the token
 * expiry and runs the routing again.
 */
package co.torveza.nineloop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import co.torveza.nineloop.domain.EmbeddedObject;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.util.MarketVersionChecker;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    GlobalApplication mContext;
    SharedPreferences pref;
    SharedPreferences.Editor prefEditor;
    /**
     * Read from the "member" preferences: -1 when never stored, 1 once the guide has been shown.
     */
    int first_user;
    GroupService groupService;
    String memberUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        mContext = (GlobalApplication) getApplicationContext();
        groupService = mContext.getGroupService();

        pref = getSharedPreferences("member", MODE_PRIVATE);
        first_user = pref.getInt("first_user", -1);
        memberUid = mContext.getMemberUid();

        // Created on the main thread, it waits 500 ms before the version check, leaving the splash
        // layout on screen meanwhile.
        Handler hd = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                checkVersion();
            }
        };
        hd.sendEmptyMessageDelayed(0,500);


    }

    private void checkVersion() {

        // The store version lookup runs on a new thread; the update dialog is posted back to the
        // main looper.
        new Thread() {
            public void run() {
                String PAKAGE_NAME = getApplication().getPackageName();
                String store_version = MarketVersionChecker.getMarketVersion(PAKAGE_NAME);

                try {
                    String device_version = SplashActivity.this.getPackageManager().getPackageInfo(SplashActivity.this.getPackageName(), 0).versionName;

                    // A positive result means the store version is newer: store 2.4.1 against
                    // installed 2.4.0 gives 1 - 0 = 1 in the third part.
                    if (compareVersion(store_version, device_version) > 0) {
                        // 최신버전이 아닌 경우 업데이트 수행
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlt();
                            }
                        });
                    } else {
                        // 최신버전인 경우 앱 수행
                        start9roup();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // When the installed package info cannot be read, neither the dialog nor
                    // routing runs.
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Compares dotted version names part by part as numbers, so 1.10.0 is newer than 1.9.0. A
     * missing part or one that is no number counts as 0.
     */
    private static int compareVersion(String a, String b) {
        // Both names are split on dots and the loop runs to the longer length, so missing parts
        // compare as 0: 2.1 against 2.1.0 returns 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = versionPart(x, i) - versionPart(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        // The 1 to 9 digit limit keeps parseInt within int range (at most 999,999,999), so the
        // difference in compareVersion cannot overflow either.
        return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
    }

    private void showAlt(){
        final AlertDialog.Builder alt_update = new AlertDialog.Builder(this);
        // Not cancelable, so the button is the only way out: it opens this package's store page
        // and finishes this activity with those below it in the task.
        alt_update.setMessage("최신버전이 아닙니다.\n최신버전으로 업데이트 해주세요.").setCancelable(false).setPositiveButton("Play Store로 이동하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
                SplashActivity.this.finishAffinity();
            }
        });
        AlertDialog altUpdate = alt_update.create();
        altUpdate.show();

    }

    private void start9roup() {
        Intent in;

        // Any value but 1, including the -1 default, counts as a first launch; storing 1 makes
        // later launches skip the guide.
        if (first_user != 1) {

            prefEditor = pref.edit();
            prefEditor.putInt("first_user", 1);
            prefEditor.apply();
            prefEditor.commit();

            in = new Intent(this, GuideActivity.class);
            finish();
            startActivity(in);
        } else {

            // When a token is present, this member's groups are fetched before the next screen is
            // chosen.
            if(!mContext.getToken().getAccess_token().equals("")){
                groupService.findByMemberEntitiesMemberUid(memberUid).enqueue(new Callback<EmbeddedObject<Group>>() {
                    @Override
                    public void onResponse(Call<EmbeddedObject<Group>> call, Response<EmbeddedObject<Group>> response) {
                        Log.d("Splash","response.isSuccessful():" + response.isSuccessful() + " response.code():" +  response.code());
                        if(!response.isSuccessful()) {
                            // An error code kept in the application ends the splash; 503 and 400
                            // each show their own toast first, any other code closes without one.
                            if ( mContext.getErrCode() != null) {
                                if (503 == mContext.getErrCode()) {
                                    Toast.makeText(SplashActivity.this, "서버와의 통신이 원활하지 않습니다. 잠시후 다시 시도해주세요", Toast.LENGTH_SHORT).show();
                                }
                                if (400 == mContext.getErrCode()) {
                                    Toast.makeText(SplashActivity.this, "로그인 인증에 실패하였습니다.\n 앱을 재설치 해주세요.", Toast.LENGTH_LONG).show();
                                }
                                SplashActivity.this.finish();
                            } else {
                                // With no error code, the token expiry is set to 0 and the whole
                                // routing runs again, sending the group request once more.
                                mContext.getToken().setExpireTime(0);
                                start9roup();
                            }
                        } else {
                            //그룹이 없는 유저는 첫 그룹 생성 화면으로, 있는 유저는 메인 화면으로
                            List<Group> groups = response.body().get_embedded().getList();
                            Intent in;
                            // The first returned group becomes current only when none is set yet;
                            // MainActivity reads the current group for its bar title.
                            if(groups.size() > 0 && mContext.getGroup() == null){
                                mContext.setGroup(groups.get(0));
                            }
                            in = new Intent(SplashActivity.this, groups.size() == 0 ? CreateFirstGroup.class : MainActivity.class );
                            finish();
                            startActivity(in);
                        }
                    }

                    @Override
                    public void onFailure(Call<EmbeddedObject<Group>> call, Throwable t) {
                        // A network failure shows an error toast and finishes this activity with
                        // those below it in the task.
                        Toast.makeText(SplashActivity.this, "에러가 발생했습니다. 관리자에게 문의해주세요." , Toast.LENGTH_SHORT).show();
                        SplashActivity.this.finishAffinity();
                    }
                });
            } else { //token 값이 없는 유저는 약관 화면으로
                in = new Intent(this, TermsActivity.class);
                finish();
                startActivity(in);
            }
        }
    }

}
