// Stand-in for the Naver map SDK (not served): the view's projection; b() tells whether it is set up.
package com.nhn.android.maps;

public class NMapProjection {
    boolean ready;

    public boolean b() {
        return ready;
    }
}
