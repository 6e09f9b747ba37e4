// Stand-in for the Naver map SDK's engine (not served). The renderer is not rebuilt: the engine
// keeps its tile provider, its attached renderers and its level and bounds.
package com.nhn.android.maps.mapcore;

import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.maps.NMapTileRenderer;

import java.util.ArrayList;
import java.util.List;

public class d {
    private NMapTileData.Provider tileProvider;
    private final List<NMapTileRenderer> renderers = new ArrayList<>();
    private Point center;
    private Rect bounds;
    private int level;
    private boolean released;

    /** A new engine. */
    public static d a() {
        return new d();
    }

    public void a(NMapTileData.Provider provider) {
        tileProvider = provider;
    }

    /** Attaches a renderer. */
    public void a(NMapTileRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
    }

    /** Detaches a renderer. */
    public void b(NMapTileRenderer renderer) {
        renderers.remove(renderer);
    }

    /** Sets the level and bounds; null keeps the whole map. */
    public void a(Point center, Rect bounds, int level) {
        this.center = center;
        this.bounds = bounds;
        this.level = level;
    }

    /** Clears the level and bounds. */
    public void c() {
        center = null;
        bounds = null;
        level = 0;
    }

    /** Releases the engine. */
    public void d() {
        renderers.clear();
        tileProvider = null;
        released = true;
    }
}
