/*
 * The constructor reads the last cached fix once and keeps it. The getters only return that stored
 * Location and never ask for a new fix.
 */
package co.torveza.nineloop.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, GPS first, then the network. Without a fix or without the
 * location permission the position is 0, 0.
 */
public class GetLocation {
    private final Location location;

    public GetLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            // Only cached fixes are read and no update is requested, so the result may be old or
            // may not exist.
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            last = null;
        }
        // A Location built from just a provider name has latitude and longitude 0, so callers
        // always get an object and never null.
        location = (last != null) ? last : new Location("none");
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
