/*
 * Lets a member with no groups create one. A description field and a name field are both required,
 * and a dialog shows them for confirmation. On yes, a group is sent through groupService.group
 * with the current member as its only member and the description as its only tag. The group the
 * server returns becomes the application's current group, and MainActivity replaces this screen.
 * While the soft keyboard is shown, the confirm button area is hidden and the form's top padding
 * shrinks.
 */
package co.torveza.nineloop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.domain.Tag;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.util.HideKey;
import co.torveza.nineloop.util.KeyboardUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateFirstGroup extends AppCompatActivity {

    /**
     * etGroupCate holds the description, which is also used as the tag name; etGroupName holds the
     * group name.
     */
    EditText etGroupCate, etGroupName;

    GroupService groupService;
    GlobalApplication globalApplication;

    /**
     * Last keyboard state seen by the toggle listener; null until the first report arrives.
     */
    Boolean previousKeybaordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalApplication = (GlobalApplication) getApplicationContext();
        groupService = globalApplication.getGroupService();

        setContentView(R.layout.activity_create_first_group);

        etGroupCate = (EditText) findViewById(R.id.etGroupCate);
        etGroupName = (EditText) findViewById(R.id.etGroupName);

        etGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or Enter arriving as IME_NULL, presses the confirm button; returning true
                // consumes every editor action, including all other actions.
                if( (actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((actionId == EditorInfo.IME_NULL) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ) {
                    findViewById(R.id.btnConfrimGroupInfo).callOnClick();
                }
                return true;
            }
        });

        HideKey.initialize(this);
        // Opens the keyboard on the description field, the first field validationCheck tests.
        KeyboardUtil.showKeyboard(etGroupCate);

        findViewById(R.id.btnConfrimGroupInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog opens only once both fields are non-empty.
                if(validationCheck()) {
                    confirmGroup();
                }
            }
        });

        KeyboardUtil.addKeyboardToggleListener(this, new KeyboardUtil.SoftKeyboardToggleListener()
        {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible)
            {
                Log.d("keyboard", "keyboard visible: "+isVisible);
                // The first report only records the state, and a repeated report of the same state
                // is ignored, so padding and visibility change only on a real toggle.
                if (previousKeybaordVisible != null && previousKeybaordVisible != isVisible) {
                    if (isVisible) {
                        // applyDimension converts dp to pixels for the screen density, so 40dp is
                        // 80px at density 2.0; the top padding is 40dp with the keyboard up and
                        // 110dp without.
                        findViewById(R.id.groupInfo).setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, etGroupCate.getResources().getDisplayMetrics()), 0, 0);
                        findViewById(R.id.confrimGroupLayout).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.groupInfo).setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, etGroupCate.getResources().getDisplayMetrics()), 0, 0);
                        findViewById(R.id.confrimGroupLayout).setVisibility(View.VISIBLE);
                    }
                }
                previousKeybaordVisible = isVisible;
            }
        });
    }

    /**
     * Tests the description before the name and shakes only the first empty field, so with both
     * empty only etGroupCate shakes.
     */
    private boolean validationCheck() {
        boolean valid = false;

        String name = etGroupName.getText().toString();
        String intro = etGroupCate.getText().toString();
        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        if(TextUtils.isEmpty(intro)) {
            etGroupCate.startAnimation(shake);
        } else if(TextUtils.isEmpty(name)) {
            etGroupName.startAnimation(shake);
        } else {
            valid = true;
        }

        return valid;
    }

    private void confirmGroup() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Declared final so the dialog and network callbacks use the text as it was when
        // confirmation opened.
        final String gName = etGroupName.getText().toString();
        final String groupCate = etGroupCate.getText().toString();
        final ArrayList<Tag> tags = new ArrayList<Tag>();
        // The description becomes the group's single tag.
        tags.add(new Tag(groupCate));

        alertDialogBuilder.setTitle("생성할 그룹정보");
        alertDialogBuilder
                .setMessage("입력한 정보가 정확합니까?\n\n" + "그룹 설명 : " + groupCate + "\n" + "그룹 이름 : " + gName)
                .setPositiveButton("예",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface,int which) {

                        final List<Member> memberList = new ArrayList<>();
                        // The only member sent is the current member, identified by the uid stored
                        // on the application at login.
                        memberList.add(new Member(globalApplication.getMemberUid()));
                        // The first constructor argument is left null; the description and the
                        // name go second and third.
                        final Group group = new Group(null, groupCate, gName, memberList, tags);
                        groupService.group(group).enqueue(new Callback<Group>() {
                            @Override
                            public void onResponse(Call<Group> call, Response<Group> response) {
                                // HTTP errors reuse onFailure with null arguments, which it never
                                // reads.
                                if(!response.isSuccessful()) {
                                    onFailure(null, null);
                                }
                                else {
                                    Group aGroup = response.body();
                                    // A group returned without tags gets an empty list, so the
                                    // stored current group never holds a null tag list.
                                    if(aGroup.getTagEntities() == null)
                                        aGroup.setTagEntities(new ArrayList<Tag>());
                                    globalApplication.setGroup(aGroup);
                                    Toast.makeText(CreateFirstGroup.this, gName+" 그룹 생성완료", Toast.LENGTH_SHORT).show();
                                    Intent in = new Intent(CreateFirstGroup.this, MainActivity.class);
                                    // This screen closes and MainActivity opens with the new group
                                    // already set on the application.
                                    finish();
                                    startActivity(in);
                                }
                            }
                            @Override
                            public void onFailure(Call<Group> call, Throwable t) {
                                Toast.makeText(CreateFirstGroup.this, "에러가 발생했습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
        // No action is taken: the button only closes the dialog and leaves the fields for editing.
        alertDialogBuilder.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface,int which) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
