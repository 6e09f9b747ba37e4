// Stand-in for the Naver map SDK (not served): the view's controller; q() reloads the map's data.
package com.nhn.android.maps;

public class NMapController {
    public void q() {
    }
}
