/*
 * Runs phone-number sign-in by SMS code. The user enters a number and requests a code, which
 * starts a three-minute countdown, and typing at least five code characters sends the code for
 * checking. A confirmed code is saved to preferences and exchanged for a token. The member and
 * then the member's groups are fetched in a chain of Retrofit callbacks, each started only from
 * the previous step's success. The activity then opens MainActivity with the first group, or
 * CreateFirstGroup if there is none, and phoneNum, set when the code is requested, is shared by
 * every later request.
 */
package co.torveza.nineloop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.domain.EmbeddedObject;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.domain.MemberFcmToken;
import co.torveza.nineloop.domain.Token;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.service.LoginService;
import co.torveza.nineloop.service.MemberService;
import co.torveza.nineloop.util.AES;

import java.util.Date;
import java.util.List;

import me.philio.pinentry.PinEntryView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles its own button clicks through onClick, which the Enter key listener on the number field
 * also calls.
 */
public class CertificationActivity extends AppCompatActivity implements View.OnClickListener {

    EditText etPhoneNum;
    TextView btnGetCertiNum, tvTimer;
    PinEntryView pvCerti;
    /**
     * Created fresh on each code request by setCountDownTimer and null before the first request
     * and after login or destroy, which is why each cancel call is wrapped in try.
     */
    CountDownTimer countDownTimer;

    /**
     * Progress dialog shown from the first successful checkSms response until the login chain
     * ends; each failure handler checks it for null before dismissing it.
     */
    ProgressDialog login;

    /**
     * Seconds left on the display, decremented once per tick; 3 * 60 matches the 180-second timer,
     * and onFinish restores it.
     */
    int count = 3 * 60;
    /**
     * phoneNum is the digits-only number saved in onClick and reused by checkSms and login;
     * certiNum is the current text of the code field.
     */
    String phoneNum, certiNum;

    LoginService loginService;
    GroupService groupService;
    MemberService memberService;

    GlobalApplication mContext;

