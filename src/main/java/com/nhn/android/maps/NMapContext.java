/*
 * Binds a map view, a map engine and a tile data provider to a host lifecycle that forwards its
 * onCreate, onStart, onResume, onPause, onStop and onDestroy calls here. The expected order is the
 * constructor, then onCreate or setMapTileDataProvider (either one creates the engine), then
 * setupMapView, then the start and resume callbacks; setupMapView and onStart use the engine
 * directly, so it must exist by then. Requests go to the NMapDataProvider singleton, and its
 * replies arrive as messages on the handler, which hands them back to the singleton together with
 * the view and the registered listener. A connectivity receiver, active between onResume and
 * onPause, keeps the current network type in networkType.
 */
package com.nhn.android.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.nhn.android.maps.mapcore.NMapDataProvider;
import com.nhn.android.maps.mapcore.NMapTileData;

public class NMapContext {

    private final Context context;
    private NMapView mapView;
    private com.nhn.android.maps.mapcore.d mapEngine;

    private NMapTileData.Provider tileDataProvider;
    private NMapActivity.OnDataProviderListener dataProviderListener;
    /**
     * Set by setupMapView when it starts the shared NMapDataProvider; it gates the app-info
     * request in onStart and the extra view calls in setupMapView.
     */
    private boolean dataProviderStarted = false;

