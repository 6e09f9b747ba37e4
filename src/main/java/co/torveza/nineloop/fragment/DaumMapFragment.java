/*
 * Shows a single store on an embedded Daum map next to a "my location" pin, with buttons for
 * closing, zooming and turning live location tracking on or off. The caller fills the store, lat,
 * lng and an optional back-pressed listener through the setters before the view is built.
 * onCreateView then creates the MapView, wires the listeners and the custom callout adapter, and
 * adds the map to its container. When the map finishes loading, the store and user markers are
 * placed and the store is centered. onClick handles every button, and the GPS and permission
 * checks gate location tracking.
 */
package co.torveza.nineloop.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.torveza.nineloop.R;
import co.torveza.nineloop.domain.Item;
import co.torveza.nineloop.domain.Store;
import co.torveza.nineloop.listener.BackPressedListener;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.map.MapViewEventListener;
import net.daum.mf.map.api.CalloutBalloonAdapter;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;

import org.greenrobot.eventbus.CustomEventBus;

public class DaumMapFragment extends Fragment implements MapView.POIItemEventListener, View.OnClickListener{
    /**
     * Handed to MapView.setDaumMapApiKey before the map loads.
     */
    final String DAUM_MAPS_ANDROID_APP_API_KEY = "YOUR_DAUM_MAPS_API_KEY";
    private ViewGroup rlMap;
    private MapView mapView;
    private Store store;
    /**
     * The callout adapter looks up marker tags here to get the title shown in a balloon.
     */
    private HashMap<Integer,Item> mTagItemMap = new HashMap<Integer,Item>();
    private ImageView ivMyLocationOff;
    private ImageView ivMyLocationOn;
    /**
     * Coordinates for the "내 위치" marker. They are read only when the map loads, so setLat and
     * setLng must be called before the fragment's view is created.
     */
    private double lat;
    private double lng;
    /**
     * If this is set before onCreateView, it is posted on the event bus and the close overlays
     * become visible. If it is left null, both stay hidden.
     */
    BackPressedListener backPressedListener;