    /**
     * Used only after a code is confirmed, to write the id and pw entries of the "idpw"
     * preferences file.
     */
    SharedPreferences.Editor prefEditor;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);

        // Services and session state come from the application object, so the token, member uid
        // and group set below are held by the application rather than by this activity.
        mContext = ((GlobalApplication)getApplicationContext());
        loginService = mContext.getLoginService();
        groupService = mContext.getGroupService();
        memberService = mContext.getMemberService();

        tvTimer = (TextView) findViewById(R.id.tvTimer);

        btnGetCertiNum = (TextView) findViewById(R.id.btnGetCertiNum);
        btnGetCertiNum.setOnClickListener(this);

        etPhoneNum = (EditText) findViewById(R.id.etPhoneNum);
        etPhoneNum.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Enter on key-down acts like tapping the request button, and returning true
                // consumes it; other keys go on to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    CertificationActivity.this.onClick(CertificationActivity.this.findViewById(R.id.btnGetCertiNum));
                    handled = true;
                }
                return handled;
            }
        });
        // Inserts dashes while the user types; onClick strips them again before sending.
        etPhoneNum.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        pvCerti = (PinEntryView) findViewById(R.id.pvCerti);
        pvCerti.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s. Every change that leaves five or more
                // characters sends another checkSms request, while the reset to an empty field
                // below sends none.
                certiNum = pvCerti.getText().toString();
                if(certiNum.length() >= 5) {
                    // Relies on phoneNum from onClick, so a code can only be checked after one was
                    // requested.
                    loginService.checkSms(phoneNum, certiNum).enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            // An HTTP error or a missing body goes to the failure toast below; a
                            // body of false means the code was wrong.
                            if(response.isSuccessful() && response.body() != null) {
                                // The dialog is built before the body's value is read, so the
                                // wrong-code branch has to dismiss it again.
                                login = new ProgressDialog(CertificationActivity.this);
                                login.setMessage("잠시만 기다려주세요...");
                                login.setCancelable(false);
                                login.setProgressDrawable(getResources().getDrawable(R.drawable.loading_page));
                                login.setTitle("9roup에 로그인중입니다.");
                                login.show();
                                if(response.body()) {
                                    // Stores the number and code before the token request, so they
                                    // stay saved even if the login that follows fails.
                                    pref = getSharedPreferences("idpw", MODE_PRIVATE);
                                    prefEditor = pref.edit();
                                    prefEditor.putString("id", phoneNum);
                                    prefEditor.putString("pw", certiNum);
                                    prefEditor.apply();
                                    prefEditor.commit();

                                    // Sends the fixed first argument "password" with the number
                                    // and the just-confirmed code; each step below starts only
                                    // from the previous step's success.
                                    loginService.login("password", phoneNum, certiNum).enqueue(new Callback<Token>() {
                                        @Override
                                        public void onResponse(Call<Token> call, Response<Token> response) {
                                            if(response.isSuccessful() && response.body() != null) {
                                                Token token = response.body();

                                                // Converts the lifetime in seconds to an absolute
                                                // time in milliseconds; for expires_in 3600 at a
                                                // current time of 1,000,000 ms the expiry is
                                                // 1,000,000 + 3,600,000 = 4,600,000 ms.
                                                Long expire_token = new Date().getTime()+token.getExpires_in()*1000;
                                                token.setExpireTime(expire_token);
                                                // Stops the countdown so onFinish cannot reset the
                                                // screen after login; the try covers a timer that is
                                                // already null.
                                                try {
                                                    countDownTimer.cancel();
                                                } catch (Exception e) {
                                                }
                                                countDownTimer = null;
                                                ((GlobalApplication)getApplicationContext()).setToken(token);
                                                // Fetches the current member; its uid is stored on
                                                // the application and then keys both the group
                                                // lookup and the FCM registration.
                                                memberService.getMember().enqueue(new Callback<Member>() {
                                                    @Override
                                                    public void onResponse(Call<Member> call, Response<Member> response) {
                                                        if(response.isSuccessful() && response.body() != null) {
                                                            Member aMember = response.body();
                                                            String memberUid = aMember.getMemberUid();
                                                            mContext.setMemberUid(memberUid);
                                                            groupService.findByMemberEntitiesMemberUid(memberUid).enqueue(new Callback<EmbeddedObject<Group>>() {
                                                                @Override
                                                                public void onResponse(Call<EmbeddedObject<Group>> call, Response<EmbeddedObject<Group>> response) {
                                                                    if (response.isSuccessful() && response.body() != null) {
                                                                        // Takes the list out of the embedded wrapper; when
                                                                        // the member has several groups, only the first is
                                                                        // used.
                                                                        List<Group> aGroup = response.body().get_embedded().getList();
                                                                        if (login != null) {
                                                                            login.dismiss();
                                                                        }
                                                                        // Exactly one branch runs, since a size is never
                                                                        // negative: with groups the first one becomes the
                                                                        // current group and MainActivity opens, and with
                                                                        // none the user is sent to create one.
                                                                        if (aGroup.size() > 0) {
                                                                            mContext.setGroup(aGroup.get(0));
                                                                            Intent in = new Intent(CertificationActivity.this, MainActivity.class);
                                                                            finish();
                                                                            startActivity(in);
                                                                        } else if (aGroup.size() == 0) {
                                                                            Intent in = new Intent(CertificationActivity.this, CreateFirstGroup.class);
                                                                            finish();
                                                                            startActivity(in);
                                                                        }
                                                                    } else {
                                                                        // Reuses the failure handler for HTTP errors and
                                                                        // empty bodies; that handler never reads its
                                                                        // arguments, so passing null is harmless.
                                                                        onFailure(null, null);
                                                                    }
                                                                }
                                                                @Override
                                                                public void onFailure(Call<EmbeddedObject<Group>> call, Throwable t) {
                                                                    if (login != null)
                                                                        login.dismiss();
                                                                    Toast.makeText(CertificationActivity.this, "로그인에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                            // Sent alongside the group lookup, and its result is
                                                            // ignored either way. The id is "0" followed by
                                                            // AES.encrypt of Build.SERIAL. Integer.parseInt
                                                            // requires the member uid to be a decimal integer
                                                            // string and otherwise throws before the request is
                                                            // made.
                                                            mContext.getMemberService().memberFcmToken(new MemberFcmToken("0"+ AES.encrypt(Build.SERIAL), Integer.parseInt(mContext.getMemberUid()), mContext.getFcmToken(), null)).enqueue(new Callback<MemberFcmToken>() {
                                                                @Override
                                                                public void onResponse(Call<MemberFcmToken> call, Response<MemberFcmToken> response) {
                                                                }
                                                                @Override
                                                                public void onFailure(Call<MemberFcmToken> call, Throwable t) {
                                                                }
                                                            });
                                                        } else {
                                                            // Calls the failure handler directly, which is why
                                                            // that handler checks t for null before printing it.
                                                            onFailure(null, null);
                                                        }
                                                    }
                                                    @Override
                                                    public void onFailure(Call<Member> call, Throwable t) {
                                                        if(login != null)
                                                            login.dismiss();
                                                        Toast.makeText(CertificationActivity.this, "로그인에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
                                                        if (t != null)
                                                            t.printStackTrace();
                                                    }
                                                });
                                            } else {
                                                // Same direct call as in the member step; the null
                                                // check on t in onFailure covers it.
                                                onFailure(null, null);
                                            }
                                        }
                                        @Override
                                        public void onFailure(Call<Token> call, Throwable t) {
                                            if(login != null)
                                                login.dismiss();
                                            Toast.makeText(CertificationActivity.this, "로그인에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
                                            if (t != null)
                                                t.printStackTrace();
                                        }
                                    });
                                } else {
                                    // Wrong code: closes the dialog, shakes the field, shows a
                                    // toast and clears the field, so the next five characters
                                    // start a fresh check.
                                    if(login != null)
                                        login.dismiss();
                                    Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                    pvCerti.startAnimation(shake);
                                    Toast.makeText(CertificationActivity.this, "인증번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
                                    pvCerti.setText("");
                                }
                            }else {
                                // HTTP error or empty body on the code check; the dialog is not
                                // created on this path, so nothing needs dismissing.
                                Toast.makeText(CertificationActivity.this, "로그인에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {
                            Toast.makeText(CertificationActivity.this, "로그인에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
                            // Only Retrofit reaches this handler, never a direct call with null,
                            // so t is printed without a check.
                            t.printStackTrace();
                        }
                    });                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * Builds the 180-second timer that ticks every second but does not start it; onClick starts
     * it.
     */
    private void setCountDownTimer() {
        countDownTimer = new CountDownTimer(180 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Formats count as minutes and zero-padded seconds before decrementing it: 180
                // shows 3:00, 179 shows 2:59 and 65 shows 1:05.
                tvTimer.setText(String.valueOf(count / 60) + ":" + String.format("%02d", (count % 60)));
                count--;
            }
            //카운트가 끝나면?
            public void onFinish() {
                // Expiry puts the screen back into number entry, undoing each visibility and focus
                // change made in onClick, and restores count so the next request starts at 3:00.
                Toast.makeText(mContext, "유효시간이 지났습니다.\n다시 인증번호를 요청해주세요.", Toast.LENGTH_SHORT).show();
                btnGetCertiNum.setVisibility(View.VISIBLE);
                tvTimer.setVisibility(View.GONE);
                pvCerti.setVisibility(View.GONE);
                findViewById(R.id.guideText).setVisibility(View.VISIBLE);
                findViewById(R.id.guideText2).setVisibility(View.GONE);
                etPhoneNum.setFocusable(true);
                etPhoneNum.setFocusableInTouchMode(true);
                findViewById(R.id.vForNum).setVisibility(View.GONE);
                count = 3 * 60;
            }
        };
    }

    /**
     * Only rejects an empty field, shaking it; the number's format is not checked here.
     */
    private boolean validationCheck() {
        String temp = etPhoneNum.getText().toString();
        if (TextUtils.isEmpty(temp)) {
            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            etPhoneNum.startAnimation(shake);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetCertiNum:
                if(validationCheck()) {
                    // Removes the dashes added by the formatting watcher, so 555-0100 becomes
                    // 5550100, and keeps the result for checkSms and login.
                    phoneNum = etPhoneNum.getText().toString().replaceAll("-", "");
                    // The screen switches to code entry before the server answers. A false result
                    // from sendSms shows a toast but does not switch it back.
                    btnGetCertiNum.setVisibility(View.GONE);
                    tvTimer.setVisibility(View.VISIBLE);
                    // Each request creates a new timer; the button that leads here stays hidden
                    // until that timer's onFinish shows it again.
                    setCountDownTimer();
                    countDownTimer.start();
                    // Locks the number field while a code is pending; onFinish makes it editable
                    // again.
                    etPhoneNum.setFocusable(false);
                    etPhoneNum.setFocusableInTouchMode(false);
                    findViewById(R.id.vForNum).setVisibility(View.VISIBLE);
                    findViewById(R.id.guideText).setVisibility(View.GONE);
                    findViewById(R.id.guideText2).setVisibility(View.VISIBLE);
                    pvCerti.setVisibility(View.VISIBLE);
                    pvCerti.requestFocus();
                    loginService.sendSms(phoneNum).enqueue(new Callback<Boolean>() {
                        @Override
                        public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                            // Boolean.TRUE.equals also counts a null body as a failure.
                            if (!response.isSuccessful() || !Boolean.TRUE.equals(response.body())) {
                                Toast.makeText(mContext, "문자 전송에 실패하였습니다.\n번호를 확인해주세요.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Boolean> call, Throwable t) {
                            Toast.makeText(mContext, "문자 전송에 실패하였습니다.\n번호를 확인해주세요.", Toast.LENGTH_SHORT).show();
                            t.printStackTrace();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops ticks that would write to this activity's views after it is destroyed; the try
            // absorbs a null timer when no code was requested or login already cleared it.
            countDownTimer.cancel();
        } catch (Exception e) {

        } finally {
            countDownTimer = null;
        }
    }
}