    /**
     * Type of the last connected network the receiver saw, or -1 after onPause or after that
     * network disconnects.
     */
    private int networkType;
    /**
     * False until the first onStart after setupMapView has sent the app-info request; its current
     * value is passed along with that request and it is then set to true.
     */
    private boolean appInfoRequested = false;

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs
     * this object; each message is delegated to the NMapDataProvider singleton, and its return
     * value reports whether the message was handled.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            NMapDataProvider prov = NMapDataProvider.getInstance();
            return prov.handleMessage(msg, handler, mapView, dataProviderListener);
        }
    });

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: after onPause networkType is -1, so a connected event of, say, type 1
            // differs; 1 is stored and the controller's q() runs once, and a second connected
            // type-1 event changes nothing. A disconnect of type 1 resets the value to -1, so the
            // next reconnect calls q() again, while a disconnect of any other type leaves it
            // unchanged.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                int type = netInfo.getType();

                if (netInfo.isConnected()) {
                    if (networkType != type) {
                        networkType = type;
                        mapView.getMapController().q();
                    }
                } else { 
                    if (networkType == type) {
                        networkType = -1;
                    }
                }
            }
        }
    };

    /**
     * @throws IllegalArgumentException context가 null인 경우
     */
    public NMapContext(final Context context) {
        this.context = context;
        // The field is written before the check, but throwing here aborts construction, so no
        // instance is ever left holding a null context.
        if (context == null) {
            throw new IllegalArgumentException("NMapViewContext can only be created with an instances of Context.");
        }
    }

    private void initMapEngine() {
        // Reuses an engine that setMapTileDataProvider may already have created before onCreate.
        if (mapEngine == null) {
            mapEngine = com.nhn.android.maps.mapcore.d.a();
        }
        initMapLevelAndBounds();
    }

    private void releaseMapEngine() {
        if (mapEngine != null) {
            mapEngine.d();
            // The provider is quit and the listener dropped only when a tile provider is set; the
            // engine's d() runs whenever an engine exists.
            if (tileDataProvider != null) {
                dataProviderListener = null;
                NMapDataProvider.getInstance().quit(mapView);
                tileDataProvider = null;
            }
        }
    }

    private boolean hasAttachManager() {
        boolean exist = false;
        // A ClassNotFoundException only leaves the result false, so a missing class is reported as
        // absence, not as an error.
        try {
            Class.forName("com.nhn.android.nmapattach.main.NMapAttachManager");
            exist = true;
        } catch (ClassNotFoundException e) {
        }
        return exist;
    }

    /**
     * 해당 좌표에 위치한 정보를 요청한다.
     * 
     * setMapDataProviderListener()로 리스너를 등록한 이후에만 사용 가능하다.
     * @throws IllegalStateException 리스너가 등록되지 않은 경우
     */
    public void findPlacemarkAtLocation(double longitude, double latitude) {
        if (dataProviderListener == null) {
            throw new IllegalStateException("findPlacemarkAtLocation() could not be invoked prior to setMapDataProviderListener().");
        }

        // The reply comes back as a message on the handler, whose callback forwards it with
        // dataProviderListener; that is why a listener must be registered first.
        NMapDataProvider provider = NMapDataProvider.getInstance();
        provider.findPlacemarkAtLocation(longitude, latitude, handler);
    }

    public void initMapLevelAndBounds() {
        // Does nothing until an engine exists; initMapEngine calls this right after creating or
        // reusing one.
        if (mapEngine != null) {
            mapEngine.c();
            mapEngine.a(null, null, 0);
        }
    }

    public void onCreate() {
        // The window switches to a 32-bit RGBA surface only when the map core's bitmap config is
        // ARGB_8888 and the context is an Activity; other contexts keep their window format.
        if (com.nhn.android.maps.mapcore.e.a == Bitmap.Config.ARGB_8888) {
            if (context instanceof Activity) {
                ((Activity) context).getWindow().setFormat(PixelFormat.RGBA_8888);
            }
        }
        initMapEngine();
    }

    public void onDestroy() {
        releaseMapEngine();
    }

    public void onPause() {
        // Like onResume, which registers the receiver only when a view has been set up.
        if (mapView != null) {
            mapView.e();
            context.unregisterReceiver(connectivityReceiver);
        }
        
        // Reset even when there is no view, so the first connected event after the next onResume
        // always counts as a change.
        networkType = -1;
    }

    public void onResume() {
        // Registration uses the same mapView check as the unregistration in onPause, so
        // setupMapView has to run before onResume for the two calls to pair up.
        if (mapView != null) {
            mapView.d();
            mapView.getMapController().q();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, intentFilter);
        }
    }

    public void onStart() {
        if (mapView != null) {
            // Only mapView is checked here, so the engine must already exist; onStop later hands
            // the same renderer to b().
            mapEngine.a(this.mapView.getMapTileRenderer());
            if (mapView.getMapProjection().b()) {
                mapView.getMapTileRenderer().a(true);
            }

            if (dataProviderStarted) {
                // 데이터프로바이더가 setupMapView()에서 시작된 경우에만
                mapView.c();
                
                // The API key is used when both it and the app name are set; with neither, no
                // request is sent but appInfoRequested still becomes true. Example: the first
                // onStart after setupMapView passes false, and each later one passes true.
                if (mapView.getApiKey() != null) {
                    NMapDataProvider.getInstance().requestMapAppInfoWithApiKey(mapView.getApiKey(), handler, mapView,
                            appInfoRequested);
                } else if (mapView.getAppName() != null) {
                    NMapDataProvider.getInstance().requestMapAppInfoWithAppName(mapView.getAppName(), handler, mapView,
                            appInfoRequested);
                }
                appInfoRequested = true;
            }
        }
    }

    public void onStop() {
        if (mapEngine != null && mapView != null) {
            mapEngine.b(mapView.getMapTileRenderer());
        }
    }

    /**
     * 메시지를 처리할 리스너 등록
     */
    public void setMapDataProviderListener(NMapActivity.OnDataProviderListener listener) {
        // Passing null makes findPlacemarkAtLocation throw again, and the handler then forwards
        // replies with a null listener.
        this.dataProviderListener = listener;
    }

    public void setMapTileDataProvider(NMapTileData.Provider tileProvider) {
        // Only an NMapDataProvider being replaced is shut down, through quit(null); a custom
        // provider being replaced is just dropped.
        if ((tileDataProvider != null) && (tileDataProvider instanceof NMapDataProvider)) {
            NMapDataProvider.getInstance().quit(null);
            tileDataProvider = null;
        }

        tileDataProvider = tileProvider;

        // Lets a custom provider be installed before onCreate, which then reuses this engine.
        if (mapEngine == null) {
            mapEngine = com.nhn.android.maps.mapcore.d.a();
        }

        mapEngine.a(tileProvider);
    }

    public void setupMapView(NMapView view) {
        mapView = view;

        // The shared provider starts when no provider was set or the one set is an
        // NMapDataProvider. A custom provider set through setMapTileDataProvider is kept, and this
        // block is skipped without touching dataProviderStarted.
        if ((tileDataProvider == null) || (tileDataProvider instanceof NMapDataProvider)) {
            NMapDataProvider.getInstance().start(context.getApplicationContext(), mapView);
            tileDataProvider = NMapDataProvider.getInstance().getTileDataProvider(); 
            mapEngine.a(tileDataProvider);
            dataProviderStarted = true;
            appInfoRequested = false;
        }
        
        mapView.setup(mapEngine);
        // The view's a() and, when the attach manager class cannot be loaded, its b() run only
        // after the shared provider has been started.
        if (dataProviderStarted) {
        	mapView.a();
            if (!hasAttachManager()) {
                // NMap Attach 관련
                mapView.b();
            }
        }
    }

}
