/*
 * Static singleton facade over the geofencing client for a host activity. initialize must run
 * first: it stores the activity, builds the intent that reopens it, and creates the client, the
 * helper and the map of notification texts. addGeofence registers a fence asynchronously and, on
 * success, saves its title and body under the request id; GeofenceBroadcastReceiver reads them
 * back with getGeofenceInfo and then calls removeGeofences. The remove methods unregister fences
 * and drop their map entries. The permission helpers and showAlertView use the stored activity, so
 * they also need initialize.
 */
package com.taldeza.geofencinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeofenceLibrary
{
    private static final String TAG               = "Geofence::Library";

    /**
     * volatile makes the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile GeofenceLibrary instance     = null;
    /**
     * Set once in the constructor; getElapsedTime measures from here.
     */
    private long startTime = 0;

    private static Class    mainClass = null;
    private static Activity mainActivity = null;
    /**
     * Opens the host activity class with its parent stack; built in initialize and handed out by
     * getPendingIntentUnity.
     */
    private static PendingIntent pendingIntentUnity = null;

    private static GeofencingClient geofencingClient = null;
    private static GeofenceHelper geofenceHelper = null;
    private static GeofenceCallback geofenceCallback = null;
    // {request_id  : {info_title, info_body} }
    private static Map<String, String[]> geofenceInfoMap;

    public interface GeofenceCallback
    {
        void onTransitionEnter(String requestID, double lat, double lng);
        void onTransitionExit(String requestID, double lat, double lng);
        void onTransitionDwell(String requestID, double lat, double lng);
        void onAddGeofenceSuccess(String requestID);
        void onAddGeofenceFailure(String requestID, String error);
    }

    public interface AlertViewCallback
    {
        void onButtonTapped(int buttonIndex);
    }

    // region Permission properties
    private final int FINE_LOCATION_ACCESS_REQUEST_CODE = 10001;
    /**
     * These codes go to requestPermissions, and the activity's onRequestPermissionsResult gets
     * them back to tell the two requests apart.
     */
    private final int BACKGROUND_LOCATION_ACCESS_REQUEST_CODE = 10002;
    // endregion

    private GeofenceLibrary()
    {
        Log.d(TAG, "GeofenceLibrary Constructor");
        Log.d(TAG, "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        startTime = System.currentTimeMillis();
    }

    public static GeofenceLibrary getInstance()
    {
        // The unlocked check skips the lock once the instance exists; the second check stops two
        // threads that both saw null from each making one.
        if (instance == null)
        {
            synchronized (GeofenceLibrary.class)
            {
                if (instance == null)
                {
                    instance = new GeofenceLibrary();
                }
            }
        }

        return instance;
    }

    public static Activity getMainActivity()
    {
        return mainActivity;
    }

    public static Class getMainClass()
    {
        return mainClass;
    }

    public static GeofenceCallback getGeofenceCallback()
    {
        return geofenceCallback;
    }

    public static PendingIntent getPendingIntentUnity()
    {
        return pendingIntentUnity;
    }

    public boolean initialize(Activity unityActivity, GeofenceCallback callback)
    {
        // Assigned before the null check, so a call with null also clears the activity stored by
        // an earlier call.
        mainActivity = unityActivity;

        if (mainActivity == null)
        {
            Log.d(TAG, "Unity Activity Instance is missing! Could not in initialize plugin");
            return false;
        }

        mainClass = unityActivity.getClass();

        // Redirect to Unity activity after push notification tap
        final Intent notificationIntent = new Intent(mainActivity, mainClass);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mainActivity);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);

        // Request code 0 plus FLAG_UPDATE_CURRENT reuses and updates one PendingIntent across
        // calls; FLAG_IMMUTABLE is added from API 23.
        pendingIntentUnity = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Stored before the null check, so a null callback replaces the old one and returns false
        // before the client is created on a first call.
        geofenceCallback = callback;

        if (geofenceCallback == null)
        {
            Log.d(TAG, "Geofence callback is null");
            return false;
        }

        // Created only once, so a later initialize with another activity keeps the client and
        // helper bound to the first.
        if (geofencingClient == null)
        {
            geofencingClient = LocationServices.getGeofencingClient(mainActivity);
        }

        if (geofenceHelper == null)
        {
            geofenceHelper = new GeofenceHelper(mainActivity);
        }

        // Kept across calls, so fences added before a second initialize keep their title and body.
        if (geofenceInfoMap == null)
        {
            geofenceInfoMap = new HashMap<String, String[]>();
        }

        Log.d(TAG, "Library initialized successfully");

        return true;
    }

    public static String[] getGeofenceInfo(String geofenceId)
    {
        // The map exists only after initialize; ids that were never added, or were removed, give
        // null.
        return geofenceInfoMap.get(geofenceId);
    }

    public void addGeofence(final String request_id, final double lat, final double lng, float radius, final String infoTitle, final String infoBody)
    {
        // Without initialize nothing can be registered, so the failure callback is told instead,
        // if one is set.
        if (geofencingClient == null || geofenceHelper == null)
        {
            Log.d(TAG, "Geofence was not initialized. Abort.");
            if (geofenceCallback != null)
            {
                geofenceCallback.onAddGeofenceFailure(request_id,"Library not initialized");
            }
            return;
        }

        Log.d(TAG, "addGeofence: " + request_id + " " + lat + " " + lng + " " + radius);

        // All three transitions are registered, but the receiver reacts only to entry.
        final Geofence geofence = geofenceHelper.getGeofence(request_id, lat, lng, radius, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT);
        // @note: GeofencingRequest.INITIAL_TRIGGER_ENTER triggers Transition event when adding Geofence within its coordinates, otherwise onEnter won't be triggered
        GeofencingRequest geofencingRequest = geofenceHelper.getGeofencingRequest(geofence);
        PendingIntent pendingIntent = geofenceHelper.getPendingIntent();

        // addGeofences is asynchronous: the method returns at once, and success or failure arrives
        // later through these listeners.
        geofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                Log.d(TAG, "onSuccess: Geofence added successfully " + geofence.getRequestId() + " : " + infoTitle + " : " + infoBody);

                geofenceCallback.onAddGeofenceSuccess(geofence.getRequestId());

                // A failed add stores nothing; adding the same id again replaces its title and
                // body.
                geofenceInfoMap.put(request_id, new String[]{infoTitle, infoBody});
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                String errorMessage = geofenceHelper.getErrorString(e);
                Log.d(TAG, "onFailure: " + errorMessage + " : " + geofence.getRequestId() + " : " + infoTitle + " : " + infoBody);

                geofenceCallback.onAddGeofenceFailure(geofence.getRequestId(), errorMessage);
            }
        });
    }

    public void removeGeofences(String[] idsToRemove)
    {
        if (geofencingClient == null)
        {
            Log.d(TAG, "Geofence was not initialized. Abort.");
            return;
        }

        // An empty array does nothing; Arrays.asList wraps the array without copying it.
        if (idsToRemove.length > 0)
        {
            List<String> list = Arrays.asList(idsToRemove);
            Log.d(TAG, "Remove geofences: " + list);
            // The result Task is not observed, so the map entries are removed whether or not
            // removal succeeds.
            geofencingClient.removeGeofences(list);

            for (String item : list)
            {
                geofenceInfoMap.remove(item);
            }
        }
    }

    public void removeGeofences(List<Geofence> listToRemove)
    {
        if (geofencingClient == null)
        {
            Log.d(TAG, "Geofence was not initialized. Abort.");
            return;
        }

        // Called by the receiver with the fences that just fired; an empty list does nothing.
        if (listToRemove.size() > 0)
        {
            List<String> idsToRemove = new ArrayList<>();
            for (Geofence item: listToRemove)
            {
                idsToRemove.add(item.getRequestId());
                geofenceInfoMap.remove(item.getRequestId());
            }

            Log.d(TAG, "Removing " + idsToRemove.toString());
            geofencingClient.removeGeofences(idsToRemove);
        }
    }

    public void removeAllGeofences()
    {
        if (geofencingClient == null)
        {
            Log.d(TAG, "Geofence was not initialized. Abort.");
            return;
        }

        Log.d(TAG, "Remove all geofences.");
        // Removing by the helper's shared PendingIntent clears every fence added through
        // addGeofence, whatever its id.
        geofencingClient.removeGeofences(geofenceHelper.getPendingIntent());
        geofenceInfoMap.clear();
    }

    public boolean requestBackgroundLocationPermission()
    {
        boolean result = true;

        // ACCESS_BACKGROUND_LOCATION exists from API 29 (Q); below that it counts as granted and
        // the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (ContextCompat.checkSelfPermission(mainActivity.getBaseContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Both branches send the same request; the rationale check only chooses the
                // branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_ACCESS_REQUEST_CODE);
                }
                else
                {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_ACCESS_REQUEST_CODE);
                }

                Log.d(TAG, "Permission was requested " + Build.VERSION.SDK_INT);

                // requestPermissions returns before the user answers, so this recheck still sees
                // the old state and returns false when permission was missing; the real answer
                // reaches the activity's onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(mainActivity.getBaseContext(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    result = false;
                }
            }
            else
            {
                Log.d(TAG, "We have permission for ACCESS_BACKGROUND_LOCATION");
                return true;
            }
        }
        else
        {
            Log.d(TAG, "We have permission for ACCESS_BACKGROUND_LOCATION because of SDK " + Build.VERSION.SDK_INT);
            result = true;
        }

        return result;
    }

    public boolean requestFineLocationPermission()
    {
        boolean result = true;

        // Returns true only if already granted; otherwise it requests and, as the request is
        // asynchronous, usually returns false at once.
        if (ContextCompat.checkSelfPermission(mainActivity.getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "We have permission for ACCESS_FINE_LOCATION");
            return true;
        }
        else
        {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Log.d(TAG, "We need to show user a dialog for displaying why the permission is needed and then ask for the permission ACCESS_FINE_LOCATION... ");
                ActivityCompat.requestPermissions(mainActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_ACCESS_REQUEST_CODE);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mainActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_ACCESS_REQUEST_CODE);
            }

            if (ContextCompat.checkSelfPermission(mainActivity.getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                result = false;
            }
        }

        return result;
    }

    public void showAlertView(final String[] strings, final AlertViewCallback callback)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Needs title, message and a neutral button label; with fewer strings it logs and
                // shows nothing.
                if (strings.length < 3)
                {
                    Log.d(TAG, "Error - expected at least 3 strings, got " + strings.length);
                    return;
                }

                // One listener serves all buttons, and buttonIndex is the AlertDialog button
                // constant: neutral -3, negative -2, positive -1, so tapping the strings[4] button
                // passes -1.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonIndex)
                    {
                        dialog.dismiss();
                        Log.d(TAG, "Tapped: " + buttonIndex);
                        callback.onButtonTapped(buttonIndex);
                    }
                };

                // The dialog is not cancelable, so it closes only through a button, and each close
                // reaches the callback.
                AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                        .setTitle(strings[0])
                        .setMessage(strings[1])
                        .setCancelable(false)
                        .create();

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, strings[2], listener);

                // strings[3] adds a negative button and strings[4] a positive one; strings past
                // index 4 are ignored.
                if (strings.length > 3)
                {
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, strings[3], listener);
                }
                if (strings.length > 4)
                {
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, strings[4], listener);
                }

                alertDialog.show();
            }
        });
    }

    public double getElapsedTime()
    {
        // Milliseconds since construction divided by 1000 gives seconds, for example 1500 ms gives
        // 1.5; the float step limits precision before widening to double.
        return ((float)(System.currentTimeMillis() - startTime) / 1000.0f);
    }

}
