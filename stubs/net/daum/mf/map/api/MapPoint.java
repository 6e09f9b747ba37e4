// Stand-in for the Daum map SDK (not served): a point in WGS84 coordinates.
package net.daum.mf.map.api;

public class MapPoint {
    private final GeoCoordinate geoCoordinate;

    private MapPoint(double latitude, double longitude) {
        geoCoordinate = new GeoCoordinate(latitude, longitude);
    }

    /**
     * Only WGS84 points exist here; the Daum SDK also takes other coordinate systems.
     */
    public static MapPoint mapPointWithGeoCoord(double latitude, double longitude) {
        return new MapPoint(latitude, longitude);
    }

    public GeoCoordinate getMapPointGeoCoord() {
        return geoCoordinate;
    }

    public static class GeoCoordinate {
        public final double latitude;
        public final double longitude;

        GeoCoordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
