/*
 * Shows one account's detail as an expandable, draggable and swipeable list under a header, lets
 * the user confirm the settlement, and then shares a text receipt through a KakaoTalk link
 * message. Callers must call setAccount and setManageListAdapter before the view is created,
 * because onViewCreated, the bus handlers and the back handler all read both. While started, the
 * fragment listens on CustomEventBus. Both a group-switch event and its own back-press handler
 * treat an empty store name as unsaved, and ask before removing the account from the list adapter
 * and popping the back stack. The account status decides whether the confirm text or the share
 * icon is visible.
 */
package co.torveza.nineloop.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.adapter.ManageDetailListAdapter;
import co.torveza.nineloop.adapter.ManageDetailListHeaderWrapperAdapter;
import co.torveza.nineloop.adapter.ManageListAdapter;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.AccountInfo;
import co.torveza.nineloop.listener.BackPressedListener;
import co.torveza.nineloop.util.EventBusClearBackPressedListener;
import co.torveza.nineloop.util.EventBusDealConfirmChange;
import co.torveza.nineloop.util.EventBusSwitchGroupCheck;
import co.torveza.nineloop.util.HideKey;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.CustomRecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.kakao.AppActionBuilder;
import com.kakao.AppActionInfoBuilder;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.text.NumberFormat;

import org.greenrobot.eventbus.CustomEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick handles both the confirm text and the share icon, switching on the clicked view's
 * id.
 */
