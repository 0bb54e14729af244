package com.taldeza.stubs;

import android.app.Activity;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services under Robolectric: LocationServices hands out the
 * StandInGeofencingService's client instead of one that binds to the Play services app.
 * robolectric.properties sets it for every run.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    private static StandInGeofencingService service;

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) {
        if (service == null) {
            service = new StandInGeofencingService(activity.getApplicationContext());
        }
        return service;
    }

    /**
     * Drops the app's client and its fences. Robolectric builds a new app for each test, so each
     * test calls this first.
     */
    public static void reset() {
        service = null;
    }
}
