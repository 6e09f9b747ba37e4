/*
 * Drives NMapContext with a plain Robolectric activity as host, a map view whose controller counts
 * calls to q in reloads, and connectivity broadcasts sent through the host. The single test runs
 * one lifecycle in order and checks the count after each step. It then tries a placemark lookup
 * without and with a listener.
 */
package com.nhn.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import co.torveza.nineloop.AppTest;

import com.nhn.android.maps.nmapmodel.NMapPlacemark;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A host activity binding a map view to its lifecycle through NMapContext. */
public class NMapContextTest extends AppTest {
    private int reloads;

    private void connectivity(Activity host, int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // The broadcast is delivered on the main looper, so the looper is idled before reloads is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostLifecycleDrivesTheMap() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NMapContext mapContext = new NMapContext(host);
        mapContext.onCreate();
        // a host may pause before it sets up the view
        mapContext.onResume();
        mapContext.onPause();
        NMapController controller = new NMapController() {
            @Override
            public void q() {
                reloads++;
            }
        };
        mapContext.setupMapView(new NMapView(host) {
            @Override
            public NMapController getMapController() {
                return controller;
            }
        });
        mapContext.onStart();
        mapContext.onResume();
        // Only the resume after setupMapView counts; the earlier resume had no view set.
        assertEquals(1, reloads);
        connectivity(host, ConnectivityManager.TYPE_WIFI, true);
        assertEquals(2, reloads);
        connectivity(host, ConnectivityManager.TYPE_WIFI, true);
        assertEquals(2, reloads);

        try {
            mapContext.findPlacemarkAtLocation(127.0276, 37.4979);
            fail("a placemark request needs a listener");
        } catch (IllegalStateException expected) {
        }
        NMapPlacemark[] answer = new NMapPlacemark[1];
        mapContext.setMapDataProviderListener(placemark -> answer[0] = placemark);
        mapContext.findPlacemarkAtLocation(127.0276, 37.4979);
        // The listener is checked only after idling the main looper, where the answer may be
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(answer[0]);
        // Longitude 127.0276 is the first argument and latitude 37.4979 the second, and the
        // placemark must carry that latitude exactly.
        assertEquals(37.4979, answer[0].latitude, 0);

        mapContext.onPause();
        // After onPause a connected broadcast no longer reaches the controller, so the count stays
        // at 2.
        connectivity(host, ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(2, reloads);
        mapContext.onStop();
        mapContext.onDestroy();
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullContextIsRefused() {
        new NMapContext(null);
    }
}
