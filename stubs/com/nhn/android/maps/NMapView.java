// Stand-in for the Naver map SDK's NMapView (not served). Nothing is drawn: the view holds the
// controller, tile renderer and projection it was set up with.
package com.nhn.android.maps;

import android.content.Context;
import android.view.View;

import com.nhn.android.maps.mapcore.d;

public class NMapView extends View {
    private final NMapController mapController = new NMapController();
    private final NMapTileRenderer mapTileRenderer = new NMapTileRenderer();
    private final NMapProjection mapProjection = new NMapProjection();

    public NMapView(Context context) {
        super(context);
    }

    public void setup(d mapEngine) {
        mapProjection.ready = true;
    }

    public NMapController getMapController() {
        return mapController;
    }

    public NMapTileRenderer getMapTileRenderer() {
        return mapTileRenderer;
    }

    public NMapProjection getMapProjection() {
        return mapProjection;
    }

    /** The key registered for the map service; none in this stand-in. */
    public String getApiKey() {
        return null;
    }

    public String getAppName() {
        return getContext().getPackageName();
    }

    /** Shows the built-in overlays once the data provider runs. */
    public void a() {
    }

    /** Shows the attach-less controls. */
    public void b() {
    }

    /** Starts drawing with the data provider. */
    public void c() {
    }

    /** Resumes. */
    public void d() {
    }

    /** Pauses. */
    public void e() {
    }
}
