/*
 * Exercises the deal tab of MainActivity under Robolectric against the stub server. Before each
 * test, logIn makes a member with a group, simulates a GPS fix at LAT/LNG and grants location
 * permissions, and main() builds a fresh main screen after tearing down the previous one.
 * askForDeal enters a headcount and waits until the server records the group's deal. offer posts a
 * store's answer over HTTP as the store side would, and openStore and book chain these steps.
 * Assertions then read views, dialogs, toasts, started intents and the server's stored deals.
 */
package co.torveza.nineloop;

import static co.torveza.nineloop.TestSupport.app;
import static co.torveza.nineloop.TestSupport.server;
import static co.torveza.nineloop.TestSupport.settle;
import static co.torveza.nineloop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.torveza.nineloop.domain.Deal;
import co.torveza.nineloop.domain.DealOffer;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Store;
import co.torveza.nineloop.fragment.DaumMapFragment;
import co.torveza.nineloop.fragment.DealFragment;
import co.torveza.nineloop.fragment.DealOfferListFragment;
import co.torveza.nineloop.fragment.DealOfferStoreFragment;
import co.torveza.nineloop.util.AES;

import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import net.daum.mf.map.api.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Asking stores for a deal, the offers, the store detail, confirm and cancel, and the map. */
public class DealFlowTest extends AppTest {
    /**
     * The simulated position; stores are placed at small offsets from it so the distance each row
     * shows is known in advance.
     */
    private static final double LAT = 37.4979;
    private static final double LNG = 127.0276;
    /**
     * The logged-in member's group, used to pick this member's deals out of everything the server
     * holds.
     */
    private Group group;
    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        group = TestSupport.newMemberWithGroup();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the GPS provider enabled and this fix simulated, the app reads LAT/LNG as the
        // phone's location.
        shadowOf(locationManager).simulateLocation(here);
        // Both permissions start granted; only askingForADealChecksCountGpsAndPermissions takes
        // one away.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Kept across calls so main() can close the previous activity before it builds the next one.
     */
    private ActivityController<MainActivity> controller;

