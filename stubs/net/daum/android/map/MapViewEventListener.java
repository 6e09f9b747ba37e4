// Stand-in for the Daum map SDK (not served): told when the map view has loaded.
package net.daum.android.map;

public interface MapViewEventListener {
    void onLoadMapView();
}
