// Stand-in for the Naver map SDK (not served): the view's tile renderer. Rendering is not rebuilt;
// a(true) asks for a redraw.
package com.nhn.android.maps;

public class NMapTileRenderer {
    public void a(boolean redraw) {
    }
}
