/*
 * Lets the user create a group or edit one. A null group means create mode with an empty form;
 * otherwise the form is filled from the group, the tag field is shown, and the title and button
 * change to edit wording. On done, onClick checks that class and name are non-empty, copies them
 * and the tags into the group, and puts the group class first among the tags. A group without a
 * uid goes to the adapter's addItem and the dialog closes at once; one with a uid is sent to
 * GroupService and, on success, posted on the event bus before closing.
 */
package co.torveza.nineloop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.adapter.GroupListAdapter;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.domain.Tag;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.HashTagEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.CustomEventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupInputDialog extends Dialog implements View.OnClickListener {
	Group group;
	GroupListAdapter groupListAdapter;

	EditText etGroupClass;
	EditText etGroupName;
	HashTagEditText htetGroupTag;
	private TextView tvGroupDone;

	GlobalApplication globalApplication;
	GroupService groupService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// Dims what lies behind the dialog to 80 percent.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.dialog_group_input);

		etGroupClass = (EditText) findViewById(R.id.etGroupClass);
		etGroupName = (EditText) findViewById(R.id.etGroupName);
		tvGroupDone = (TextView) findViewById(R.id.tvGroupDone);
		htetGroupTag = (HashTagEditText) findViewById(R.id.htetGroupTag);

		etGroupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Keyboard Done, or an Enter key event, presses the done button through
				// callOnClick so both paths share onClick; the event is read only when actionId is
				// IME_NULL, and true is returned for every action.
				if ((actionId == EditorInfo.IME_ACTION_DONE) ||
						(actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					findViewById(R.id.tvGroupDone).callOnClick();
				}
				return true;
			}
		});

		findViewById(R.id.tvGroupDone).setOnClickListener(this);
		findViewById(R.id.ivClose).setOnClickListener(this);
		
		if (group == null) {
			KeyboardUtil.showKeyboard(etGroupClass);
		} else if (group != null) {
			KeyboardUtil.showKeyboard(etGroupName);

			((ImageView)findViewById(R.id.ivTitle)).setImageResource(R.drawable.title_group_edit);

			htetGroupTag.setVisibility(View.VISIBLE);
			findViewById(R.id.vGroupTagLine).setVisibility(View.VISIBLE);

			etGroupClass.setText(group.getGroupClass());
			etGroupName.setText(group.getGroupName());

			// Each saved tag name is appended to the hashtag field, which is made visible only in
			// edit mode.
			for (Tag tag : group.getTagEntities()) {
				htetGroupTag.appendTag(tag.getTagName());
			}

			tvGroupDone.setText("수정완료");
		}
	}

	public GroupInputDialog(Context context, GroupListAdapter groupListAdapter, Group group) {
		super(context);
		globalApplication = (GlobalApplication) context.getApplicationContext();
		groupService = globalApplication.getGroupService();
		this.group = group;
		this.groupListAdapter = groupListAdapter;
	}

	@Override
	public void dismiss() {
		// getCurrentFocus may return null or a view that is not an EditText; any exception from
		// the cast or the hide is swallowed so the dialog still closes.
		try {
			KeyboardUtil.hideKeyboard(((EditText) getCurrentFocus()));
		} catch (Exception e) {
		}
		super.dismiss();
	}

	private boolean validationCheck() {
		boolean returnValue = false;
		
		String cate = etGroupClass.getText().toString();
		String name = etGroupName.getText().toString();

		// Only the first empty field shakes: with both empty, just the class field does, and false
		// is returned until both have text. Whitespace counts as text.
		Animation shake = AnimationUtils.loadAnimation(globalApplication, R.anim.shake);
		if (TextUtils.isEmpty(cate)) {
			etGroupClass.startAnimation(shake);
		} else if (TextUtils.isEmpty(name)) {
			etGroupName.startAnimation(shake);
		} else {
			returnValue = true;
		}
		
		return returnValue;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivClose:
			dismiss();
			break;
		case R.id.tvGroupDone:
			if (validationCheck()) {
				// A new group starts with the current member as its only member.
				if (group == null) {
					group = new Group();
					List<Member> memberList = new ArrayList<>();
					memberList.add(new Member(globalApplication.getMemberUid()));
					group.setMemberEntities(memberList);
				}

				groupListAdapter.notifyItemChanged(groupListAdapter.getItemCount());

				group.setGroupClass(etGroupClass.getText().toString());
				group.setGroupName(etGroupName.getText().toString());

				List<Tag> tags = new ArrayList<>();
				// Keeps the field's tags in order and puts the group class in front when it is not
				// already one of them. Class "Travel" with tags "food" gives "Travel", "food";
				// with tags "food", "Travel" the order stays and no copy is added. Repeated tags
				// from the field are kept.
				boolean existsGroupClassTag = false;
				for (String temp : htetGroupTag.getValues()) {
					if (etGroupClass.getText().toString().equals(temp)) {
						existsGroupClassTag = true;
					}
					tags.add(new Tag(temp));
				}
				if (existsGroupClassTag == false) {
					tags.add(0, new Tag(etGroupClass.getText().toString()));
				}
				group.setTagEntities(tags);

				// 그룹생성
				if (group.getGroupUid() == null){
					groupListAdapter.addItem(group);
					dismiss();
				} else {
					// The group object was changed in place above, so the adapter is redrawn
					// before the server answers.
					groupListAdapter.notifyDataSetChanged();

					// 그룹수정
					groupService.group(group.getGroupUid(), group).enqueue(new Callback<Group>() {
						@Override
						public void onResponse(Call<Group> call, Response<Group> response) {
							// On success the edited group is posted on the event bus. On an
							// unsuccessful response or a network failure the dialog stays open.
							if (response.isSuccessful() && response.body() != null) {
								CustomEventBus.getDefault().post(group);
								dismiss();
							} else {
								onFailure(call, null);
							}
						}

						@Override
						public void onFailure(Call<Group> call, Throwable t) {

						}
					});
					}
			}
			break;
		}
	}

}