public class ManageDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * The account being shown. It is passed by reference to both adapters and to the application
     * object, and the confirm dialog changes its status in place.
     */
    private Account account;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The innermost item adapter, kept unwrapped so it can be cast back to ManageDetailListAdapter
     * when the account is confirmed.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * Ends up holding the header wrapper around the library wrapper chain; the change listener and
     * onDestroyView both depend on that.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private CustomRecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private GlobalApplication globalApplication;

    /**
     * The list this account came from. The account is removed from it when it is discarded with an
     * empty store name.
     */
    private ManageListAdapter manageListAdapter;
    Context mContext;

    ImageView ivShare;

    private KakaoLink kakaoLink;
    private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;

    TextView tvConfirmAccount;

    /**
     * Indexed directly by AccountInfo.getAccountBank(), so this order must match the stored bank
     * index.
     */
    String[] banks = {"은행명","국민은행","기업은행","농협","신한은행","우체국","SC은행","KEB 하나은행","한국씨티","우리은행","경남은행","광주은행","대구은행","도이치","부산은행","산업은행","수협","전북은행","제주은행","새마을금고","케이뱅크","카카오뱅크"};
    /**
     * Formats amounts with the default locale's grouping; in a locale that groups with commas,
     * 12000 prints as 12,000.
     */
    NumberFormat nf = NumberFormat.getInstance();


    public ManageDetailFragment() {
    }


    public void setManageListAdapter(ManageListAdapter manageListAdapter){
        this.manageListAdapter = manageListAdapter;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    @Subscribe(priority = 10, threadMode = ThreadMode.MAIN)
    public void onEventSwitchGroupCheck(EventBusSwitchGroupCheck eventBusSwitchGroupCheck) {
        if(account.getStoreName().equals(""))
            cancelManageDetail(null,eventBusSwitchGroupCheck.getListener());
        else {
            hideManageDetail();
            eventBusSwitchGroupCheck.getListener().success();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusDealConfirmChange(EventBusDealConfirmChange eventBusDealConfirmChange) {
        if(account.getDealUid() != null && account.getDealUid().equals(eventBusDealConfirmChange.getDealUid())) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onStart() {
        CustomEventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        CustomEventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manage_detail, container, false);
        // Resizes the window for the soft keyboard and starts with the keyboard hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HideKey.initialize(getActivity());

        globalApplication = (GlobalApplication) getActivity().getApplicationContext();

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.rvManageDetail);

        // Returning null from onFocusSearchFailed stops the layout manager from laying out an
        // off-screen row to move focus into. onInterceptFocusSearch returns null, which leaves
        // normal focus search alone.
        mLayoutManager = new LinearLayoutManager(getContext()){
            @Override
            public View onInterceptFocusSearch(View focused, int direction) {
                return null;
            }

            @Override
            public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
                return null;
            }
        };

        // No saved state is restored, and every group starts expanded.
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(null);
        mRecyclerViewExpandableItemManager.setDefaultGroupsExpandedState(true);

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while item animations are running.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        mRecyclerViewDragDropManager = new CustomRecyclerViewDragDropManager();
        // Drops are checked before they are allowed, and a drag can start on touch rather than
        // needing a long press.
        mRecyclerViewDragDropManager.setCheckCanDropEnabled(true);
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        mRecyclerViewDragDropManager.setInitiateOnTouch(true);

        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

        ManageDetailListAdapter myItemAdapter = new ManageDetailListAdapter(globalApplication, getActivity(), mRecyclerView, mRecyclerViewExpandableItemManager, account);

        mAdapter = myItemAdapter;
        // Amounts are computed before the adapter is wrapped and shown, so the first bind already
        // has them.
        myItemAdapter.caculateAmt();
        // Wrapping order is expandable, then drag, then swipe, then the header wrapper. The
        // RecyclerView gets the outermost adapter, and the header wrapper also keeps the unwrapped
        // mAdapter.
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(myItemAdapter);       // wrap for expanding
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mWrappedAdapter);   // wrap for dragging
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);      // wrap for swiping

        GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        animator.setSupportsChangeAnimations(false);

        // The header wrapper gets both the wrapped chain and the raw adapter. Its click listener
        // goes through the activity's back press, the same route as the hardware back key.
        ManageDetailListHeaderWrapperAdapter headerWrapperAdapter = new ManageDetailListHeaderWrapperAdapter(globalApplication, getActivity(), mWrappedAdapter, mAdapter, account, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mWrappedAdapter = headerWrapperAdapter;

        // Stores the account on the application; shareReceipt reads it back from there rather than
        // from the field.
        globalApplication.setAccount(account);

        animator.setSupportsChangeAnimations(false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setHasFixedSize(false);

        if (!supportsViewElevation()) {
            // Lollipop or later has native drop shadow feature. ItemShadowDecorator is not required.
            mRecyclerView.addItemDecoration(new ItemShadowDecorator(
                    (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z1)));
        }

        // The managers are attached only after the wrapped adapter and animator are set on the
        // RecyclerView.
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);


        tvConfirmAccount = (TextView)view.findViewById(R.id.tvConfirmAccount);
        tvConfirmAccount.setOnClickListener(this);
        ivShare = (ImageView)view.findViewById(R.id.ivShare);
        ivShare.setOnClickListener(this);

        // Status 2 is the value the confirm dialog sets. A confirmed account shows the share icon
        // instead of the confirm text.
        if(account.getAccountStatus() == 2) {
            tvConfirmAccount.setVisibility(View.GONE);
            ivShare.setVisibility(View.VISIBLE);
        } else {
            tvConfirmAccount.setVisibility(View.VISIBLE);
            ivShare.setVisibility(View.GONE);
        }

        // When the header reports a data change, the same status rule is applied again, so the
        // buttons follow status changes made in the header.
        headerWrapperAdapter.setOnDataChangeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(account.getAccountStatus() == 2) {
                    tvConfirmAccount.setVisibility(View.GONE);
                    ivShare.setVisibility(View.VISIBLE);
                } else {
                    tvConfirmAccount.setVisibility(View.VISIBLE);
                    ivShare.setVisibility(View.GONE);
                }
            }
        });

        // Item changes are forwarded to the header's updateAccountStatus. The cast holds because
        // mWrappedAdapter is the header wrapper until onDestroyView sets it to null.
        myItemAdapter.setOnDataChangeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ManageDetailListHeaderWrapperAdapter)mWrappedAdapter).updateAccountStatus();
            }
        });

        // Registers this screen's back handler on the bus under view pager number 1.
        // hideManageDetail later posts a clear event with the same number.
        BackPressedListener backPressedListener = new CBackPressedListener(1, account);
        CustomEventBus.getDefault().post(backPressedListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivShare:
                shareReceipt();
                break;
            case R.id.tvConfirmAccount:
                // The dialog cannot be dismissed by back or by touching outside it. Yes sets
                // status 2, saves through updateAccountBook, refreshes both adapters and swaps the
                // confirm text for the share icon.
                AlertDialog.Builder alt_gps = new AlertDialog.Builder(getActivity());

                alt_gps.setMessage("정산 확정하기\n\n" + "확정하시면 더이상 수정하실 수 없습니다.\n" + "진행 하시겠습니까?").setCancelable(false).setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        account.setAccountStatus(2);
                        ((ManageDetailListAdapter)mAdapter).updateAccountBook();
                        mAdapter.notifyDataSetChanged();
                        mWrappedAdapter.notifyDataSetChanged();

                        tvConfirmAccount.setVisibility(View.GONE);
                        ivShare.setVisibility(View.VISIBLE);
                    }
                }).setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog altGps = alt_gps.create();
                altGps.show();
                break;
        }
    }

    /**
     * Called from a back press, with the handler set and no listener, or from a group switch, with
     * a listener and no handler. A listener that has already failed returns early, so a second
     * prompt is not shown for the same switch.
     */
    public void cancelManageDetail(final CBackPressedListener cBackPressedListener, final EventBusSwitchGroupCheck.Listener listener) {
        if(listener != null && listener.isFail())
            return;

        AlertDialog.Builder alt_gps = new AlertDialog.Builder(getActivity());

        alt_gps.setMessage("상호를 입력하지 않으면 저장되지 않습니다.\n" + "진행 하시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Agreeing discards the unsaved account from the list, closes the detail and lets
                // a pending group switch go ahead.
                manageListAdapter.removeItem(account);
                manageListAdapter.notifyDataSetChanged();
                hideManageDetail();
                if(listener != null)
                    listener.success();
            }
        }).setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Declining posts the back handler on the bus again so it is in place for the next
                // back press, and marks a pending switch as failed.
                if(cBackPressedListener != null) {
                    CustomEventBus.getDefault().post(cBackPressedListener);
                }

                if(listener != null)
                    listener.setFail(true);

                dialog.cancel();
            }
        });
        final AlertDialog altGps = alt_gps.create();
        altGps.show();

    }

    /**
     * Clears the back handler for view pager 1 before popping, so the removed screen's handler is
     * not left on the bus.
     */
    private void hideManageDetail() {

        CustomEventBus.getDefault().post(new EventBusClearBackPressedListener(1, null));
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerViewExpandableItemManager != null) {
            mRecyclerViewExpandableItemManager.release();
            mRecyclerViewExpandableItemManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }


        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;

        super.onDestroyView();
    }

    private boolean supportsViewElevation() {
        // True on API 21 (Lollipop) and later.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * An inner class, so it can call the enclosing fragment's dialog and hide methods and read
     * manageListAdapter.
     */
    class CBackPressedListener extends BackPressedListener {
        public Account account;
        public CBackPressedListener(int viewPagerNum, Account account) {
            super(viewPagerNum);

            this.account = account;
        }

        @Override
        public void onBackPressed() {
            try {

                // getCurrentFocus can return null when nothing has focus; the resulting exception
                // is caught, and leaving goes on.
                getActivity().getCurrentFocus().clearFocus();
            } catch(Exception e) {
                // no view currently has focus
            }

            // Applies the same empty-store-name rule as the group-switch event: ask first,
            // otherwise refresh the list and close.
            if(account.getStoreName().equals(""))
                cancelManageDetail(this, null);
            else {
                manageListAdapter.notifyDataSetChanged();
                hideManageDetail();
            }
        }
    }

    public void shareReceipt() {
        // Builds the receipt from the account stored on the application in onViewCreated, then
        // sends one KakaoTalk link message with the text, a store web link, a 90 by 90 image and
        // an app button. Parameter errors are logged, and the message is not sent.
        Account account = globalApplication.getAccount();
        String message = setReceipt(account);

        Log.d("wackikiki", "account : " + account.toString());

        try {
             kakaoLink = KakaoLink.getKakaoLink(getContext());
             kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
            kakaoTalkLinkMessageBuilder.addText(message)
                    .addWebLink("\"9룹\" 다운받기", "https://play.google.com/store/apps/details?id=co.torveza.nineloop&hl=ko");
            kakaoTalkLinkMessageBuilder.addImage("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/logo.png?alt=media&token=YOUR_DOWNLOAD_TOKEN", 90, 90);

            AppActionBuilder appActionBuilder = new AppActionBuilder();
            appActionBuilder.setUrl("https://play.google.com/store/apps/details?id=co.torveza.nineloop&hl=ko");
            AppActionInfoBuilder appActionInfoBuilder = AppActionInfoBuilder.createAndroidActionInfoBuilder();
            appActionInfoBuilder.setMarketParam("a=b");
            appActionBuilder.addActionInfo(appActionInfoBuilder.build());

            kakaoTalkLinkMessageBuilder.addAppButton("\"9룹\" 다운받기", appActionBuilder.build());

            kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), getContext());

            // Starts a fresh builder after sending, so a later share does not build on top of this
            // message's parts.
            kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

        } catch (KakaoParameterException error) {
            Log.e("error", error.getMessage());
        }
    }

    /**
     * Builds, in order, a title, the group name, the meeting date, the store, the total and the
     * treasurer's account details, then one line for each member across all groups, in list order.
     */
    private String setReceipt(Account account) {

        account.getAccountGroups().get(0).getAccountMembers();
        AccountInfo accountInfo = globalApplication.getAccountInfo();

        // Example: a transaction on March 5 formats as "03/05"; the month loses its leading zero
        // and the day keeps it, giving "3/05".
        String dateStr = DateFormat.format("MM/dd", account.getTransactionDate()).toString();
        String[] dateStrArr = dateStr.split("/");

        // strip only the leading zero of the month
        String modiDate = dateStrArr[0].replaceFirst("^0","");
        modiDate += "/";
        modiDate += dateStrArr[1];

        String receipt = "\"9룹\" 정산결과" + "\n\n" ;
        receipt += "\"" + globalApplication.getGroup().getGroupName() + "\"" + "\n" +"모임날짜 : " + modiDate + "\n" + "모임장소 : " + account.getStoreName() + "\n" +"합계 : " + nf.format(account.getAmt()) + "원"+ "\n\n" ;
        // The bank name comes from the banks table at the index the account info stores.
        receipt += "총무 계좌정보" + "\n" + "- 예금주 : " + accountInfo.getAccountOwner() + "\n" +  "- 은행 : " + banks[ accountInfo.getAccountBank() ] +  "\n" + "- 계좌번호 : " + accountInfo.getAccountNum() + "\n\n" + "\n" ;

        String money = "";
        // Each member adds a line of name, amount and currency; a member named A with 5000, in a
        // comma-grouping locale, gives "A : 5,000원".
        for(int i=0; i<account.getAccountGroups().size(); i++) {
            for(int j=0; j<account.getAccountGroups().get(i).getAccountMembers().size(); j++) {
                money += account.getAccountGroups().get(i).getAccountMembers().get(j).getMemberName() + " : " + nf.format(account.getAccountGroups().get(i).getAccountMembers().get(j).getAmt()) + "원\n";
            }
        }

        receipt += money;


        return receipt;
    }
}
