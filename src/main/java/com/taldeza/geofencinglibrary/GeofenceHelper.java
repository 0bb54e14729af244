/*
 * Builds the Play services objects that GeofenceLibrary passes to its GeofencingClient: a circular
 * fence, a request for it, and the broadcast PendingIntent that routes events to
 * GeofenceBroadcastReceiver. Extending ContextWrapper lets it act as the Context for that intent.
 * The PendingIntent is created once and reused, so every fence shares it. getErrorString turns an
 * add failure into the text given to the failure callback.
 */
package com.taldeza.geofencinglibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;

public class GeofenceHelper extends ContextWrapper
{
    /**
     * Created lazily by getPendingIntent; removeAllGeofences removes by this same object, which
     * clears every fence added through it.
     */
    PendingIntent pendingIntent;
    /**
     * A fixed request code, with the same intent, makes getBroadcast keep matching one
     * PendingIntent and FLAG_UPDATE_CURRENT update it rather than add another.
     */
    private final int PENDING_INTENT_REQUEST_CODE = 2607;

    private static final String TAG = "Geofence::Helper       ";

    public GeofenceHelper(Context base)
    {
        super(base);
    }

    public GeofencingRequest getGeofencingRequest(Geofence geofence)
    {
        // With INITIAL_TRIGGER_ENTER, a fence added while the device is already inside reports
        // entry at once.
        return new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();
    }

    public Geofence getGeofence(String requestID, double lat, double lng, float radius, int transitionTypes)
    {
        // The loitering delay of 5000 ms is how long the device must stay inside before dwell
        // fires; NEVER_EXPIRE keeps the fence until it is removed.
        return new Geofence.Builder()
                .setCircularRegion(lat, lng, radius)
                .setRequestId(requestID)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(5000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public PendingIntent getPendingIntent()
    {
        Log.d(TAG, "getPendingIntent " + PENDING_INTENT_REQUEST_CODE);

        if (pendingIntent != null)
        {
            Log.d(TAG, "getPendingIntent: return existent pending intent");
            return pendingIntent;
        }
        else
        {
            Log.d(TAG, "getPendingIntent: creating new intent");
            Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
            // Mutable, because the geofencing service fills in the event; from API 31 it must say so.
            pendingIntent = PendingIntent.getBroadcast(this, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            return pendingIntent;
        }
    }

    public String getErrorString(Exception e)
    {
        if (e instanceof ApiException)
        {
            ApiException apiException = (ApiException) e;
            // Only these three codes get a name; any other ApiException code falls through to the
            // exception message.
            switch (apiException.getStatusCode())
            {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return "GEOFENCE_NOT_AVAILABLE";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return "GEOFENCE_TOO_MANY_GEOFENCES";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            }

        }

        Log.d(TAG,"getErrorString = " + e.getMessage());
        // Any other exception returns its localized message, which may be null.
        return e.getLocalizedMessage();
    }

}
