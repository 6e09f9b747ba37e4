/*
 * Shows one store's details for a deal: photos, offer text, member count, seats, memo, opening
 * hours, address, a small map and the distance from the user. The caller sets the deal, offer,
 * store and parent DealFragment through the setters before the view is built. The screen has two
 * modes, chosen by isConfirmed. Before confirmation the deal button calls confirmDeal, which sends
 * the request and on success calls setConfirmDeal to switch the layout. After confirmation,
 * cancelConfirmDeal sends a cancel request and pops the fragment. Back presses and group switches
 * reach the fragment through CustomEventBus, and their handling depends on the same flag.
 */
package co.torveza.nineloop.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.ImageActivity;
import co.torveza.nineloop.MainActivity;
import co.torveza.nineloop.R;
import co.torveza.nineloop.domain.Deal;
import co.torveza.nineloop.domain.DealOffer;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Store;
import co.torveza.nineloop.listener.BackPressedListener;
import co.torveza.nineloop.service.DealService;
import co.torveza.nineloop.util.AES;
import co.torveza.nineloop.util.EventBusClearBackPressedListener;
import co.torveza.nineloop.util.EventBusDealConfirmChange;
import co.torveza.nineloop.util.EventBusSwitchGroupCheck;
import co.torveza.nineloop.util.EventBusViewPagerVisibility;
import co.torveza.nineloop.util.GetLocation;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.AbstractEditText;

import com.squareup.picasso.Picasso;