    public void setBackPressedListener(BackPressedListener backPressedListener) {
        this.backPressedListener = backPressedListener;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Must be set before the map loads, because onLoadMapView reads the store's name and
     * coordinates without a null check.
     */
    public void setStore(Store store) {
        this.store = store;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daum_map, container, false);

        rlMap = (ViewGroup) view.findViewById(R.id.rlMap);

        /* 카카오 맵 띄우기 */
        mapView = new MapView(getActivity());
        // The MapView is built in code rather than in the layout, so the key and listeners are
        // attached here before rlMap.addView puts it on screen.
        mapView.setDaumMapApiKey(DAUM_MAPS_ANDROID_APP_API_KEY);

        mapView.setMapViewEventListener(new MapViewEventListener() {
            @Override
            public void onLoadMapView() {
                mapView.removeAllPOIItems(); // 기존 마커 제거

                final MapPOIItem marker = new MapPOIItem();
                marker.setItemName(store.getStoreName());
                marker.setTag(0);
                MapPoint mapPoint = MapPoint.mapPointWithGeoCoord(store.getStoreLat(), store.getStoreLng());
                marker.setMapPoint(mapPoint);
                marker.setMarkerType(MapPOIItem.MarkerType.CustomImage); // 커스텀 이미지 마커 모양.
                marker.setCustomImageResourceId(R.drawable.map_pin_blue);
                marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage); // 마커를 클릭했을 때의 커스텀 이미지 마커 모양.
                marker.setCustomSelectedImageResourceId(R.drawable.map_pin_red);
                marker.setCustomImageAutoscale(false);      // hdpi, xhdpi 등 안드로이드 플랫폼의 스케일을 사용할 경우 -> 단말 속성에 따라 크기 자동 변경 유무
                marker.setCustomImageAnchor(0.5f, 1.0f);    // x,y 비율, Anchor (0.5f, 1.0f 는 이미지의 중앙 아래쪽)
                mapView.addPOIItem(marker);

                // The user marker uses the same blue/red pin images as the store. Its name and tag
                // 1 are what tell the two apart.
                final MapPOIItem marker2 = new MapPOIItem();
                marker2.setItemName("내 위치");
                marker2.setTag(1);
                MapPoint mapPoint2 = MapPoint.mapPointWithGeoCoord(lat, lng);
                marker2.setMapPoint(mapPoint2);
                marker2.setMarkerType(MapPOIItem.MarkerType.CustomImage); // 커스텀 이미지 마커 모양.
                marker2.setCustomImageResourceId(R.drawable.map_pin_blue);
                marker2.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage); // 마커를 클릭했을 때의 커스텀 이미지 마커 모양.
                marker2.setCustomSelectedImageResourceId(R.drawable.map_pin_red);
                marker2.setCustomImageAutoscale(false);      // hdpi, xhdpi 등 안드로이드 플랫폼의 스케일을 사용할 경우 -> 단말 속성에 따라 크기 자동 변경 유무
                marker2.setCustomImageAnchor(0.5f, 1.0f);    // x,y 비율, Anchor (0.5f, 1.0f 는 이미지의 중앙 아래쪽)
                mapView.addPOIItem(marker2);

                // Selecting the store marker switches it to the red selected pin. Zoom level 2
                // with no animation, followed by an animated move to the store's coordinates,
                // leaves the store centered at close range.
                mapView.selectPOIItem(marker,false);
                mapView.setZoomLevel(2, false);
                mapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(store.getStoreLat(), store.getStoreLng()), true);
            }
        });
        // Marker events come back to this fragment, but its POIItemEventListener methods below do
        // nothing.
        mapView.setPOIItemEventListener(this);
        mapView.setCalloutBalloonAdapter(new CustomCalloutBalloonAdapter());
        ivMyLocationOff = (ImageView) view.findViewById(R.id.ivMyLocationOff);
        ivMyLocationOn = (ImageView) view.findViewById(R.id.ivMyLocationOn);
        view.findViewById(R.id.ivCloseMap).setOnClickListener(this);
        ivMyLocationOff.setOnClickListener(this);
        ivMyLocationOn.setOnClickListener(this);
        view.findViewById(R.id.ivPlusMap).setOnClickListener(this);
        view.findViewById(R.id.ivMinusMap).setOnClickListener(this);
        rlMap.addView(mapView);

        // The listener is posted only when one was supplied before this point, and the close frame
        // and the flTemp frame are revealed only in that case.
        if (backPressedListener != null) {
            CustomEventBus.getDefault().post(backPressedListener);
            view.findViewById(R.id.flClose).setVisibility(View.VISIBLE);
            view.findViewById(R.id.flTemp).setVisibility(View.VISIBLE);
        }

        return view;
    }

    /* 다음 맵 Touch Event listener */
    @Override
    public void onPOIItemSelected(MapView mapView, MapPOIItem mapPOIItem) {

    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem mapPOIItem) {

    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem mapPOIItem, MapPOIItem.CalloutBalloonButtonType calloutBalloonButtonType) {

    }

    @Override
    public void onDraggablePOIItemMoved(MapView mapView, MapPOIItem mapPOIItem, MapPoint mapPoint) {

    }

    /* 맵에서 눌렀을 때 : 맵에서 사용자/가게 이미지를 선택 했을 때 */
    private class CustomCalloutBalloonAdapter implements CalloutBalloonAdapter {
        private final View mCalloutBalloon;

        public CustomCalloutBalloonAdapter() {
            mCalloutBalloon = getActivity().getLayoutInflater().inflate(R.layout.custom_callout_balloon, null);
        }

        @Override
        public View getCalloutBalloon(MapPOIItem poiItem) {
            // Returns null when there is no marker or when mTagItemMap has no Item for the
            // marker's tag. In those cases no custom balloon view is supplied.
            if (poiItem == null) return null;
            Item item = mTagItemMap.get(poiItem.getTag());
            if (item == null) return null;
            TextView textViewTitle = ((TextView) mCalloutBalloon.findViewById(R.id.title));
            textViewTitle.setText(item.title);

            return mCalloutBalloon;
        }

        @Override
        public View getPressedCalloutBalloon(MapPOIItem poiItem) {
            // 눌린 상태의 말풍선은 따로 만들지 않는다.
            return null;
        }
    }

    /* 현재 위치, zoom-in, zoom-out 버튼을 눌렀을 때 */
    @Override
    public void onClick(View view) {
        // The five button ids share this one listener. The two location buttons swap visibility,
        // so only one of them is shown at a time.
        switch(view.getId()) {
            case R.id.ivCloseMap:
                // Closing goes through the activity's back handling rather than removing this
                // fragment directly.
                getActivity().onBackPressed();
                break;
            case R.id.ivMyLocationOff:
                // Tapping the "off" icon stops tracking, hides the current-location marker and
                // brings back the "on" icon.
                ivMyLocationOff.setVisibility(View.GONE);
                ivMyLocationOn.setVisibility(View.VISIBLE);
                mapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOff);
                mapView.setShowCurrentLocationMarker(false);
                break;
            case R.id.ivMyLocationOn:
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Tracking is offered only when the GPS provider is enabled. Otherwise a dialog
                // explains that GPS is off.
                boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!statusOfGPS) {
                    AlertDialog.Builder alt_gps = new AlertDialog.Builder(getContext());
                    // The later setCancelable(true) overrides the earlier false, so the dialog can
                    // be dismissed. The positive "취소" button only cancels it, and the negative
                    // button opens the system location settings.
                    alt_gps.setMessage("GPS가 꺼져 있습니다.")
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
                    // Runs only after both location permissions are granted. It swaps the icons
                    // back and starts tracking that also follows the device heading.
                    PermissionListener permissionListener = new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            ivMyLocationOff.setVisibility(View.VISIBLE);
                            ivMyLocationOn.setVisibility(View.GONE);
                            mapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOnWithHeading);
                        }

                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                            Toast.makeText(getActivity(), "권한을 허용해 주시지 않으면 서비스를 이용하실 수 없습니다.\n\n[설정] > [권한]에서 권한을 켜주세요.", Toast.LENGTH_SHORT).show();
                        }
                    };
                    // TedPermission requests coarse and fine location together. A denial shows the
                    // toast, and TedPermission shows the denied message.
                    new TedPermission(getContext())
                            .setPermissionListener(permissionListener)
                            .setDeniedMessage("권한을 허용해 주시지 않으면 서비스를 이용하실 수 없습니다.\n\n[설정] > [권한]에서 권한을 켜주세요.")
                            .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                            .check();
                }
                break;
            case R.id.ivPlusMap:
                // Both zoom buttons animate a single zoom step.
                mapView.zoomIn(true);
                break;
            case R.id.ivMinusMap:
                mapView.zoomOut(true);
                break;
        }
    }
}
