// Stand-in for the Naver map SDK's data provider (not served). The tile and placemark services are
// not rebuilt: a placemark request is answered through the handler with the asked coordinates, and
// the answer reaches the listener.
package com.nhn.android.maps.mapcore;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nhn.android.maps.NMapActivity;
import com.nhn.android.maps.NMapView;
import com.nhn.android.maps.nmapmodel.NMapPlacemark;

public class NMapDataProvider implements NMapTileData.Provider {
    static final int MSG_PLACEMARK = 1;
    static final int MSG_APP_INFO = 2;
    private static final NMapDataProvider INSTANCE = new NMapDataProvider();

    public static NMapDataProvider getInstance() {
        return INSTANCE;
    }

    public void start(Context context, NMapView mapView) {
    }

    public void quit(NMapView mapView) {
    }

    public NMapTileData.Provider getTileDataProvider() {
        return this;
    }

    public void findPlacemarkAtLocation(double longitude, double latitude, Handler handler) {
        handler.obtainMessage(MSG_PLACEMARK, new NMapPlacemark(longitude, latitude)).sendToTarget();
    }

    public void requestMapAppInfoWithApiKey(String apiKey, Handler handler, NMapView mapView, boolean again) {
        handler.obtainMessage(MSG_APP_INFO, apiKey).sendToTarget();
    }

    public void requestMapAppInfoWithAppName(String appName, Handler handler, NMapView mapView, boolean again) {
        handler.obtainMessage(MSG_APP_INFO, appName).sendToTarget();
    }

    public boolean handleMessage(Message msg, Handler handler, NMapView mapView, NMapActivity.OnDataProviderListener listener) {
        if (msg.what == MSG_PLACEMARK && listener != null) {
            listener.onReverseGeocoderResponse((NMapPlacemark) msg.obj);
        }
        return true;
    }
}