import io.draveza.service.Draveza;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.CustomEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealOfferStoreFragment extends Fragment {
    /**
     * Read once from a system property, falling back to the default. It is prefixed to every store
     * and menu image path, so each path is joined onto it exactly as stored.
     */
    public static final String STORE_IMAGE_BASE_URL = System.getProperty("nineloop.storeImageBaseUrl", "https://s3.ap-northeast-2.amazonaws.com/example-bucket/images/");
    /**
     * Picks the mode. It chooses deal.getDecideOffer() or dealOffer.getOffer() as the offer text,
     * what back and group switch do, and how many back stack entries are popped. setConfirmDeal
     * sets it to true, and the confirm failure callback sets it to false.
     */
    private boolean isConfirmed = false;
    /**
     * A single instance serves as the small map in rlMap. The full-screen map in setStoreDetail
     * takes it out while open and puts it back on return.
     */
    final DaumMapFragment daumMapFragment = new DaumMapFragment();
    /**
     * Null when the screen opens an already confirmed deal. hideDealOfferStore, the share button
     * and cancelConfirmDeal each test it to choose between the offer's uids and the deal's uids.
     */
    DealOffer dealOffer;
    Deal deal;
    private Store store;
    private DealFragment dealFragment;

    GlobalApplication globalApplication;
    DealService dealService;

    ScrollView svStoreDetail;
    ImageView ivStoreMainPic, ivMorePic, ivFootLogo, ivDealBtnFD, ivStoreDetailClose;
    TextView tvStoreNameFD, tvStoreClassFD, tvDealOfferFD, tvdealMemberCntFD, tvDistanceFD, tvTotalSeatCntFD, tvStoreMemoFD,
            tvStoreOpenTimeFD, tvShowMenuFD, tvShowStoreFD, tvStoreAddressFD, tvDealConfirm, tvDealConfirmTime, tvCancel;
    LinearLayout llStoreDetail2, llStoreDetail5, llAfterConfirm, llAfterConfirm2;
    RelativeLayout rlStoreDetail3, llForSpace1, llForSpace2, rlStoreTitleBack;
    FrameLayout flStoreDetail4;

    /**
     * Whole metres from the user to the store, set in setStoreDetail. confirmDeal reads it later
     * to pick the arrival-time text.
     */
    private int distance;

    /**
     * Must be set before a confirmed screen is hidden, because hideDealOfferStore then reaches
     * into dealFragment.etNumOfGroup.
     */
    public void setDealFragment(DealFragment dealFragment) {
        this.dealFragment = dealFragment;
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    public void setDealOffer(DealOffer dealOffer) {
        this.dealOffer = dealOffer;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        isConfirmed = confirmed;
    }

    /**
     * Runs on the main thread for a group-switch event. When confirmed, the user is asked to
     * cancel first, and the listener records the answer. When not confirmed, the switch is allowed
     * at once and the screen closes as a non-back-press exit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSwitchGroupCheck(EventBusSwitchGroupCheck eventBusSwitchGroupCheck) {
        if (isConfirmed) {
            cancelConfirmDeal(eventBusSwitchGroupCheck.getListener());
        } else {
            eventBusSwitchGroupCheck.getListener().success();
            hideDealOfferStore(false);
        }
    }

    /**
     * When confirmed, one extra back stack entry is popped if dealOffer is set, so two pops
     * instead of one. Editing of the group-count field is then turned back on, the keyboard is
     * shown and a clear event is posted. When not confirmed, one pop is done, and the clear event
     * with 1 is posted only if the exit did not come from a back press.
     */
    private void hideDealOfferStore(boolean isBackPressed) {
        if (isConfirmed) {
            if (dealOffer != null) {
                getFragmentManager().popBackStack();
            }
            getFragmentManager().popBackStack();
            ((AbstractEditText) dealFragment.etNumOfGroup).setEditMode(true, false);
            KeyboardUtil.showKeyboard(dealFragment.etNumOfGroup);
            CustomEventBus.getDefault().post(new EventBusClearBackPressedListener(0, null));
        } else {
            getFragmentManager().popBackStack();
            if (!isBackPressed) {
                CustomEventBus.getDefault().post(new EventBusClearBackPressedListener(0, 1));
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registers in onStart and unregisters in onStop, so the @Subscribe handler only gets
        // group-switch events while the fragment is started.
        CustomEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if (CustomEventBus.getDefault() != null) {
            CustomEventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deal_offer_store, container, false);

        // dealService comes from the application object, so the same service is used for both the
        // confirm and the cancel calls.
        globalApplication = (GlobalApplication) getActivity().getApplicationContext();
        dealService = globalApplication.getDealService();

        svStoreDetail = (ScrollView) view.findViewById(R.id.svStoreDetail);
        ivStoreMainPic = (ImageView) view.findViewById(R.id.ivStoreMainPic);
        tvStoreNameFD = (TextView) view.findViewById(R.id.tvStoreNameFD);
        tvStoreClassFD = (TextView) view.findViewById(R.id.tvStoreClassFD);
        tvDealOfferFD = (TextView) view.findViewById(R.id.tvDealOfferFD);
        tvdealMemberCntFD = (TextView) view.findViewById(R.id.tvdealMemberCntFD);
        tvDistanceFD = (TextView) view.findViewById(R.id.tvDistanceFD);
        tvTotalSeatCntFD = (TextView) view.findViewById(R.id.tvTotalSeatCntFD);
        tvStoreMemoFD = (TextView) view.findViewById(R.id.tvStoreMemoFD);
        tvStoreOpenTimeFD = (TextView) view.findViewById(R.id.tvStoreOpenTimeFD);
        tvShowMenuFD = (TextView) view.findViewById(R.id.tvShowMenuFD);
        tvShowStoreFD = (TextView) view.findViewById(R.id.tvShowStoreFD);
        tvStoreAddressFD = (TextView) view.findViewById(R.id.tvStoreAddressFD);

        ivDealBtnFD = (ImageView) view.findViewById(R.id.ivDealBtnFD);

        llStoreDetail2 = (LinearLayout) view.findViewById(R.id.llStoreDetail2);
        rlStoreDetail3 = (RelativeLayout) view.findViewById(R.id.rlStoreDetail3);
        rlStoreTitleBack = (RelativeLayout) view.findViewById(R.id.rlStoreTitleBack);
        llAfterConfirm = (LinearLayout) view.findViewById(R.id.llAfterConfirm);
        llStoreDetail5 = (LinearLayout) view.findViewById(R.id.llStoreDetail5);
        flStoreDetail4 = (FrameLayout) view.findViewById(R.id.flStoreDetail4);
        llAfterConfirm2 = (LinearLayout) view.findViewById(R.id.llAfterConfirm2);
        tvCancel = (TextView) view.findViewById(R.id.tvCancel);

        llForSpace1 = (RelativeLayout) view.findViewById(R.id.llForSpace1);
        llForSpace2 = (RelativeLayout) view.findViewById(R.id.llForSpace2);
        tvDealConfirm = (TextView) view.findViewById(R.id.tvDealConfirm);
        tvDealConfirmTime = (TextView) view.findViewById(R.id.tvDealConfirmTime);

        ivMorePic = (ImageView) view.findViewById(R.id.ivMorePic);
        ivFootLogo = (ImageView) view.findViewById(R.id.ivFootLogo);

        ivStoreDetailClose = (ImageView) view.findViewById(R.id.ivStoreDetailClose);
        // The close icon goes through the activity's back path, so it behaves the same as the
        // hardware back key.
        ivStoreDetailClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Posts a back handler object on the bus. A confirmed screen asks to cancel; otherwise the
        // fragment is hidden with isBackPressed true, so no clear event with 1 is posted.
        CustomEventBus.getDefault().post(new BackPressedListener(0) {
            @Override
            public void onBackPressed() {
                if (isConfirmed) {
                    cancelConfirmDeal(null);
                } else {
                    hideDealOfferStore(true);
                }
            }
        });

        // deal must already be set in both modes, because setStoreDetail also reads
        // deal.getDealMemberCnt(). dealOffer must be set when not confirmed.
        setStoreDetail(view, isConfirmed ? deal.getDecideOffer() : dealOffer.getOffer(), store);

        if (isConfirmed) {
            // Opening an already confirmed deal switches to the confirmed layout at once, using
            // the deal's own uid.
            setConfirmDeal(deal.getDealUid());
        }

        return view;
    }

    private void setStoreDetail(final View rootView, String offer, final Store store) {
        //대표 이미지
        String img = null;
        // The main photo is the store image whose uid equals the delegate uid. If there is no
        // delegate uid, no images or no match, img stays null and the URL gets the text "null"
        // appended. If the load fails, Picasso shows blank_store_img instead.
        if (store.getDelegateImageUid() != null) {
            if (store.getStoreImages() != null && store.getStoreImages().size() > 0) {
                for (Store.Image storeImage : store.getStoreImages()) {
                    if (storeImage.getImageUid().equals(store.getDelegateImageUid())) {
                        img = storeImage.getImageUrl();
                        break;
                    }
                }
            }
        }
        Picasso.with(getActivity()).load(STORE_IMAGE_BASE_URL + img).error(R.drawable.blank_store_img).into(ivStoreMainPic);

        tvStoreClassFD.setText(store.getStoreClass());
        tvStoreNameFD.setText(store.getStoreName());

        // 이미지 리스트 만들기
        final ArrayList<String> storeImages = new ArrayList<>();
        final ArrayList<String> storeMenuImages = new ArrayList<>();
        // Full URLs are built up front so the click listener can pass them straight to
        // ImageActivity as a string list extra.
        for (Store.Image image : store.getStoreImages()) {
            storeImages.add(STORE_IMAGE_BASE_URL + image.getImageUrl());
        }
        for (Store.Image image : store.getStoreMenuImages()) {
            storeMenuImages.add(STORE_IMAGE_BASE_URL + image.getImageUrl());
        }

        tvStoreClassFD.setText(store.getStoreClass());
        tvStoreNameFD.setText(store.getStoreName());
        tvDealOfferFD.setText(offer);
        tvdealMemberCntFD.setText("(" + deal.getDealMemberCnt() + ")");
        tvTotalSeatCntFD.setText(String.valueOf(store.getTotalSeatCnt()));
        // Stored memo and opening-hours text mark line breaks as <br>, which are turned into
        // newlines for the TextView.
        tvStoreMemoFD.setText(store.getStoreMemo().replaceAll("<br>", "\n"));
        tvStoreOpenTimeFD.setText(store.getStoreOpenTime().replaceAll("<br>", "\n"));

        View.OnClickListener showStoreImage = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main photo and the store link open the store photos, and the menu link opens
                // the menu photos. For example, a tap on tvShowMenuFD when there are no menu
                // images shows the toast and starts no activity.
                ArrayList<String> imagesList = (view.getId() == R.id.ivStoreMainPic || view.getId() == R.id.tvShowStoreFD) ? storeImages : storeMenuImages;
                if (imagesList != null && imagesList.size() != 0) {
                    Intent inToImageStore = new Intent(getActivity(), ImageActivity.class);
                    inToImageStore.putStringArrayListExtra("imagesList", imagesList);
                    startActivity(inToImageStore);
                } else {
                    Toast.makeText(globalApplication, "사진 등록 준비중입니다.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        tvShowMenuFD.setOnClickListener(showStoreImage);
        tvShowStoreFD.setOnClickListener(showStoreImage);
        ivStoreMainPic.setOnClickListener(showStoreImage);

        tvStoreAddressFD.setText(store.getStoreAddress());

        ivDealBtnFD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeal();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelConfirmDeal(null);
            }
        });

        rootView.findViewById(R.id.ivShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared value is dealUid_storeUid, for example 12_34, taken from dealOffer
                // when it is set and from deal otherwise. It is encrypted with AES.encrypt and
                // then URL-encoded into the query.
                String share = (dealOffer != null) ?
                        dealOffer.getDealUid() + "_" + dealOffer.getStoreUid() : deal.getDealUid() + "_" + deal.getStoreUid();
                share = AES.encrypt(share);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Java requires every platform to support UTF-8, so this catch does not run in
                // practice.
                try {
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            "https://share.example/web/decideDeal?uid="
                                    + URLEncoder.encode(share, "UTF-8"));
                } catch (UnsupportedEncodingException ignore) {
                }
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

            }
        });

        //지도와 거리
        GetLocation getLocation = new GetLocation(getContext());
        // The coordinates are cast to float and captured as final, because both the small map and
        // the full-screen map listener use them.
        final float lat = (float) getLocation.getLatitude();
        final float lng = (float) getLocation.getLongitude();

        Location locationUser = new Location("user");
        locationUser.setLatitude(lat);
        locationUser.setLongitude(lng);

        Location locationStore = new Location("store");
        locationStore.setLatitude(store.getStoreLat());
        locationStore.setLongitude(store.getStoreLng());

        // distanceTo returns metres as a float, and the cast drops the fraction. For example,
        // 734.9 becomes 734 and is shown as 734m.
        distance = (int) locationUser.distanceTo(locationStore);

        tvDistanceFD.setText(distance + "m");

        // 상세 지도
        daumMapFragment.setStore(store);
        daumMapFragment.setLat(lat);
        daumMapFragment.setLng(lng);
        // The small map goes in as a child fragment, so its transactions are separate from the
        // parent's back stack.
        getChildFragmentManager().beginTransaction().replace(R.id.rlMap, daumMapFragment).commit();

        rootView.findViewById(R.id.rlToMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The small map is removed before the full-screen map is added to flDealFragment
                // on the child back stack, under the name DaumMapFragment, while the view pager is
                // hidden.
                getChildFragmentManager().beginTransaction().remove(daumMapFragment).commit();
                DaumMapFragment fragment = new DaumMapFragment();
                // The full map's back handler undoes the open in reverse order. It shows the pager
                // again, pops the child back stack and puts the same small map back into rlMap.
                fragment.setBackPressedListener(new BackPressedListener(0) {
                    @Override
                    public void onBackPressed() {
                        CustomEventBus.getDefault().post(new EventBusViewPagerVisibility(View.VISIBLE));
                        getChildFragmentManager().popBackStack();
                        getChildFragmentManager().beginTransaction().replace(R.id.rlMap, daumMapFragment).commit();
                    }
                });
                fragment.setStore(store);
                fragment.setLat(lat);
                fragment.setLng(lng);

                CustomEventBus.getDefault().post(new EventBusViewPagerVisibility(View.GONE));
                getChildFragmentManager().beginTransaction().add(R.id.flDealFragment, fragment)
                        .addToBackStack("DaumMapFragment").commit();
            }
        });
    }

    /**
     * 딜예약
     */
    private void confirmDeal() {
        // Uses dealOffer, so this is only reached before confirmation. setConfirmDeal removes the
        // deal button's listener, so it cannot be called again after a confirm.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage("딜을 확정하시겠습니까?\n\n매장에 도착하시면 \"9룹\"을 통해\n" +
                dealOffer.getOffer() + " 딜을 받고 왔다고 알려주세요.");
        alertDialogBuilder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Not cancelable. It is dismissed only by the response callbacks, so the
                        // user waits for the server.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("잠시만 기다려주세요...");
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.loading_page));
                        progressDialog.setTitle("딜을 확정중입니다.");
                        progressDialog.show();

                        MainActivity.ivLoadingInTab.setColorFilter(Color.parseColor("#dfdfdf"));

                        Group group = globalApplication.getGroup();

                        // The arrival text depends on distance: 700 m or less picks the first
                        // choice and anything above 700 picks the second. For example, 701 picks
                        // the 20-minute text. The group's class and name come from the
                        // application's current group.
                        Deal deal = new Deal(1, store.getStoreUid(),
                                (distance > 700) ? "20분 이내" : "10분 이내", dealOffer.getOffer(),
                                group.getGroupClass(), group.getGroupName());

                        Call<Void> callDecide = dealService.deal(dealOffer.getDealUid(), deal);
                        callDecide.enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    // setConfirmDeal runs before the dialog is dismissed, so the
                                    // layout has already changed when the progress dialog closes.
                                    setConfirmDeal(dealOffer.getDealUid());

                                    progressDialog.dismiss();
                                } else {
                                    // An HTTP error goes through the same path as a network
                                    // failure. isConfirmed is reset, the progress dialog is closed
                                    // and a retry toast is shown.
                                    onFailure(null, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                isConfirmed = false;
                                progressDialog.dismiss();
                                Toast.makeText(globalApplication, "서버와의 통신에 실패 하였습니다.\n다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton("아니요", null);
        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Used both after a successful confirm and when opening an already confirmed deal. dealUid is
     * only forwarded in the change event.
     */
    private void setConfirmDeal(int dealUid) {
        isConfirmed = true;

        Draveza.setScreen(getActivity(), "딜 예약 현황 화면");

        // Formats with a 12-hour clock in US locale and lowercases the marker. For example, 14:05
        // becomes 02:05 PM and then 02:05 pm.
        String confirmTime = new SimpleDateFormat("hh:mm a", Locale.US).format(new Date(System.currentTimeMillis()))
                .replace("AM", "am").replace("PM", "pm");
        tvDealConfirmTime.setText("딜 확정시간 - " + confirmTime);
        tvDealConfirm.setText("예약 완료");

        // Hides the pre-confirm parts: main photo, detail blocks, more-photo icon, footer logo and
        // close icon. Shows the post-confirm blocks and spacers, and adds 100 pixels of top
        // padding to the two lower sections.
        ivStoreMainPic.setVisibility(View.GONE);
        llStoreDetail2.setVisibility(View.GONE);
        rlStoreDetail3.setVisibility(View.GONE);
        llAfterConfirm.setVisibility(View.VISIBLE);
        flStoreDetail4.setPadding(0, 100, 0, 0);
        llStoreDetail5.setPadding(0, 100, 0, 0);
        rlStoreTitleBack.setBackground(null);
        ivMorePic.setVisibility(View.GONE);
        llAfterConfirm2.setVisibility(View.VISIBLE);
        ivFootLogo.setVisibility(View.GONE);
        llForSpace1.setVisibility(View.VISIBLE);
        llForSpace2.setVisibility(View.VISIBLE);

        // Scrolls to the top so the newly shown confirmation header is visible whatever the
        // earlier scroll position was.
        svStoreDetail.scrollTo(0, 0);

        ivStoreDetailClose.setVisibility(View.GONE);
        ivDealBtnFD.setOnClickListener(null);

        // Replaces back handling for the confirmed state: back shows a long toast and finishes
        // every activity in the task instead of popping the fragment.
        CustomEventBus.getDefault().post(new BackPressedListener(0) {
            @Override
            public void onBackPressed() {
                Toast.makeText(getContext(), "앱 재실행시 확정된 딜을 다시 보실수 있습니다.", Toast.LENGTH_LONG).show();
                getActivity().finishAffinity();
            }
        });

        // Tells subscribers that this deal's confirmation changed. cancelConfirmDeal posts the
        // same event type after a successful cancel.
        CustomEventBus.getDefault().post(new EventBusDealConfirmChange(dealUid));
    }

    /**
     * 딜예약 취소
     */
    private void cancelConfirmDeal(final EventBusSwitchGroupCheck.Listener listener) {
        // A listener already marked as failed, because the user declined earlier, returns here
        // without showing the dialog again.
        if (listener != null && listener.isFail()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setMessage("예약을 취소하시겠습니까\n([1/n계산] 연관 데이터도 삭제됩니다.)");
        alertDialogBuilder.setPositiveButton("예",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The fragment is hidden before the request is sent, so it is gone even if
                        // the cancel call fails afterwards. A group-switch cancel passes true, so
                        // the clear event with 1 is not posted.
                        hideDealOfferStore(listener != null);

                        Group group = globalApplication.getGroup();
                        // Uses the deal's uid when the screen opened an already confirmed deal,
                        // and the offer's uid otherwise.
                        final int dealUid = (dealOffer == null) ? deal.getDealUid() : dealOffer.getDealUid();

                        // Goes through the same service method as confirm, with a Deal built from
                        // 2, empty text fields and the current group.
                        Call<Void> callCancelDeal = dealService.deal(dealUid, new Deal(2, null, "", "", group.getGroupClass(), group.getGroupName()));

                        callCancelDeal.enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // A non-success response is sent to onFailure, which only shows
                                // the retry toast. The listener's success is never called in that
                                // case.
                                if (!response.isSuccessful()) {
                                    onFailure(call, null);
                                    return;
                                }
                                Toast.makeText(globalApplication, "예약이 취소되었습니다", Toast.LENGTH_SHORT).show();
                                // Only a group-switch cancel has a listener. Calling success on it
                                // lets that switch continue after the cancel has gone through.
                                if (listener != null) {
                                    listener.success();
                                }
                                CustomEventBus.getDefault().post(new EventBusDealConfirmChange(dealUid));
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Toast.makeText(globalApplication, "서버와의 통신에 실패 하였습니다.\n다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining marks the listener as failed, so the group switch does not
                        // continue and a repeat call with the same listener returns early.
                        if (listener != null) {
                            listener.setFail(true);
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
