// Stand-in for the Naver map SDK's engine (not served). The renderer is not rebuilt: the engine
// takes its tile provider, renderers, level and bounds and draws nothing with them.
package com.nhn.android.maps.mapcore;

import android.graphics.Point;
import android.graphics.Rect;

import com.nhn.android.maps.NMapTileRenderer;

public class d {
    /** A new engine. */
    public static d a() {
        return new d();
    }

    /** Sets the tile provider. */
    public void a(NMapTileData.Provider provider) {
    }

    /** Attaches a renderer. */
    public void a(NMapTileRenderer renderer) {
    }

    /** Detaches a renderer. */
    public void b(NMapTileRenderer renderer) {
    }

    /** Sets the level and bounds; null keeps the whole map. */
    public void a(Point center, Rect bounds, int level) {
    }

    /** Clears the level and bounds. */
    public void c() {
    }

    /** Releases the engine. */
    public void d() {
    }
}
