/*
 * Shows an account's members in an expandable list, with one group per way of computing a member's
 * amount, and lets the user add, rename, delete, drag and pin members. Every view, callback and
 * helper reads and changes the lists of the one Account object in place. When the account status
 * is 2 the list is read-only, with no input row, swiping or dragging; otherwise each group's
 * children end with an input row that adds members. Edits end in updateAccountBook, which calls
 * the change listener, recomputes amounts with caculateAmt, sends the account to the manage
 * service and stores it in the application object.
 */
package co.torveza.nineloop.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.dialog.ManageDetailAmtInputDialog;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.Account.AccountGroup;
import co.torveza.nineloop.domain.Account.AccountMember;
import co.torveza.nineloop.service.ManageService;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.AbstractEditText;
import co.torveza.nineloop.view.BoldEditText;

import com.h6ah4i.android.widget.advrecyclerview.adapter.ItemIdComposer;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Group and child positions passed to every callback are plain indexes into account's group list
 * and each group's member list. Swiping a member left pins it so its behind views show. Dragging
 * moves members between groups.
 */
public class ManageDetailListAdapter extends AbstractExpandableItemAdapter<ManageDetailListAdapter.GroupViewHolder, ManageDetailListAdapter.ChildViewHolder> implements ExpandableSwipeableItemAdapter<ManageDetailListAdapter.GroupViewHolder, ManageDetailListAdapter.ChildViewHolder>
        , ExpandableDraggableItemAdapter<ManageDetailListAdapter.GroupViewHolder, ManageDetailListAdapter.ChildViewHolder>
{
    /**
     * Receives the edited account at the end of every updateAccountBook.
     */
    GlobalApplication globalApplication;
    /**
     * Held by reference: the adapter adds, removes and reorders its groups and members directly,
     * so the caller sees every change.
     */
    private Account account;
    private final RecyclerView mRecyclerView;
    private final RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    /**
     * Taken from the activity's application context in the constructor, not from the
     * globalApplication argument.
     */
    private ManageService manageService;
    private final Activity activity;
    /**
     * Called with a null view at the start of every updateAccountBook, with no null check, so it
     * has to be set before the first edit.
     */
    private View.OnClickListener onDataChangeListener;

    /**
     * Default-locale formatter, so shown amounts carry grouping separators before the unit suffix.
     */
    NumberFormat nf = NumberFormat.getInstance();

    /**
     * A member row; LAST_CHILD is the trailing input row that each group shows when the account is
     * editable.
     */
    private final int NORMAL_CHILD = 1;
    private final int LAST_CHILD = 2;
    /**
     * Kept current by the keyboard toggle listener, so click and focus handlers can choose between
     * opening the keyboard and only moving focus.
     */
    private boolean keyboardIsVisible = false;
    /**
     * Group whose input row just added a member. When that input row is bound again, it is
     * reopened for the next entry and the field is cleared back to null.
     */
    private Integer previousGroup;

    /**
     * Needed before any edit, because updateAccountBook calls the listener unconditionally.
     */
    public void setOnDataChangeListener(View.OnClickListener onClickListener) {
        this.onDataChangeListener = onClickListener;

    }

    public ManageDetailListAdapter(GlobalApplication globalApplication, Activity activity, RecyclerView mRecyclerView
                                    , RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager, Account account)
    {

        this.globalApplication = globalApplication;
        this.activity = activity;
        this.account = account;
        this.mRecyclerView = mRecyclerView;
        this.mRecyclerViewExpandableItemManager = mRecyclerViewExpandableItemManager;
        this.manageService = (((GlobalApplication)activity.getApplicationContext()).getManageService());
        // Group ids come from groupSeq and child ids from member identity, so rows keep their ids
        // across moves.
        this.setHasStableIds(true);

        // A null or empty group list gets one empty group, so an editable account always shows at
        // least one input row for adding members.
        if(account.getAccountGroups() == null) {
            account.setAccountGroups(new ArrayList<AccountGroup>());
        }
        if(account.getAccountGroups().size() == 0) {
            account.getAccountGroups().add(new AccountGroup(null, 0, (short)0, 0, new ArrayList<AccountMember>()));
        }

        // Only the cached flag changes here; nothing is rebound when the keyboard opens or closes.
        KeyboardUtil.addKeyboardToggleListener(activity, new KeyboardUtil.SoftKeyboardToggleListener()
        {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible)
            {
                keyboardIsVisible = isVisible;
            }
        });
    }

    @Override
    public int getGroupCount() {
        return account.getAccountGroups().size();
    }

    @Override
    public int getChildCount(int groupPosition) {

        // The editable list has one extra child per group for the input row; for example, 3
        // members give 4 children, and index 3 is the input row.
        int size = account.getAccountGroups().get(groupPosition).getAccountMembers().size();
        if(account.getAccountStatus() != 2)
        {
            size++;
        }
        return size;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // caculateAmt and addFixedAmtGroup reset each groupSeq to its list index, so group ids
        // stay distinct once either has run.
        return account.getAccountGroups().get(groupPosition).getGroupSeq();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A member keeps its id wherever it is moved, so the id is taken from the member object,
        // cut to the range child ids allow. The input row, which has no member, takes the lowest
        // child id, below that range.
        AccountMember member = getChildItem(groupPosition, childPosition);
        return member == null ? ItemIdComposer.MIN_CHILD_ID : System.identityHashCode(member) & ItemIdComposer.MAX_CHILD_ID;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition)
    {
        // Editable account: the position equal to the member count is LAST_CHILD, so 3 members
        // make index 3 the input row. A read-only account has only NORMAL_CHILD rows.
        return account.getAccountStatus() != 2 ? account.getAccountGroups().get(groupPosition).getAccountMembers().size() != childPosition ? NORMAL_CHILD : LAST_CHILD : NORMAL_CHILD;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // inflate the layout
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_detail_groupitem, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView keeps holders per view type, so the type-specific setup below is done once
        // here, not on every bind.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_detail_childitem, parent, false);
        ChildViewHolder holder = new ChildViewHolder(v, viewType);
        holder.setExpandStateFlags(2);
        // The name field starts out of edit mode; the click listener set in onBindChildViewHolder
        // turns it on.
        holder.accountMemberName.setEditMode(false);
        if(account.getAccountStatus() == 2)
        {
            holder.move_icon_customizer_item.setVisibility(View.INVISIBLE);
        } else {
            switch (viewType) {
                case NORMAL_CHILD:
                    break;
                case LAST_CHILD:
                    holder.customDivider.setVisibility(View.VISIBLE);
                    holder.ivDot.setImageResource(R.drawable.plus);
                    holder.move_icon_customizer_item.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }

        return holder;
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        // The calc type picks the swatch color and label: 1 shows a fixed label, 2 shows the
        // formatted calcValue, and 0 or any other value shows "1/n".
        AccountGroup accountGroup = account.getAccountGroups().get(groupPosition);
        int nColor;
        String text;
        switch(accountGroup.getCalcType()) {
            case 1 : //면제
                nColor = Color.parseColor("#bd367a");
                text = "면제";
                break;
            case 2 : //고정금액
                nColor = Color.parseColor("#4fafc6");
                text = nf.format(accountGroup.getCalcValue()) + " 원";
                break;
            default : //1/n
                nColor = Color.parseColor("#b7b7b7");
                text = "1/n";
                break;
        }
        ((GradientDrawable)holder.accountGroupCalcTypeColor.getBackground()).setColor(nColor);
        holder.accountGroupCalcValue.setText(text);
        // Unclickable group rows make onCheckCanExpandOrCollapseGroup return false, so the user
        // cannot toggle a group by tapping.
        holder.itemView.setClickable(false);
    }
    
    @Override
    public void onBindChildViewHolder(final ChildViewHolder holder, final int groupPosition, final int childPosition, int viewType) {

        Log.d("onBindChildViewHolder", String.format("groupPosition %d, childPosition %d, size %d", groupPosition, childPosition, account.getAccountGroups().get(groupPosition).getAccountMembers().size()));
        // Read-only mode: only the name and amount are shown, and no listeners are attached.
        if(account.getAccountStatus() == 2 )
        {
            // Read-only groups have no input row, so every child position indexes a real member.
            final AccountMember accountMember = account.getAccountGroups().get(groupPosition).getAccountMembers().get(childPosition);
            // A null name is replaced in the model itself, so the trim here and later text
            // comparisons never see null.
            if(accountMember.getMemberName() == null)
            {
                accountMember.setMemberName("");
            }
            holder.accountMemberName.setText(accountMember.getMemberName().trim());
            holder.accountMemberAmt.setText(nf.format(accountMember.getAmt()) + " 원");
            holder.move_icon_customizer_item.setVisibility(View.INVISIBLE);
        } else {
            // set edit mode on click
            holder.accountMemberName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Converts the group and child pair into the flat adapter position, then
                    // scrolls that row to the top of the list with zero offset.
                    long expandablePosition = RecyclerViewExpandableItemManager.getPackedPositionForChild(groupPosition, childPosition);
                    int scrollToPosition = mRecyclerViewExpandableItemManager.getFlatPosition(expandablePosition);
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(scrollToPosition, 0);
                    // Member rows get DONE so Enter ends the rename; the input row keeps the IME
                    // options from its layout.
                    if(childPosition != getChildCount(groupPosition) - 1)
                    {
                        ((AbstractEditText)v).setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                    ((AbstractEditText)v).setEditMode(true);
                    // With the keyboard hidden it is opened on the field; otherwise only focus
                    // moves, which still fires the focus listeners below.
                    if(!keyboardIsVisible)
                        KeyboardUtil.showKeyboard((EditText) v, false);
                    else
                        v.requestFocus();
                }
            });

            // Positions are captured at bind time; notifyDataSetChanged rebinds every row so later
            // listeners see the shifted positions.
            holder.deleteChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeChildItem(groupPosition, childPosition);
                    caculateAmt();
                    // updateAccountBook runs caculateAmt again, after the listener call, so the
                    // saved account carries recomputed amounts.
                    updateAccountBook();
                    notifyDataSetChanged();
                }
            });

            holder.fixedAmtInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs when the dialog reports an amount; the row is unpinned
                    // first so it does not stay slid open after it moves.
                    ManageDetailAmtInputDialog dlg = new ManageDetailAmtInputDialog(activity, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ManageDetailListAdapter.ChildUnpinResultAction action = new ChildUnpinResultAction(ManageDetailListAdapter.this, mRecyclerViewExpandableItemManager, groupPosition, childPosition);
                            action.onPerformAction();
                            // Source group and child, kept in an array so the group index can be
                            // shifted if a new group is inserted ahead of it.
                            int[] fixedAmtFrom = new int[]{groupPosition, childPosition};
                            // The dialog passes the typed amount in the view's tag. Grouping
                            // commas are stripped before parsing, and empty input or an amount
                            // that is no int changes nothing.
                            String accountAmt = ((String) v.getTag()).replaceAll(",", "");

                            if(!TextUtils.isEmpty(accountAmt)) {
                                int nAmt;
                                try {
                                    nAmt = Integer.parseInt(accountAmt);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // Comparing group counts before and after tells whether
                                // addFixedAmtGroup inserted a new group.
                                int preCnt = getGroupCount();
                                int groupIdx = addFixedAmtGroup(nAmt);

                                //그룹 아이템이 추가되었다면..
                                if(preCnt != getGroupCount()) {
                                    // An insertion at groupIdx shifts every later group down by
                                    // one; for example, a member in group 2 with a new group at
                                    // index 1 now sits in group 3.
                                    if(fixedAmtFrom[0] >= groupIdx) {
                                        fixedAmtFrom[0]++;
                                    }
                                }

                                // Child count minus the input row is the member count, so the
                                // member is appended after the group's last member.
                                int idx = getChildCount(groupIdx) - 1;

                                // Within one group, removal comes before insertion, so the end
                                // index drops by one; for example, 3 members and source index 0
                                // give 3, then 2, which is the last slot once the source is
                                // removed.
                                if((fixedAmtFrom[0] == groupIdx) && (fixedAmtFrom[1] < idx)) {
                                    idx--;
                                }
                                onMoveChildItem(fixedAmtFrom[0], fixedAmtFrom[1], groupIdx, idx);
                                // Group 0 is always kept. Any other source group whose only
                                // remaining child is its input row, as counted by the item
                                // manager, is removed.
                                if(fixedAmtFrom[0] != 0) {
                                    if((mRecyclerViewExpandableItemManager.getChildCount(fixedAmtFrom[0]) - 1) == 0) {
                                        removeGroupItem(fixedAmtFrom[0]);
                                    }
                                }
                                // Amounts are recomputed for the new grouping, saved, and every
                                // row is rebound so captured positions are fresh.
                                caculateAmt();
                                updateAccountBook();
                                notifyDataSetChanged();
                            }
                        }
                    })
                    {
                        // Every dismissal, cancel included, also unpins the row; running this
                        // after the confirm path does nothing, because ChildUnpinResultAction acts
                        // only on a pinned member.
                        @Override
                        public void dismiss() {
                            ChildUnpinResultAction action = new ChildUnpinResultAction(ManageDetailListAdapter.this, mRecyclerViewExpandableItemManager, groupPosition, childPosition);
                            action.onPerformAction();
                            super.dismiss();
                        }
                    };
                    dlg.show();
                }
            });

            // A tap on the handle toggles the pin: an unpinned member takes the swipe-left path,
            // which pins it and unpins all others, and a pinned one takes the cancel path, which
            // unpins it.
            holder.move_icon_customizer_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwipeResultAction action = onSwipeChildItem(holder, groupPosition, childPosition, !(getChildItem(groupPosition, childPosition).isPinned()) ? RecyclerViewSwipeManager.RESULT_SWIPED_LEFT : RecyclerViewSwipeManager.RESULT_CANCELED);
                    action.performAction();
                }
            });

            holder.accountMemberName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // event may be null for IME actions, so it is read only when present.
                    if((actionId == EditorInfo.IME_ACTION_DONE) || ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED) && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // Stays null for the input row, where the lookup throws and the exception
                        // is swallowed.
                        AccountMember accountMember = null;
                        String text = v.getText().toString();

                        try {
                            accountMember = account.getAccountGroups().get(groupPosition).getAccountMembers().get(childPosition);
                        } catch(Exception e) {

                        }
                        // The keyboard is hidden here only when nothing is to be saved: empty
                        // input while it is open, or a name equal to the stored one. Clearing
                        // focus below then runs the focus listener, which saves a rename or adds a
                        // member.
                        if(((keyboardIsVisible) && (text.equals("")))
                            || ((accountMember != null) && (text.equals(accountMember.getMemberName()))))
                        {
                            KeyboardUtil.hideKeyboard((EditText) v);
                        }
                        v.clearFocus();
                    }

                    // Returning false leaves the editor's default action handling in place.
                    return false;
                }
            });

            // Positions below the member count are member rows; the one position at the count is
            // the input row.
            if(account.getAccountGroups().get(groupPosition).getAccountMembers().size() > childPosition)
            {
                final AccountMember accountMember = account.getAccountGroups().get(groupPosition).getAccountMembers().get(childPosition);
                if(accountMember.getMemberName() == null)
                {
                    accountMember.setMemberName("");
                }
                holder.accountMemberName.setText(accountMember.getMemberName().trim());
                holder.accountMemberAmt.setText(nf.format(accountMember.getAmt()) + " 원");

                holder.accountMemberName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // Holds the text at focus gain; a rename is saved only when the text on focus
                    // loss differs from it, not from the stored name.
                    String oriText = null;
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        printLog(v, "Focus Entry:", v.getId(), hasFocus);

                        if(hasFocus) {
                            oriText = ((EditText) v).getText().toString();
                            if (!keyboardIsVisible) {
                                KeyboardUtil.showKeyboard((EditText) v);
                            }
                        } else if(!hasFocus) {
                            String text = ((TextView) v).getText().toString();
                            if(!text.equals(oriText))
                            {
                                // Positions come from this bind, which stays valid because every
                                // structural change above ends in a full rebind.
                                AccountMember accountMember = account.getAccountGroups().get(groupPosition).getAccountMembers().get(childPosition);
                                accountMember.setMemberName(((BoldEditText) v).getText().toString());
                                mRecyclerViewExpandableItemManager.notifyChildItemChanged(groupPosition, childPosition);
                                updateAccountBook();
                            }
                            if(keyboardIsVisible)
                                KeyboardUtil.hideKeyboard((EditText) v);
                            ((BoldEditText) v).setEditMode(false);
                        }
                    }
                });

                // set swiping properties
                holder.setSwipeItemHorizontalSlideAmount(accountMember.isPinned() ? -0.5f : 0);
                holder.setMaxLeftSwipeAmount(-0.5f);
                holder.setMaxRightSwipeAmount(0);
            } else {
                // The input row shows no amount, and its text is kept until it loses focus.
                holder.accountMemberAmt.setText("");

                holder.accountMemberName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        printLog(v, "Focus Entry:", v.getId(), hasFocus);
                        if(hasFocus) {
                            if (!keyboardIsVisible) {
                                KeyboardUtil.showKeyboard((EditText) v);
                            }
                        } else if(!hasFocus) {
                            String text = ((TextView) v).getText().toString();
                            // Only non-empty text adds a member; an empty field just loses focus.
                            if(!text.equals("")) {
                                // 멤버 추가
                                addChild(groupPosition, ((TextView) v).getText().toString());
                                // edittext 초기화
                                ((TextView) v).setText("");
                                mRecyclerViewExpandableItemManager.notifyChildItemInserted(groupPosition, account.getAccountGroups().get(groupPosition).getAccountMembers().size() - 1);
                                updateAccountBook();
                                // Rebinds a range of rows so listeners capture the shifted
                                // positions after the insertion.
                                notifyItemRangeChanged(0, account.getAccountGroups().size() + account.getAccoutMemeberCount());
                                // Marks this group so its input row reopens for the next name when
                                // it is bound again.
                                previousGroup = groupPosition;
                            }
                        }
                    }
                });

                // previousGroup is unboxed for the comparison, so group numbers are compared by
                // value. The click runs the name click listener, posted 200 ms later instead of
                // during binding.
                if((previousGroup != null) && (previousGroup == groupPosition)
                        && getChildCount(groupPosition) - 1 == childPosition) {

                    previousGroup = null;
                    holder.accountMemberName.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            holder.accountMemberName.callOnClick();
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Both flags must be set; onBindGroupViewHolder makes every bound group row unclickable,
        // so this is false for them.
        return (holder.itemView.isEnabled() && holder.itemView.isClickable());
    }

    @Override
    public boolean getInitialGroupExpandedState(int groupPosition) {

        return false;
    }

    @Override
    public boolean onCheckGroupCanStartDrag(GroupViewHolder holder, int groupPosition, int x, int y) {
        // Groups are never dragged, so the group drag and move callbacks below stay empty.
        return false;
    }

    @Override
    public boolean onCheckChildCanStartDrag(ChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {

        // Only member rows of an editable account can be dragged, and only from the handle area at
        // the right edge of the row.
        if(account.getAccountStatus() != 2) {
            if (account.getAccountGroups().get(groupPosition).getAccountMembers().size() != childPosition) {
                final View containerView = holder.itemView;

                // Integer division: for a 1100-pixel row, 1100 / 11 * 2 = 200, so a drag starts
                // only when x is greater than 900.
                return (containerView.getWidth() - containerView.getWidth() / 11 * 2 < x);

            }
        }
        return false;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(GroupViewHolder holder, int groupPosition) {
        return null;
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(ChildViewHolder holder, int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        Log.d("onMoveChildItem", String.format("(int fromGroupPosition %d, int fromChildPosition %d, int toGroupPosition %d, int toChildPosition%d)", fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition));

        // Dropping a member back where it started leaves the lists untouched.
        if ((fromGroupPosition == toGroupPosition) && (fromChildPosition == toChildPosition)) {
            return;
        }

        List<AccountMember> fromMember = account.getAccountGroups().get(fromGroupPosition).getAccountMembers();
        List<AccountMember> toMembers = account.getAccountGroups().get(toGroupPosition).getAccountMembers();

        // The member is removed before it is inserted, so toChildPosition indexes the destination
        // list without the moved member.
        AccountMember item = fromMember.remove(fromChildPosition);

        if(toGroupPosition != fromGroupPosition)
        {
            // Provisional member number for the destination; caculateAmt renumbers every member by
            // list index later.
            item.setMemberSeq(toMembers.size());
        }

        toMembers.add(toChildPosition, item);
    }

    @Override
    public void onGroupDragStarted(int groupPosition) {
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
    }

    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
    }

    /**
     * A member dropped into another group takes that group's amount, so the amounts are split again
     * and saved.
     */
    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result) {
        // Only a drop the library reports as successful is saved; the full refresh runs either
        // way.
        if (result) {
            updateAccountBook();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onSwipeGroupItemStarted(GroupViewHolder holder, int groupPosition) {
    }

    @Override
    public void onSwipeChildItemStarted(ChildViewHolder holder, int groupPosition, int childPosition) {
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        return false;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {

        Log.d("onCheckChildCanDrop",
                String.format("draggingGroupPosition %d, draggingChildPosition %d, dropGroupPosition %d, dropChildPosition %d getChildCount(dropGroupPosition) %d",
                            draggingGroupPosition, draggingChildPosition, dropGroupPosition, dropChildPosition, getChildCount(dropGroupPosition)));

        boolean canDrop = false;

        if(account.getAccountStatus() != 2) {
            // A drop is refused only on the input row's position, unless that position is 0: a
            // group with 2 members has 3 children, so positions 0 and 1 accept and 2 refuses,
            // while a group with no members still accepts at 0.
            if(dropChildPosition == 0 || getChildCount(dropGroupPosition) - 1 != dropChildPosition) {
                canDrop = true;
            }
        }
        return canDrop;
    }

    @Override
    public SwipeResultAction onSwipeGroupItem(GroupViewHolder holder, int groupPosition, int result) {
        return null;
    }

    @Override
    public SwipeResultAction onSwipeChildItem(ChildViewHolder holder, int groupPosition, int childPosition, int result) {

        SwipeResultAction action = null;
        Log.d("ManageDetailListAdapter", "onSwipeChildItem(groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", result = " + result + ")");
        // Read-only accounts and the input row get no swipe action at all.
        if(account.getAccountStatus() == 2) {
            return action;
        }

        if(getChildCount(groupPosition) - 1 == childPosition) {
            return action;
        }

        switch (result) {
            // Right swipes are never allowed by the reaction type, and a stray one produces no
            // action.
            case RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT:
                return action;
            case RecyclerViewSwipeManager.RESULT_SWIPED_LEFT:
                // 고정(pinned)된 다른 항목들을 모두 원위치 시킴
                for (int i = 0; i < getGroupCount(); i++) {

                    AccountGroup ag = account.getAccountGroups().get(i);
                    // The loop bound leaves out the input row, so j always indexes a real member.
                    for (int j = 0; j < getChildCount(i) - 1; j++) {

                        AccountMember am = ag.getAccountMembers().get(j);
                        if(am.isPinned()) {
                            ChildUnpinResultAction unpinAction = new ChildUnpinResultAction(this, mRecyclerViewExpandableItemManager, i, j);
                            unpinAction.onPerformAction();
                        }
                    }
                }
                action = new ChildSwipeLeftResultAction(this, mRecyclerViewExpandableItemManager, groupPosition, childPosition);
                break;
            case RecyclerViewSwipeManager.RESULT_CANCELED:
            default:
                // The cancel path unpins the row, unless the group position is
                // RecyclerView.NO_POSITION, in which case no action is returned.
                if (groupPosition != RecyclerView.NO_POSITION) {
                    action = new ChildUnpinResultAction(this, mRecyclerViewExpandableItemManager, groupPosition, childPosition);
                } else {
                    action = null;
                }
                break;
        }

        return action;
    }

    @Override
    public int onGetGroupItemSwipeReactionType(GroupViewHolder holder, int groupPosition, int x, int y) {
        // Group rows never react to swipes, and GroupViewHolder has no swipeable container.
        return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public int onGetChildItemSwipeReactionType(ChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        if(account.getAccountStatus() == 2) {
            return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
        }

        // Only left swipes are allowed. The input row can start one, but onSwipeChildItem gives it
        // no action.
        return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_LEFT;
    }

    @Override
    public void onSetGroupItemSwipeBackground(GroupViewHolder holder, int groupPosition, int type) {
    }

    @Override
    public void onSetChildItemSwipeBackground(ChildViewHolder holder, int groupPosition, int childPosition, int type) {

        // The behind views show only while a swipe background other than neutral is set.
        if (type == RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND) {
            holder.mBehindViews.setVisibility(View.GONE);
        } else {
            holder.mBehindViews.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null, not an exception, for an out-of-range position, which is how the input row is
     * told apart from members.
     */
    private AccountMember getChildItem(int groupPosition, int childPosition) {
        AccountMember member = null;
        try {
            member = account.getAccountGroups().get(groupPosition)
                                               .getAccountMembers().get(childPosition);
        } catch(IndexOutOfBoundsException e) {

        }
        return member;
    }

    /**
     * Changes the model only; callers recompute, save and notify themselves.
     */
    public void removeChildItem(int groupPosition, int childPosition) {
        account.getAccountGroups().get(groupPosition).getAccountMembers().remove(childPosition);
    }

    public void removeGroupItem(int groupPosition) {
        account.getAccountGroups().remove(groupPosition);
    }

    /**
     * Members are cleared before their groups; nothing is notified or saved.
     */
    public void removeAllItem() {
        for(AccountGroup accountGroup : account.getAccountGroups()) {
            accountGroup.getAccountMembers().clear();
        }
        account.getAccountGroups().clear();
    }

    public void addGroup(AccountGroup accountGroup) {
        account.getAccountGroups().add(accountGroup);
    }

    /**
     * groupSeq is used as the index into the group list. The new member gets the current member
     * count as its number and an amount of 0 until caculateAmt runs.
     */
    public void addChild(Integer groupSeq, String memberName) {
        AccountGroup accountGroup;
        accountGroup = account.getAccountGroups().get(groupSeq);
        accountGroup.getAccountMembers().add(new AccountMember(account.getAccountUid(), accountGroup.getGroupSeq(), accountGroup.getAccountMembers().size(), memberName, 0));
    }

    /**
     * Hands out account.getAmt() across all members and renumbers groups and members to their list
     * indexes.
     */
    public void caculateAmt() {

        int totalAmt = account.getAmt();
        // iterate over reverse
        for (int i = account.getAccountGroups().size() - 1; i >= 0; i--) {
            int deviceAmt = 0;
            AccountGroup accountGroup = account.getAccountGroups().get(i);
            accountGroup.setAccountUid(account.getAccountUid());
            // groupSeq is reset to the list index, which keeps group ids aligned with positions
            // after any reorder.
            accountGroup.setGroupSeq(i);
            if(accountGroup.getCalcType() == 2) {
                deviceAmt = accountGroup.getCalcValue();
            } else if(accountGroup.getCalcType() == 1) {
                deviceAmt = 0;
            } else if(accountGroup.getCalcType() == 0 && accountGroup.getAccountMembers().size() > 0){
                // Integer division of what is left: 10000 split among 3 gives 3333 each, and the
                // last 1 is not assigned. A 1/n group without members, or any calc type other than
                // 0, 1 or 2, keeps 0.
                deviceAmt = totalAmt / accountGroup.getAccountMembers().size();
            }
            List<AccountMember> accountMembers = accountGroup.getAccountMembers();
            for(int j = 0; j < accountMembers.size(); j++)
            {
                AccountMember accountMember = accountMembers.get(j);
                accountMember.setAccountUid(account.getAccountUid());
                accountMember.setGroupSeq(accountGroup.getGroupSeq());
                accountMember.setMemberSeq(j);
                accountMember.setAmt(deviceAmt);
                // Every member's share comes off the remaining total, so earlier groups split only
                // what the later groups left.
                totalAmt -= deviceAmt;
            }
        }
    }

    public void updateAccountBook() {
        // The listener runs before the recompute below, so it sees amounts from before this
        // update.
        onDataChangeListener.onClick(null);
        caculateAmt();
        // Sent without waiting for a reply; both callbacks are empty, so a failed save is not
        // reported, and the account is stored in the application object below no matter what.
        manageService.accountBook(account.getAccountUid(), account).enqueue(new Callback<Account>()
        {
            @Override
            public void onResponse(Call<Account> call, Response<Account> response)
            {
            }

            @Override
            public void onFailure(Call<Account> call, Throwable t)
            {
            }
        });
        globalApplication.setAccount(account);
    }


    // 고정금액 추가
    public int addFixedAmtGroup(int nAmt) {
        // fixedAG is a group whose calcValue equals nAmt; exemptionAG is one whose calcValue is 0.
        // If several match, the last one in list order wins.
        AccountGroup fixedAG = null, exemptionAG = null;
        for(int i = 0; i < account.getAccountGroups().size(); i++) {
            AccountGroup ag = account.getAccountGroups().get(i);
            // 1/n groups and groups without a value are skipped. The remaining groups are compared
            // with nAmt through their unboxed calcValue.
            if((ag.getCalcType() == 0) || (ag.getCalcValue() == null)) {
                continue;
            }

            if(ag.getCalcValue() == nAmt)  {
                fixedAG = ag;
            }
            if(ag.getCalcValue() == 0) {
                exemptionAG = ag;
            }
        }
        //같은 금액의 그룹이 없다면 면제 그룹 앞에 추가
        if(fixedAG == null) {
            fixedAG = new AccountGroup(account.getAccountUid(),
                                       0,
                                       (short)((nAmt == 0) ? 1 : 2),
                                       nAmt,
                                       new ArrayList<AccountMember>());
            // When a zero-value group exists, the new group goes before the last group; otherwise
            // it is appended. For example, [1/n, 5000, 0] with 3000 becomes [1/n, 5000, 3000, 0],
            // and the result is 2.
            account.getAccountGroups().add(account.getAccountGroups().size() - ((exemptionAG == null) ? 0 : 1), fixedAG);
        }

        // Group and member group numbers are reset to list indexes, so the groupSeq returned below
        // is the group's current index.
        for(int i = 0; i < account.getAccountGroups().size(); i++) {
            AccountGroup ag = account.getAccountGroups().get(i);
            ag.setGroupSeq(i);
            for(AccountMember am : ag.getAccountMembers()) {
                am.setGroupSeq(i);
            }
        }

        return fixedAG.getGroupSeq();
    }

    /**
     * Member or input row holder; the behind views with the fixed-amount and delete buttons show
     * while the row is slid left.
     */
    public static class ChildViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder
    {
        /**
         * Expand state is stored here only because the expandable item manager sets and reads it.
         */
        private int mExpandStateFlags;
        private final int viewType;
        public BoldEditText accountMemberName;
        public TextView accountMemberAmt;
        public RelativeLayout move_icon_customizer_item;
        public View mBehindViews;
        public View llContainer;
        public TextView fixedAmtInput, deleteChild;
        public View customDivider;
        public ImageView ivDot;

        public int getViewType() {
            return viewType;
        }

        public ChildViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            accountMemberName = itemView.findViewById(R.id.accountMemberName);
            accountMemberAmt = itemView.findViewById(R.id.accountMemberAmt);
            move_icon_customizer_item = itemView.findViewById(R.id.move_icon_customizer_item);
            customDivider = itemView.findViewById(R.id.customDivider);
            ivDot = itemView.findViewById(R.id.ivDot);
            mBehindViews = itemView.findViewById(R.id.mBehindViews);
            llContainer = itemView.findViewById(R.id.llContainer);
            fixedAmtInput = itemView.findViewById(R.id.fixedAmtInput);
            deleteChild = itemView.findViewById(R.id.deleteChild);
        }

        /**
         * Only this container slides during a swipe, which uncovers mBehindViews behind it.
         */
        @Override
        public View getSwipeableContainerView() {
            return llContainer;
        }

        @Override
        public int getExpandStateFlags() {
            return mExpandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flag) {
            mExpandStateFlags = flag;
        }
    }

    /**
     * Group header holder with a calc-type swatch and label; it is not swipeable or clickable.
     */
    static class GroupViewHolder extends AbstractDraggableSwipeableItemViewHolder implements ExpandableItemViewHolder {

        private int mExpandStateFlags;
        private final View accountGroupCalcTypeColor;
        private final TextView accountGroupCalcValue;

        public GroupViewHolder(View itemView) {
            super(itemView);

            accountGroupCalcTypeColor = itemView.findViewById(R.id.accountGroupCalcTypeColor);
            accountGroupCalcValue = itemView.findViewById(R.id.accountGroupCalcValue);
        }

        @Override
        public View getSwipeableContainerView() {
            // Groups never swipe, so there is no swipeable container to return.
            return null;
        }

        @Override
        public int getExpandStateFlags() {
            return mExpandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flag) {
            mExpandStateFlags = flag;
        }
    }

    /**
     * Unpins one member and lets the library return the row to its neutral position. It is also
     * run directly through onPerformAction to unpin a model row at once.
     */
    private static class ChildUnpinResultAction extends SwipeResultActionDefault
    {
        private ManageDetailListAdapter mAdapter;
        private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
        private final int mGroupPosition;
        private final int mChildPosition;

        ChildUnpinResultAction(ManageDetailListAdapter adapter, RecyclerViewExpandableItemManager recyclerViewExpandableItemManager, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mRecyclerViewExpandableItemManager = recyclerViewExpandableItemManager;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // A missing member, such as the input row or a stale position, is ignored.
            AccountMember item = mAdapter.getChildItem(mGroupPosition, mChildPosition);
            if (item ==null) {
                return;
            }
            if (item.isPinned()) {
                item.setPinned(false);
                mRecyclerViewExpandableItemManager.notifyChildItemChanged(mGroupPosition, mChildPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            // The adapter reference is dropped once the action is done.
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Pins one member and keeps its row slid to the left side, where the behind views are shown.
     */
    private static class ChildSwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private ManageDetailListAdapter mAdapter;
        private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
        private final int mGroupPosition;
        private final int mChildPosition;

        ChildSwipeLeftResultAction(ManageDetailListAdapter adapter, RecyclerViewExpandableItemManager recyclerViewExpandableItemManager, int groupPosition, int childPosition) {
            mAdapter = adapter;
            mRecyclerViewExpandableItemManager = recyclerViewExpandableItemManager;
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // There is no null check, so this action must only be built for member rows, which
            // onSwipeChildItem ensures by rejecting the input row.
            AccountMember item = mAdapter.getChildItem(mGroupPosition, mChildPosition);

            if (!item.isPinned()) {
                item.setPinned(true);
                mRecyclerViewExpandableItemManager.notifyChildItemChanged(mGroupPosition, mChildPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Overload without focus state; it logs "hasFocus" followed by null.
     */
    private void printLog(View v, String msg, int viewId) {
        this.printLog(v, msg, viewId, null);
    }
    private void printLog(View v, String msg, int viewId, Boolean hasFocus) {
        try {
            // The tag is the text from the last dot of the class name on, so it keeps the leading
            // dot. Any failure, such as a view id with no resource entry name, is swallowed, so
            // logging never breaks a focus change.
            Log.d(getClass().getName().substring(getClass().getName().lastIndexOf("."))
                    , msg + v.getResources().getResourceEntryName(viewId) + " hasFocus" + hasFocus);
        } catch(Exception e) {

        }
    }
}
