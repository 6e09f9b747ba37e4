// Stand-in for the Naver map SDK (not served): the answer to a placemark request. The placemark
// service is not rebuilt, so it holds the asked coordinates and no address.
package com.nhn.android.maps.nmapmodel;

public class NMapPlacemark {
    public final double longitude;
    public final double latitude;

    public NMapPlacemark(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
