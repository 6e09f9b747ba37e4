// Stand-in for the Naver map SDK (not served): what feeds the engine map tiles.
package com.nhn.android.maps.mapcore;

public class NMapTileData {
    public interface Provider {
    }
}
