// Stand-in for the Naver map SDK (not served): the bitmap format the engine draws in.
package com.nhn.android.maps.mapcore;

import android.graphics.Bitmap;

public class e {
    public static Bitmap.Config a = Bitmap.Config.ARGB_8888;
}
