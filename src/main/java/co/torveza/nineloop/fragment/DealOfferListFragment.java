/*
 * Shows a waiting screen while deal offers arrive, then lists them. When no deal is handed in, it
 * first creates one on the server from the current location and the group's tags; it then
 * subscribes the adapter to that deal's offers. The first data change slides the search panel away
 * and reveals the list. Tapping a row pushes a store screen on top of this one. A back press or a
 * group-switch event opens a confirm dialog; confirming marks the deal cancelled, pops this
 * fragment and returns editing to the owning DealFragment.
 */
package co.torveza.nineloop.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.MainActivity;
import co.torveza.nineloop.R;
import co.torveza.nineloop.adapter.DealOfferListAdapter;
import co.torveza.nineloop.domain.Deal;
import co.torveza.nineloop.domain.DealOffer;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Tag;
import co.torveza.nineloop.listener.BackPressedListener;
import co.torveza.nineloop.service.DealService;
import co.torveza.nineloop.util.EventBusClearBackPressedListener;
import co.torveza.nineloop.util.EventBusSwitchGroupCheck;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.AbstractEditText;

import io.draveza.service.Draveza;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.CustomEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealOfferListFragment extends Fragment {

    /**
     * Overwritten from the application in onCreateView, so a value passed to setGroup does not
     * survive view creation.
     */
    Group group;
    /**
     * Required before any cancel or store tap: hideDealOfferList and the store screen both use its
     * etNumOfGroup field.
     */
    private DealFragment dealFragment;
    /**
     * When set before the view is created, offers are subscribed for it directly. When null, a new
     * deal is created and stored here once the server returns it.
     */
    private Deal deal;
    // Deal을 등록하려는 사람의 수
    private Integer dealMemberCnt;
    /**
     * Read only when deal is null, so setLocation must be called before the view is created in
     * that case.
     */
    Location myLocation;

    GlobalApplication globalApplication;
    DealService dealService;

    RecyclerView dealOfferList;
    TextView tvGuideText;
    DealOfferListAdapter dealOfferListAdapter;

    public DealOfferListFragment() {
        // Required empty public constructor
    }

    public void setGroup(Group group) {
        this.group = group;
    }
    public void setDealMemberCnt(Integer dealMemberCnt) {
        this.dealMemberCnt = dealMemberCnt;
    }
    public void setDealFragment(DealFragment dealFragment) {
        this.dealFragment = dealFragment;
    }
    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    /**
     * Subscribed only between onStart and onStop. If a confirmed store screen is on top, the
     * switch is allowed at once; otherwise the user must agree to cancel first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSwitchGroupCheck(EventBusSwitchGroupCheck e) {
        // 매장을 최종 확정한 게 맞는지 체크
        Fragment dealOfferFragment = getFragmentManager().findFragmentById(R.id.flDealFragment);
        // The store screen is added into the same container on top of this list, so it is what the
        // lookup finds while it is shown.
        if(dealOfferFragment instanceof DealOfferStoreFragment && ((DealOfferStoreFragment) dealOfferFragment).isConfirmed()) {
            // 상점을 최종 결정한뒤에는 그룹 바꾸고 그러면 안된다~
            e.getListener().success();
        } else {
            cancelReceiveDealOffer(e.getListener());
        }
    }

    /**
     * Undoes what onCreateView set up: clears the posted back handler and pops this fragment. It
     * hands focus back to the count field with the keyboard and restores the tab icon tint.
     */
    private void hideDealOfferList() {
        CustomEventBus.getDefault().post(new EventBusClearBackPressedListener(0, null));
        ((AbstractEditText)dealFragment.etNumOfGroup).setEditMode(true, false);
        getFragmentManager().popBackStack();
        KeyboardUtil.showKeyboard(dealFragment.etNumOfGroup);
        MainActivity.ivLoadingInTab.setColorFilter(Color.parseColor("#dfdfdf"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so switch-group events only reach a started
        // fragment.
        CustomEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if(CustomEventBus.getDefault() != null) CustomEventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's offer subscription. The cancel path also calls destory before the
        // fragment is destroyed.
        if(dealOfferListAdapter != null) dealOfferListAdapter.destory();
        dealOfferListAdapter = null;
        deal = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_deal_offer_list, container, false);

        globalApplication = (GlobalApplication) getActivity().getApplicationContext();
        dealService = globalApplication.getDealService();
        group = globalApplication.getGroup();

        view.findViewById(R.id.radar).setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate));
        view.findViewById(R.id.radar_star1).setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_inout));
        // Staggers the star fades: star1 starts at once, star2 after 300 ms, star3 after 300 ms
        // more (600 ms in total).
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.radar_star2).setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_inout));
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.radar_star3).setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_inout));
                    }
                }, 300);
            }
        }, 300);

        dealOfferList = (RecyclerView) view.findViewById(R.id.dealOfferList);
        tvGuideText = (TextView) view.findViewById(R.id.tvGuideText);
        dealOfferList.setHasFixedSize(true);
        dealOfferList.setItemViewCacheSize(10);
        dealOfferList.setDrawingCacheEnabled(true);
        dealOfferList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        dealOfferList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The row's tag carries its DealOffer, and the distance is read from the row's already
        // rendered text, so the store screen shows the same string as the list.
        dealOfferListAdapter = new DealOfferListAdapter(getActivity(), globalApplication, new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DealOffer dealOffer = (DealOffer)view.getTag();
                String distance = ((TextView)view.findViewById(R.id.tvDistance)).getText().toString();
                showDealOfferStore(dealOffer, distance);
            }
        }, new DealOfferListAdapter.DataChangeListener() {
            // Belongs to this listener instance, so only the first data change in the fragment's
            // life starts the slide.
            boolean isFirst = true;
            @Override
            public void change(ArrayList<DealOffer> list) {
                // 한번만 lazy로 animation을 준다.
                if (isFirst) {
                    isFirst = false;
                    View searchDealOffer = view.findViewById(R.id.searchDealOffer);
                    // Moves the panel up by its own height, e.g. with a height of 240 px it slides
                    // from y 0 to y -240 over 1000 ms, and fillAfter keeps it there.
                    TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -searchDealOffer.getHeight());
                    animate.setDuration(1000);
                    animate.setFillAfter(true);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The list and guide appear only after the slide ends, so they are not
                            // drawn under the moving panel.
                            dealOfferList.setVisibility(View.VISIBLE);
                            tvGuideText.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }
                    });
                    searchDealOffer.startAnimation(animate);
                }
            }
        });
        dealOfferList.setAdapter(dealOfferListAdapter);

        // Must run after the adapter is created, because both paths set coordinates on it and
        // subscribe it.
        requestDealOffer();

        // Registers the back handler, so a back press asks before abandoning the deal instead of
        // just leaving the screen.
        CustomEventBus.getDefault().post(new BackPressedListener(0){
            @Override
            public void onBackPressed() {
                cancelReceiveDealOffer(null);
            }
        });

        MainActivity.ivLoadingInTab.setColorFilter(Color.parseColor("#af9889"));
        return view;
    }

    private void requestDealOffer(){
        if(deal != null) {
            dealOfferListAdapter.setLat(deal.getMemberLat());
            dealOfferListAdapter.setLng(deal.getMemberLng());
            dealOfferListAdapter.subscribeDealOffer(deal.getDealUid().intValue());
        } else {
            // Coordinates are narrowed from double to float before they go to both the adapter and
            // the new deal.
            final float lat = (float)myLocation.getLatitude();
            final float lng = (float)myLocation.getLongitude();
            Log.d("latlng", "lat : " + lat + "\nlng : " + lng);
            dealOfferListAdapter.setLat(lat);
            dealOfferListAdapter.setLng(lng);
            Group group = globalApplication.getGroup();
            List<String> tagList = new ArrayList<>();
            String tags = "";
            // Tag names are joined with commas, e.g. tags "pizza" and "late" give "pizza,late";
            // with no tag list the string stays empty.
            if(group.getTagEntities() != null) {
                for (Tag temp : group.getTagEntities()) {
                    tagList.add(temp.getTagName());
                }
                tags = TextUtils.join(",", tagList);
            }
            // The deal uid is passed as null and is taken from the response. The member count
            // comes from setDealMemberCnt.
            dealService.deal(new Deal(null, globalApplication.getMemberUid(), group.getGroupUid(), dealMemberCnt, "", lat, lng, group.getGroupClass(), group.getGroupName(), tags)).enqueue(new Callback<Deal>() {
                @Override
                public void onResponse(Call<Deal> call, Response<Deal> response) {
                    if(response.isSuccessful() && response.body() != null) {

                        deal = response.body();
                        // The returned deal replaces the field, so a later cancel sends status 2
                        // for this server-side deal.
                        Integer dealUid = deal.getDealUid().intValue();

                        dealOfferListAdapter.subscribeDealOffer(dealUid);
                    } else {
                        // A non-successful reply or an empty body is treated like a network
                        // failure, which only shows the toast.
                        onFailure(null, null);
                    }
                }

                @Override
                public void onFailure(Call<Deal> call, Throwable t) {
                    // No retry is made, so the adapter stays unsubscribed until the screen is
                    // opened again.
                    Toast.makeText(globalApplication, "서버와의 통신에 실패하였습니다.\n재시도 해주세요.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void cancelReceiveDealOffer(final EventBusSwitchGroupCheck.Listener listener) {
        // A listener already marked failed gets no dialog and no callback. A back press (null
        // listener) always gets the dialog.
        if(listener == null || !listener.isFail()) {
            AlertDialog.Builder alt_gps = new AlertDialog.Builder(getActivity());
            alt_gps.setMessage("Deal을 받는중 입니다.\n취소 하시겠습니까?")
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel request runs without waiting for its result, and its outcome
                        // is ignored. The local teardown below happens whether or not the server
                        // accepts it. Without a created deal there is nothing to cancel there.
                        if (deal != null) {
                            deal.setDealStatus(2); // 2 : 취소
                            dealService.deal(deal.getDealUid(), deal).enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    // Nothing to do
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    // Nothing to do
                                }
                            });
                        }
                        // Teardown happens before listener.success, so the group switch proceeds
                        // only after this screen is gone.
                        dealOfferListAdapter.destory();
                        hideDealOfferList();

                        if(listener != null) {
                            listener.success();
                        }
                    }
                }).setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posts the back handler again so a later back press brings this dialog
                        // back.
                        CustomEventBus.getDefault().post(new BackPressedListener(0) {
                            @Override
                            public void onBackPressed() {
                                cancelReceiveDealOffer(null);
                            }
                        });

                        if(listener != null) {
                            // Marks the listener so that a repeat check for the same switch is
                            // skipped by the guard above.
                            listener.setFail(true);
                        }
                    }
                });
            AlertDialog altGps = alt_gps.create();
            // Not cancelable, so the dialog closes only through a button, and one of the two
            // listener outcomes is always applied.
            altGps.setCancelable(false);
            altGps.show();
        }
    }

    /**
     * The store screen is added on top, not swapped in, so this list and its subscription stay
     * alive beneath it. The back-stack entry lets a pop return here.
     */
    private void showDealOfferStore(DealOffer dealOffer, String distance){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        DealOfferStoreFragment storeFragment = new DealOfferStoreFragment();
        storeFragment.setDealFragment(dealFragment);
        storeFragment.setDeal(deal);
        storeFragment.setDealOffer(dealOffer);
        storeFragment.setStore(dealOffer.getStoreByStoreUid());
        // Starts unconfirmed, so a group switch while it is shown still goes through the cancel
        // dialog.
        storeFragment.setConfirmed(false);
        tx.add(R.id.flDealFragment, storeFragment);
        tx.addToBackStack("DealOfferStoreFragment");
        // Commits even if the activity state was already saved; the transaction may then be lost
        // on restore.
        tx.commitAllowingStateLoss();
        Draveza.setScreen(getActivity(), "딜 매장 정보 화면");
    }

    /**
     * Needed before the view is created whenever no deal was set, since requestDealOffer reads it
     * directly.
     */
    public void setLocation(Location location) {
        this.myLocation = location;
    }
}
