/*
 * Shows an overlay listing the groups, lets the user pick one, and toggles a delete mode for
 * editing. Picking a group other than the current one works in one of two ways. If nobody
 * subscribes to EventBusSwitchGroupCheck, the switch happens at once. Otherwise the fragment posts
 * a check and waits until every counted subscriber has called success. A switch stores the group
 * in GlobalApplication, posts it on the event bus and closes the overlay. On creation the fragment
 * posts a BackPressedListener numbered 2 so Back closes it, and it hides the keyboard of any
 * focused EditText, showing it again in onDestroy.
 */
package co.torveza.nineloop.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.adapter.GroupListAdapter;
import co.torveza.nineloop.adapter.GroupListFooterWrapperAdapter;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.listener.BackPressedListener;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.util.EventBusClearBackPressedListener;
import co.torveza.nineloop.util.EventBusSwitchGroupCheck;
import co.torveza.nineloop.util.KeyboardUtil;

import org.greenrobot.eventbus.CustomEventBus;

/**
 * 그룹 선택 및 편집 화면
 * 그룹선택시 선택된 그룹으로 화면이 갱신되어야 하므로,
 * EventBus를 통해 화면을 갱신합니다.
 */
public class SwitchingGroupFragment extends Fragment implements View.OnClickListener {
    GroupService groupService;
    GlobalApplication globalApplication;
    LinearLayout groupSwitcher;

    RecyclerView recyclerViewGroupList;
    GroupListAdapter groupListAdapter;
    private GroupListFooterWrapperAdapter mWrapperAdapter;

    TextView tvDeleteGroup;
    ImageView ivMenuClose;

    /**
     * True while the list is in delete/edit mode; flipped by the tvDeleteGroup button.
     */
    boolean open = false;

    Group lastGroup;
    View previousFocusView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switching_group, container, false);

        globalApplication = (GlobalApplication) getActivity().getApplicationContext();
        groupService = globalApplication.getGroupService();

        tvDeleteGroup = (TextView)view.findViewById(R.id.tvDeleteGroup);
        tvDeleteGroup.setOnClickListener(this);

        groupSwitcher = (LinearLayout)view.findViewById(R.id.groupSwitcher);
        // Returning true consumes every touch that reaches this container, so touches on its empty
        // areas are not passed on to the views behind the overlay.
        groupSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ivMenuClose = (ImageView)view.findViewById(R.id.ivMenuClose);
        ivMenuClose.setOnClickListener(this);

        setRecyclerView(view);

        // Number 2 must match the EventBusClearBackPressedListener posted in hideFragment, which
        // withdraws this handler when the overlay closes.
        CustomEventBus.getDefault().post(new BackPressedListener(2){
            @Override
            public void onBackPressed() {
                hideFragment();
            }
        });

        // The focused EditText is remembered so onDestroy can bring its keyboard back after the
        // overlay is gone.
        previousFocusView = getActivity().getCurrentFocus();
        if (previousFocusView != null && previousFocusView instanceof EditText) {
            KeyboardUtil.hideKeyboard((EditText) previousFocusView);
            previousFocusView.clearFocus();
        }

        return view;
    }

    /**
     * The global group is set before the Group is posted, so a subscriber that reads
     * GlobalApplication while handling the event already sees the new group. The list is then
     * redrawn against the new current group.
     */
    private void switchGroup(Group group) {
        // 이벤트 버스를 타고 각 화면에 변경된 그룹정보를 전송한다.
        lastGroup = group;
        globalApplication.setGroup(lastGroup);
        CustomEventBus.getDefault().post(lastGroup);
        groupListAdapter.notifyDataSetChanged();
    }

    /**
     * Withdraws the back handler registered under number 2 first, then pops this fragment off the
     * back stack.
     */
    private void hideFragment() {
        CustomEventBus.getDefault().post(new EventBusClearBackPressedListener(2, null));
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMenuClose:
                hideFragment();
                break;

            case R.id.tvDeleteGroup:
                // Entering edit mode is refused when only one group exists. Leaving edit mode is
                // always allowed, because of the !open check. For example, with 1 group and open
                // false a toast is shown; with open true the mode still turns off.
                if (!open && groupListAdapter.getItemCount() == 1) {
                    Toast.makeText(getActivity(), "그룹이 1개일 때는 편집을 할 수 없습니다", Toast.LENGTH_SHORT).show();
                    return;
                }

                open = !open;
                if(open) {
                    tvDeleteGroup.setText("완료");
                    groupListAdapter.setDelete(true);
                    mWrapperAdapter.setIsEdit(true);
                    mWrapperAdapter.notifyDataSetChanged();
                } else {
                    tvDeleteGroup.setText("편집");
                    groupListAdapter.setDelete(false);
                    mWrapperAdapter.setIsEdit(false);
                    mWrapperAdapter.notifyDataSetChanged();
                }
                // Refreshes the wrapper position just past the inner list's items; with 3 groups
                // this is position 3.
                mWrapperAdapter.notifyItemChanged(groupListAdapter.getItemCount());
                break;
        }
    }

    private void setRecyclerView(View vv) {
        groupListAdapter = new GroupListAdapter(getActivity(), new View.OnClickListener() {
            public void onClick(View v) {
                // Each group row's tag must hold a Group.
                final Group group = (Group)v.getTag();

                // 선택한 그룹이 현재 그룹인 경우 바꾸지 않도록 함.
                if (globalApplication.getGroup().getGroupUid().equals(group.getGroupUid())) {
                    return;
                }

                // The count may be null, which is treated like zero: with no subscribers the
                // switch happens immediately.
                final Integer count = CustomEventBus.getDefault().countSubscriberForEvent(EventBusSwitchGroupCheck.class);
                Log.d("SwitchGroup", "CustomEventBus.countSubscriberForEvent: " + count);
                if (count == null || count == 0) {
                    switchGroup(group);
                    hideFragment();
                } else {
                    // 모든 구독자가 확인해야 그룹을 바꾼다.
                    CustomEventBus.getDefault().post(new EventBusSwitchGroupCheck(new EventBusSwitchGroupCheck.Listener() {
                        // Counts success callbacks from the posted check. With a count of 2, the
                        // first success leaves checkCount at 1 and nothing happens; the second
                        // reaches 2, switches the group and closes the overlay. If a subscriber
                        // never calls success, the group stays unchanged.
                        int checkCount = 0;
                        public void success() {
                            ++checkCount;
                            if (checkCount >= count) {
                                switchGroup(group);
                                hideFragment();
                            }
                        }
                    }));
                }
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                // Routes through the same click handler, so the one-group check and the mode
                // toggle apply here too.
                tvDeleteGroup.callOnClick();
            }
        });

        // The adapter is filled before the RecyclerView and the footer wrapper are set up around
        // it.
        groupListAdapter.refresh();

        recyclerViewGroupList = (RecyclerView)vv.findViewById(R.id.gvGroupList);
        recyclerViewGroupList.setHasFixedSize(true);
        recyclerViewGroupList.setItemViewCacheSize(10);
        recyclerViewGroupList.setDrawingCacheEnabled(true);
        recyclerViewGroupList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerViewGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
        mWrapperAdapter = new GroupListFooterWrapperAdapter(getActivity(), groupListAdapter, globalApplication);
        recyclerViewGroupList.setAdapter(mWrapperAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the keyboard is shown again; the EditText's focus was cleared in onCreateView and
        // is not restored here.
        if (previousFocusView != null && previousFocusView instanceof EditText) {
            KeyboardUtil.showKeyboard((EditText) previousFocusView);
        }
    }

}
