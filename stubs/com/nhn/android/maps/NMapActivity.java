// Stand-in for the Naver map SDK (not served): only the data provider listener NMapContext takes.
package com.nhn.android.maps;

import android.app.Activity;

import com.nhn.android.maps.nmapmodel.NMapPlacemark;

public class NMapActivity extends Activity {
    public interface OnDataProviderListener {
        void onReverseGeocoderResponse(NMapPlacemark placemark);
    }
}
