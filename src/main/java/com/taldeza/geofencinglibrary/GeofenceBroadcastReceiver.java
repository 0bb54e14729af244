/*
 * Handles geofence broadcasts from Play services location. It turns the intent into a
 * GeofencingEvent and stops on an error event. For every other event it plays the default
 * notification sound, whatever the transition type. Only enter transitions go further: each
 * triggering fence gets a notification built from the title and body that GeofenceLibrary stored
 * for its request id, and the library's enter callback is called. The fences that fired are then
 * unregistered through the library.
 */
package com.taldeza.geofencinglibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "Geofence::BroadcastRecv";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError())
        {
            Log.d(TAG, "Error receiving geofence event [" + geofencingEvent.getErrorCode() + "] " + geofencingEvent.toString());
            // Error events return here, so they play no sound and send no notification.
            return;
        }

        NotificationHelper notificationHelper = new NotificationHelper(context);
        List<Geofence> geofenceList = geofencingEvent.getTriggeringGeofences();

        try
        {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            // This runs before the transition type is checked, so exit and dwell events also make
            // a sound; a failure is caught so the event is still handled.
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Location triggeringLocation = geofencingEvent.getTriggeringLocation();
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
        {
            try
            {
                for (Geofence geofence : geofenceList)
                {
                    // Holds {title, body}, which addGeofence stores only after a successful add;
                    // an unknown id gives null, and indexing it throws into the catch below,
                    // ending the loop before removeGeofences.
                    String[] geofenceInfo = GeofenceLibrary.getGeofenceInfo(geofence.getRequestId());

                    notificationHelper.sendHighPriorityNotification(geofenceInfo[0], geofenceInfo[1]);

                    Log.d(TAG, geofence.getRequestId() + " TRANSITION_ENTER @ " + triggeringLocation.toString());

                    if (GeofenceLibrary.getGeofenceCallback() != null)
                    {
                        GeofenceLibrary.getGeofenceCallback().onTransitionEnter(geofence.getRequestId(), triggeringLocation.getLatitude(), triggeringLocation.getLongitude());
                    }
                }
                // Unregistering after entry means each fence reports entry once; the library also
                // drops their stored title and body.
                GeofenceLibrary.getInstance().removeGeofences(geofenceList);
            }
            catch(Exception ex)
            {
                Log.e(TAG, "Exception: " + ex.getMessage());
            }
        }
    }
}
