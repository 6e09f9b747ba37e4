// Stand-in for the Daum map SDK's MapView (not served). The map renderer is not rebuilt: the view
// keeps its pins, selection, zoom level, centre and tracking mode, shows each pin as its image, and
// calls onLoadMapView once it is attached to a window.
package net.daum.mf.map.api;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.daum.android.map.MapViewEventListener;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    public enum CurrentLocationTrackingMode { TrackingModeOff, TrackingModeOnWithHeading }

    public interface POIItemEventListener {
        void onPOIItemSelected(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem);

        void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem, MapPOIItem.CalloutBalloonButtonType buttonType);

        void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint mapPoint);
    }

    private static final int MIN_ZOOM_LEVEL = -2;
    private static final int MAX_ZOOM_LEVEL = 12;

    private final List<MapPOIItem> poiItems = new ArrayList<>();
    private MapPOIItem selectedItem;
    private int zoomLevel = 4;
    private MapPoint mapCenterPoint;
    private CurrentLocationTrackingMode trackingMode = CurrentLocationTrackingMode.TrackingModeOff;
    private MapViewEventListener mapViewEventListener;
    private boolean loaded;

    public MapView(Activity activity) {
        super(activity);
    }

    public void setDaumMapApiKey(String apiKey) {
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mapViewEventListener = listener;
    }

    /**
     * The listener is dropped, so pin taps and selections reach no listener here, unlike the Daum
     * SDK's MapView, which reports them to it.
     */
    public void setPOIItemEventListener(POIItemEventListener listener) {
    }

    /**
     * The adapter is dropped too, so no callout balloon is ever shown, unlike the Daum SDK, which
     * asks the adapter for a pin's balloon.
     */
    public void setCalloutBalloonAdapter(CalloutBalloonAdapter adapter) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded && mapViewEventListener != null) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mapViewEventListener.onLoadMapView();
                }
            });
        }
    }

    public void addPOIItem(MapPOIItem item) {
        poiItems.add(item);
        showPins();
    }

    public void removeAllPOIItems() {
        poiItems.clear();
        selectedItem = null;
        showPins();
    }

    public MapPOIItem[] getPOIItems() {
        return poiItems.toArray(new MapPOIItem[0]);
    }

    public void selectPOIItem(MapPOIItem item, boolean animated) {
        selectedItem = item;
        showPins();
    }

    public List<MapPOIItem> getSelectedPOIItems() {
        List<MapPOIItem> selected = new ArrayList<>();
        if (selectedItem != null) {
            selected.add(selectedItem);
        }
        return selected;
    }

    public void setZoomLevel(int zoomLevel, boolean animated) {
        this.zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** A lower level shows more detail. */
    public void zoomIn(boolean animated) {
        setZoomLevel(zoomLevel - 1, animated);
    }

    public void zoomOut(boolean animated) {
        setZoomLevel(zoomLevel + 1, animated);
    }

    public void setMapCenterPoint(MapPoint mapPoint, boolean animated) {
        mapCenterPoint = mapPoint;
    }

    public MapPoint getMapCenterPoint() {
        return mapCenterPoint;
    }

    public void setCurrentLocationTrackingMode(CurrentLocationTrackingMode mode) {
        trackingMode = mode;
    }

    public CurrentLocationTrackingMode getCurrentLocationTrackingMode() {
        return trackingMode;
    }

    public void setShowCurrentLocationMarker(boolean show) {
    }

    private void showPins() {
        removeAllViews();
        for (MapPOIItem item : poiItems) {
            ImageView pin = new ImageView(getContext());
            pin.setImageResource(item.imageResourceId(item == selectedItem));
            addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
