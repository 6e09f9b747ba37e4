/*
 * Screen where a group enters its head count to ask stores for a deal, or is sent straight to an
 * existing deal. On creation, and whenever a Group with a different uid arrives on the event bus,
 * checkOnGoingDeal asks DealService first for a deal with status "1" updated in the last hour,
 * then for one with status "0" updated in the last ten minutes. Each result opens a child fragment
 * in flDealFragment. Finding neither reveals the head-count input. Submitting the count passes
 * validation, a confirmation dialog, a GPS check and a location-permission check before the offer
 * list opens with the device location.
 */
package co.torveza.nineloop.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.domain.Deal;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.service.DealService;
import co.torveza.nineloop.util.GetLocation;
import co.torveza.nineloop.util.KeyboardUtil;
import co.torveza.nineloop.view.AbstractEditText;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import io.draveza.service.Draveza;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.CustomEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealFragment extends Fragment implements View.OnClickListener{
    /**
     * The group currently shown. It is set from GlobalApplication in onCreateView and replaced by
     * onEventMain. checkOnGoingDeal and showDealOfferList both read it.
     */
    Group group;
    LinearLayout llInputNum;
    EditText etNumOfGroup;
    private DealService dealService;
    GlobalApplication globalApplication;
    /**
     * Kept current by the keyboard toggle listener so that tapping the field does not reopen a
     * keyboard that is already showing.
     */
    private boolean keyboardIsVisible;

    static double CGV_LAT = 37.501595;
    static double CGV_LNG = 127.026314;

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so Group events reach onEventMain only while
        // the fragment is started.
        CustomEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if (CustomEventBus.getDefault() != null) {
            CustomEventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMain(Group group) {
        //그룹이 변하면
        if(!this.group.getGroupUid().equals(group.getGroupUid())) {
            checkOnGoingDeal(group.getGroupUid());
        }
        this.group = group;
    }

    private void checkOnGoingDeal(final int groupUid) {
        // The input is hidden while the queries run, so it cannot be used before the outcome is
        // known.
        llInputNum.setVisibility(View.INVISIBLE);
        // 60*60*1000 = 3,600,000 ms, so this looks for a status "1" deal updated within the last
        // hour.
        dealService.findByGroupUidAndDealStatusAndUpdateDateGreaterThan(groupUid,"1", new Date(new Date().getTime()- (60*60*1000))).enqueue(new Callback<Deal>() {
            @Override
            public void onResponse(final Call<Deal> call, Response<Deal> response) {
                // The answer may come after the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                // An unsuccessful response is treated as "no confirmed deal", which leads to the
                // second query.
                if(!response.isSuccessful()) {
                    //체결된 딜이 없으면 검토중인 딜이 있는지 검사.
                    dealService.findByGroupUidAndDealStatusAndUpdateDateGreaterThan(groupUid,"0", new Date(new Date().getTime()- (10*60*1000))).enqueue(new Callback<Deal>() {
                        @Override
                        public void onResponse(final Call<Deal> call, Response<Deal> response) {
                            if (!isAdded()) {
                                return;
                            }
                            if (!response.isSuccessful()) {
                                // With neither kind of deal found, the head-count field is shown
                                // and the keyboard is raised on it.
                                llInputNum.setVisibility(View.VISIBLE);
                                    KeyboardUtil.showKeyboard(etNumOfGroup);

                            } else {
                                //검토중인 딜이 있음.
                                GetLocation getLocation = new GetLocation(getContext());
                                // The pending deal's own member count is used instead of anything
                                // typed, along with the device location read now.
                                showDealOfferList(response.body().getDealMemberCnt(),response.body(),getLocation.getLocation());
                            }
                        }

                        @Override
                        public void onFailure(Call<Deal> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });

                } else {
                    // A confirmed deal opens the store view on top. The input row behind it
                    // reappears after 300 ms.
                    showDealOfferStore(response.body());
                    llInputNum.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            llInputNum.setVisibility(View.VISIBLE);
                        }
                    }, 300);

                }
            }

            @Override
            public void onFailure(Call<Deal> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before inflation so keyboardIsVisible is tracked from the start of this view.
        KeyboardUtil.addKeyboardToggleListener(getActivity(), new KeyboardUtil.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                keyboardIsVisible = isVisible;
            }
        });
        final View rootView = inflater.inflate(R.layout.fragment_deal, container, false);
        globalApplication = (GlobalApplication) getActivity().getApplicationContext();
        dealService = globalApplication.getDealService();
        // dealService and group must be assigned before checkOnGoingDeal runs at the end of this
        // method, since it uses both.
        group = globalApplication.getGroup();
        rootView.findViewById(R.id.ivGetDeal).setOnClickListener(this);
        llInputNum = (LinearLayout) rootView.findViewById(R.id.llInputNum);
        etNumOfGroup = (EditText) rootView.findViewById(R.id.etNumOfGroup);
                etNumOfGroup.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Triggers on the IME "done" action, or on a hardware Enter that arrives with
                // action id 0. Returning true consumes every editor action, including ones that
                // trigger nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == 0 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Reuses the submit button's handler so keyboard submission goes through the
                    // same validation and confirmation.
                    rootView.findViewById(R.id.ivGetDeal).callOnClick();
                }
                return true;
            }
        });

        etNumOfGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if(!keyboardIsVisible) {
                        KeyboardUtil.showKeyboard((EditText) view,false);
                    }
            }
        });

        checkOnGoingDeal(group.getGroupUid());

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivGetDeal:
                // The confirmation dialog is shown only for a positive count. Choosing "예" starts
                // the deal flow, and "아니오" just closes the dialog.
                if (validationCheck()){

                    AlertDialog.Builder alt_gps = new AlertDialog.Builder(getActivity());
                    alt_gps.setMessage("매장 찾기\n\n원활한 서비스를 위해\n5분 내에 출발하실 때 진행해 주세요.\n\n진행하시겠습니까?")
                            .setCancelable(false)
                            .setPositiveButton("예",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            startGetDeal();
                                        }
                                    })
                            .setNegativeButton("아니오",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int id) {

                                        }
                                    });
                    AlertDialog altGps = alt_gps.create();
                    altGps.show();

                }
                break;
        }
    }

    private void startGetDeal() {
        //소프트인풋을 닫는다.
        KeyboardUtil.hideKeyboard(etNumOfGroup);
        ((AbstractEditText) etNumOfGroup).setEditMode(false,false);

        final String dealMemberCnt = etNumOfGroup.getText().toString();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // When GPS is off, the flow stops at a dialog. Its negative button opens the location
        // settings, and the user has to submit again afterwards.
        if(!statusOfGPS) {
            AlertDialog.Builder alt_gps = new AlertDialog.Builder(getContext());
            alt_gps.setMessage("9룹을 사용하기 위해 GPS를 활성화해주세요.")
                    .setCancelable(false).setCancelable(true)
                    .setPositiveButton("취소",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setNegativeButton("GPS 설정하기",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            dialog.cancel();
                        }
                    });
            AlertDialog altGps = alt_gps.create();
            altGps.show();
        } else {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    // The count text captured before the permission prompt is passed on here once
                    // permission is granted.
                    locationValidation(dealMemberCnt);
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    Toast.makeText(getActivity(), "권한을 허용해 주시지 않으면 서비스를 이용하실 수 없습니다.\n\n[설정] > [권한]에서 권한을 켜주세요.", Toast.LENGTH_SHORT).show();
                }
            };
            new TedPermission(getContext())
                    .setPermissionListener(permissionListener)
                    .setDeniedMessage("권한을 허용해 주시지 않으면 서비스를 이용하실 수 없습니다.\n\n[설정] > [권한]에서 권한을 켜주세요.")
                    .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                    .check();
        }
    }

    private void locationValidation(String dealMemberCnt) {
        Location myLocation = new Location("my");
        GetLocation getLocation = new GetLocation(getContext());
        myLocation = getLocation.getLocation();

        // A new search has no existing deal, so null is passed along with the typed count parsed
        // as an int.
        showDealOfferList(Integer.valueOf(dealMemberCnt),null,myLocation);
    }

    private boolean validationCheck() {
        boolean isValid = false;
        String temp = etNumOfGroup.getText().toString();

        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        // Empty text shakes the field. Otherwise the text is parsed as an int, so "3" passes while
        // "0" or "-2" gets the toast and the shake.
        if (TextUtils.isEmpty(temp)) {
            etNumOfGroup.startAnimation(shake);
        } else if(Integer.valueOf(temp) <= 0) {
            Toast.makeText(globalApplication, "단체 인원수를 다시 확인해주세요.", Toast.LENGTH_SHORT).show();
            etNumOfGroup.startAnimation(shake);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Adds the offer list on top of this screen's content rather than replacing it, so back
     * returns here. It gets the current group, this fragment and the location, and the deal is
     * null for a new search.
     */
    private void showDealOfferList(Integer dealMemberCnt,Deal deal, Location myLocation) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DealOfferListFragment fragment = new DealOfferListFragment();
        fragment.setDeal(deal);
        fragment.setDealMemberCnt(dealMemberCnt);
        fragment.setGroup(group);
        fragment.setDealFragment(this);
        fragment.setLocation(myLocation);
        fragmentTransaction.add(R.id.flDealFragment, fragment);
        fragmentTransaction.addToBackStack("DealOfferListFragment");
        // commitAllowingStateLoss lets the transaction go through even if the activity state is
        // already saved, which can happen when the call comes from an asynchronous callback.
        fragmentTransaction.commitAllowingStateLoss();

        // Passes a screen label for the offer-list view to Draveza.setScreen.
        Draveza.setScreen(getActivity(), "딜 제안 목록 화면");
    }


    /**
     * Opens the store view for a confirmed deal. No offer is passed, the store comes from the deal
     * itself, and confirmed is set to true.
     */
    private void showDealOfferStore(Deal deal) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DealOfferStoreFragment fragment = new DealOfferStoreFragment();
        fragment.setDealFragment(this);
        fragment.setDeal(deal);
        fragment.setDealOffer(null);
        fragment.setStore(deal.getStoreByStoreUid());
        fragment.setConfirmed(true);
        fragmentTransaction.add(R.id.flDealFragment, fragment);
        fragmentTransaction.addToBackStack("DealOfferStoreFragment");
        fragmentTransaction.commitAllowingStateLoss();

        // Passes a screen label for the reservation-status view to Draveza.setScreen.
        Draveza.setScreen(getActivity(), "딜 예약 현황 화면");
    }
}