    /** Opens the main screen, closing the one before as the phone would. */
    private void main() {
        if (controller != null) {
            // Pause, stop, destroy is the order a real close follows, so the earlier screen is
            // destroyed rather than left running beside the new one.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(500);
    }

    private Fragment dealChild() {
        // DealFragment hosts its current step in flDealFragment; this returns null when no step is
        // shown.
        return TestSupport.fragment(activity, DealFragment.class).getChildFragmentManager().findFragmentById(R.id.flDealFragment);
    }

    private void yes() {
        // Clicks the positive button of the most recent alert, so it must come right after the
        // action that opens that alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    /**
     * Builds a store whose fields the assertions depend on. Store type 3 yields the icon3 drawable
     * in the offer row, the br tag in the memo becomes a line break in the detail, and the two
     * images make ImageActivity show two views, with front.png listed first.
     */
    private static Store store(int uid, String name, double lat, double lng) {
        Store store = new Store();
        store.setStoreUid(uid);
        store.setStoreClass("고깃집");
        store.setStoreName(name);
        store.setStoreType(3);
        store.setTotalSeatCnt(40);
        store.setStoreMemo("단체석<br>주차 가능");
        store.setStoreOpenTime("11:00 - 23:00");
        store.setStoreAddress("서울 강남구 강남대로 1");
        store.setStoreLat(lat);
        store.setStoreLng(lng);
        store.setDelegateImageUid(1);
        store.setStoreImages(Arrays.asList(new Store.Image(1, "front.png"), new Store.Image(2, "hall.png")));
        store.setStoreMenuImages(Collections.<Store.Image>emptyList());
        return store;
    }

    /** The store side answers the deal through the server. */
    private static void offer(int dealUid, Store store, String offer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().url() + "/dealOffer").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStream out = connection.getOutputStream();
        // The body is the Gson JSON of a DealOffer carrying the deal uid, the store uid, the offer
        // text and the whole store.
        out.write(new Gson().toJson(new DealOffer(dealUid, store.getStoreUid(), offer, store)).getBytes("UTF-8"));
        out.close();
        // Asserting 201 here makes a rejected offer fail at once instead of as a timeout in
        // offersArrive.
        assertEquals(201, connection.getResponseCode());
    }

    private Deal askForDeal(String count) {
        EditText number = activity.findViewById(R.id.etNumOfGroup);
        number.setText(count);
        activity.findViewById(R.id.ivGetDeal).performClick();
        yes();
        // Both must hold: the list step is on screen and the server has recorded a deal for this
        // group.
        waitFor(() -> dealChild() instanceof DealOfferListFragment
                && server().deals().stream().anyMatch(d -> d.getGroupUid().equals(group.getGroupUid())));
        // reduce keeps the last match, which is the newest deal for the group, since one test can
        // ask more than once.
        return server().deals().stream().filter(d -> d.getGroupUid().equals(group.getGroupUid())).reduce((a, b) -> b).get();
    }

    private RecyclerView offersArrive(Deal deal, Store store) throws Exception {
        offer(deal.getDealUid(), store, "30%");
        RecyclerView list = dealChild().getView().findViewById(R.id.dealOfferList);
        // Exactly one row is expected, because each deal here receives a single offer.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
        return list;
    }

    private DealOfferStoreFragment openStore(RecyclerView list) {
        // Tapping the first row replaces the list step with the store detail; the cast fails if
        // anything else is shown.
        list.getChildAt(0).performClick();
        settle(500);
        return (DealOfferStoreFragment) dealChild();
    }

    /** Asks for a deal, opens the store's offer and confirms it. */
    private Deal book(String count, int storeUid, String name) throws Exception {
        main();
        Deal deal = askForDeal(count);
        // ivDealBtnFD opens the confirm dialog that yes() then accepts.
        openStore(offersArrive(deal, store(storeUid, name, LAT, LNG))).getView().findViewById(R.id.ivDealBtnFD).performClick();
        yes();
        return deal;
    }

    @Test
    public void askingForADealChecksCountGpsAndPermissions() {
        main();
        View input = activity.findViewById(R.id.llInputNum);
        waitFor(() -> input.getVisibility() == View.VISIBLE);
        EditText number = activity.findViewById(R.id.etNumOfGroup);
        activity.findViewById(R.id.ivGetDeal).performClick();
        // An empty headcount opens no dialog; the field is animated instead.
        assertNotNull(number.getAnimation());
        number.setText("0");
        activity.findViewById(R.id.ivGetDeal).performClick();
        // A headcount of 0 is refused with a toast.
        assertEquals("단체 인원수를 다시 확인해주세요.", ShadowToast.getTextOfLatestToast());

        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With location off, confirming the request leads to a dialog asking to turn on GPS
        // instead of a deal.
        shadowOf(locationManager).setLocationEnabled(false);
        number.setText("4");
        activity.findViewById(R.id.ivGetDeal).performClick();
        yes();
        assertEquals("9룹을 사용하기 위해 GPS를 활성화해주세요.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(locationManager).setLocationEnabled(true);
        // With fine location denied, the request ends in a toast about the permission.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        number.setText("4");
        activity.findViewById(R.id.ivGetDeal).performClick();
        yes();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("권한을 허용해 주시지 않으면"));

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once count, GPS and permission all pass, the recorded deal carries the headcount, the
        // tag the test expects for the group, and the simulated coordinates to within 0.0001
        // degree.
        Deal deal = askForDeal("4");
        assertEquals(Integer.valueOf(4), deal.getDealMemberCnt());
        assertEquals("회사", deal.getTags());
        assertEquals(LAT, deal.getMemberLat(), 0.0001);
        assertEquals(LNG, deal.getMemberLng(), 0.0001);
    }

    @Test
    public void offersArriveAndBackCancelsTheDeal() throws Exception {
        main();
        Deal deal = askForDeal("3");
        // 0.001 degree north of the fix is about 111 m, which the row shows as 111m.
        RecyclerView list = offersArrive(deal, store(901, "한우마을", LAT + 0.001, LNG));
        View row = list.getChildAt(0);
        assertEquals("고깃집", ((TextView) row.findViewById(R.id.tvStoreCateDO)).getText().toString());
        assertEquals("한우마을", ((TextView) row.findViewById(R.id.tvStoreNameDO)).getText().toString());
        assertEquals("30% 할인", ((TextView) row.findViewById(R.id.tvOfferRateDO)).getText().toString());
        assertEquals("111m", ((TextView) row.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals(R.drawable.icon3, shadowOf(((ImageView) row.findViewById(R.id.storeType)).getDrawable()).getCreatedFromResId());

        // Pressing back while offers are awaited asks to cancel. Accepting removes the step, and
        // the server's deal reaches status 2.
        activity.onBackPressed();
        assertEquals("Deal을 받는중 입니다.\n취소 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        settle(300);
        assertNull(dealChild());
        waitFor(() -> server().deals().stream().anyMatch(d -> d.getDealUid().equals(deal.getDealUid()) && d.getDealStatus() == 2));
    }

    @Test
    public void backWhileTheDealIsNotCreatedJustCloses() {
        main();
        EditText number = activity.findViewById(R.id.etNumOfGroup);
        number.setText("3");
        activity.findViewById(R.id.ivGetDeal).performClick();
        // The next server call fails with 500, so the deal is never created; back, once confirmed,
        // still closes the step.
        server().failNext(500);
        yes();
        waitFor(() -> "서버와의 통신에 실패하였습니다.\n재시도 해주세요.".equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        yes();
        settle(300);
        assertNull(dealChild());
    }

    @Test
    public void storeDetailPhotosShareAndMap() throws Exception {
        main();
        Deal deal = askForDeal("2");
        // 0.002 degree east at latitude 37.5 is about 176 m, because a degree of longitude shrinks
        // by the cosine of the latitude (about 0.79).
        DealOfferStoreFragment store = openStore(offersArrive(deal, store(902, "바다횟집", LAT, LNG + 0.002)));
        View view = store.getView();
        assertEquals("바다횟집", ((TextView) view.findViewById(R.id.tvStoreNameFD)).getText().toString());
        assertEquals("단체석\n주차 가능", ((TextView) view.findViewById(R.id.tvStoreMemoFD)).getText().toString());
        assertEquals("(2)", ((TextView) view.findViewById(R.id.tvdealMemberCntFD)).getText().toString());
        assertEquals("176m", ((TextView) view.findViewById(R.id.tvDistanceFD)).getText().toString());

        view.findViewById(R.id.tvShowStoreFD).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later share check sees
        // only the share intent.
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(server().url() + "/images/front.png", photos.getStringArrayListExtra("imagesList").get(0));
        // Built from the same intent to check that both store images are laid out.
        ImageActivity images = Robolectric.buildActivity(ImageActivity.class, photos).setup().get();
        assertEquals(2, ((android.view.ViewGroup) images.findViewById(R.id.llImages)).getChildCount());
        view.findViewById(R.id.tvShowMenuFD).performClick();
        assertEquals("사진 등록 준비중입니다.", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.ivShareBtn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share link's uid parameter decrypts to the deal uid and the store uid joined by an
        // underscore.
        assertEquals(deal.getDealUid() + "_902", AES.decrypt(Uri.parse(link).getQueryParameter("uid")));

        DaumMapFragment map = (DaumMapFragment) store.getChildFragmentManager().findFragmentById(R.id.rlMap);
        MapView mapView = (MapView) ((android.view.ViewGroup) map.getView().findViewById(R.id.rlMap)).getChildAt(0);
        // The test waits until the map holds two markers; the selected one is the store.
        waitFor(() -> mapView.getPOIItems().length == 2);
        assertEquals("바다횟집", mapView.getSelectedPOIItems().get(0).getItemName());
        assertEquals(2, mapView.getZoomLevel());
        assertEquals(LNG + 0.002, mapView.getMapCenterPoint().getMapPointGeoCoord().longitude, 0.0001);
        // Plus lowers the zoom level number and minus raises it: 2, then 1, then 3 after two minus
        // taps.
        map.getView().findViewById(R.id.ivPlusMap).performClick();
        assertEquals(1, mapView.getZoomLevel());
        map.getView().findViewById(R.id.ivMinusMap).performClick();
        map.getView().findViewById(R.id.ivMinusMap).performClick();
        assertEquals(3, mapView.getZoomLevel());
        map.getView().findViewById(R.id.ivMyLocationOn).performClick();
        // Turning tracking on swaps in the off button, and tapping that button turns tracking off
        // again.
        assertEquals(MapView.CurrentLocationTrackingMode.TrackingModeOnWithHeading, mapView.getCurrentLocationTrackingMode());
        assertEquals(View.VISIBLE, map.getView().findViewById(R.id.ivMyLocationOff).getVisibility());
        map.getView().findViewById(R.id.ivMyLocationOff).performClick();
        assertEquals(MapView.CurrentLocationTrackingMode.TrackingModeOff, mapView.getCurrentLocationTrackingMode());

        // The full map opens in the store's own flDealFragment and hides rlMain1. Closing it
        // restores rlMain1 and removes only the full map, leaving the small one in rlMap.
        view.findViewById(R.id.rlToMap).performClick();
        settle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.rlMain1).getVisibility());
        DaumMapFragment full = (DaumMapFragment) store.getChildFragmentManager().findFragmentById(R.id.flDealFragment);
        full.getView().findViewById(R.id.ivCloseMap).performClick();
        settle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlMain1).getVisibility());
        assertNull(store.getChildFragmentManager().findFragmentById(R.id.flDealFragment));
        assertNotNull(store.getChildFragmentManager().findFragmentById(R.id.rlMap));
    }

    @Test
    public void confirmingBooksTheStoreAndCancellingDropsTheEntry() throws Exception {
        main();
        Deal deal = askForDeal("5");
        DealOfferStoreFragment store = openStore(offersArrive(deal, store(903, "초밥집", LAT, LNG)));
        // a refused confirm closes its progress dialog and can be tried again
        store.getView().findViewById(R.id.ivDealBtnFD).performClick();
        // failNext is armed before yes(), so it hits the confirm request.
        server().failNext(500);
        yes();
        waitFor(() -> "서버와의 통신에 실패 하였습니다.\n다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        store.getView().findViewById(R.id.ivDealBtnFD).performClick();
        yes();
        TextView confirm = store.getView().findViewById(R.id.tvDealConfirm);
        // On success the confirm label changes, the first tab is renamed, and the server's deal
        // gets status 1 with the arrival time and the chosen offer.
        waitFor(() -> "예약 완료".equals(confirm.getText().toString()));
        TabLayout tabs = activity.findViewById(R.id.tl9Loop);
        assertEquals("예약 현황", tabs.getTabAt(0).getText().toString());
        Deal booked = server().deals().stream().filter(d -> d.getDealUid().equals(deal.getDealUid())).findFirst().get();
        assertEquals(Integer.valueOf(1), booked.getDealStatus());
        assertEquals("10분 이내", booked.getArrivalTime());
        assertEquals("30%", booked.getDecideOffer());
        RecyclerView manageList = activity.findViewById(R.id.manage_list);
        // The booking adds an entry, which the test expects to bring the manage list to two items.
        waitFor(() -> manageList.getAdapter().getItemCount() == 2);

        store.getView().findViewById(R.id.tvCancel).performClick();
        yes();
        waitFor(() -> "예약이 취소되었습니다".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling removes every account entry for the deal on the server, drops the manage list
        // back to one item and restores the tab name.
        assertTrue(server().accounts().stream().noneMatch(a -> deal.getDealUid().equals(a.getDealUid())));
        waitFor(() -> manageList.getAdapter().getItemCount() == 1);
        assertEquals("딜 받기", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void returningReopensTheBookingOrThePendingDeal() throws Exception {
        Deal deal = book("4", 904, "국수집");
        waitFor(() -> server().deals().stream().anyMatch(d -> d.getDealUid().equals(deal.getDealUid()) && d.getDealStatus() == 1));

        // the booking's lookup may answer after the screen has closed
        controller.pause().stop().destroy();
        // While this thread holds the server object's lock, any server work synchronized on that
        // object has to wait. That work can then only answer after this extra activity is
        // destroyed, and the settle afterwards lets that late answer arrive.
        synchronized (server()) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.pause().stop().destroy();
            controller = null;
        }
        settle(1000);

        main();
        // A fresh main screen finds the booking and shows its store detail as confirmed.
        waitFor(() -> dealChild() instanceof DealOfferStoreFragment);
        assertTrue(((DealOfferStoreFragment) dealChild()).isConfirmed());
        assertEquals("국수집", ((TextView) dealChild().getView().findViewById(R.id.tvStoreNameFD)).getText().toString());

        // a refused cancel keeps the booking
        dealChild().getView().findViewById(R.id.tvCancel).performClick();
        // The cancel request fails, so the deal stays at status 1.
        server().failNext(500);
        yes();
        waitFor(() -> "서버와의 통신에 실패 하였습니다.\n다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.valueOf(1), server().deals().stream().filter(d -> d.getDealUid().equals(deal.getDealUid())).findFirst().get().getDealStatus());

        // A second group lets the test switch groups while a deal is pending.
        Group other = TestSupport.createGroup(app().getMemberUid(), "친구", "동창");
        main();
        Deal pending = askForDeal("2");
        main();
        waitFor(() -> dealChild() instanceof DealOfferListFragment);
        assertNotNull(pending);

        TestSupport.pickGroup(activity, "개발팀");
        // Picking another group during a pending deal asks to cancel first, and the current group
        // does not change until the answer is yes.
        assertEquals("Deal을 받는중 입니다.\n취소 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(other.getGroupUid(), app().getGroup().getGroupUid());
        yes();
        settle(300);
        assertEquals("개발팀", app().getGroup().getGroupName());
        // After accepting, the group is switched and the offer list is gone.
        assertFalse(dealChild() instanceof DealOfferListFragment);
    }
}
