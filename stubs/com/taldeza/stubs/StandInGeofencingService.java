/*
 * Keeps fences in insertion order by request id. addGeofences registers for GPS updates and
 * answers on the main looper. onLocationChanged compares each fence's stored inside flag with its
 * distance from the new fix to fire transitions.
 */
package com.taldeza.stubs;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play services app, which runs geofencing for the client library on a
 * phone and is not here. It keeps each fence with its PendingIntent, follows the device from
 * LocationManager's GPS provider, and sends ENTER, EXIT and error events through the PendingIntent
 * with the extras that GeofencingEvent.fromIntent reads.
 */
public class StandInGeofencingService implements GeofencingClient, LocationListener {
    private static final String TAG = "StandIn::Geofencing";

    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private static class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Map<String, Fence> fences = new LinkedHashMap<>();

    StandInGeofencingService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        // Registering the same listener again only renews its request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());

        Location here = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        List<Fence> entered = new ArrayList<>();
        for (Geofence geofence : request.getGeofences()) {
            Fence fence = new Fence(geofence, pendingIntent);
            fence.inside = here != null && contains(geofence, here);
            fences.put(geofence.getRequestId(), fence);
            if (fence.inside && (request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                entered.add(fence);
            }
        }
        // The service answers the add before it tells of the fences that the device is already in.
        TaskCompletionSource<Void> answer = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            answer.setResult(null);
            sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, entered, here);
        });
        return answer.getTask();
    }

    @Override
    public Task<Void> removeGeofences(List<String> requestIds) {
        fences.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        fences.values().removeIf(fence -> fence.pendingIntent.equals(pendingIntent));
        return Tasks.forResult(null);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        // Gives null here, while a client from the Play services library returns its ApiKey.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Fence> entered = new ArrayList<>();
        List<Fence> exited = new ArrayList<>();
        // Fences never expire here, whereas Play services drops a fence once its expiration
        // duration has passed.
        for (Fence fence : fences.values()) {
            boolean inside = contains(fence.geofence, location);
            if (inside != fence.inside) {
                fence.inside = inside;
                (inside ? entered : exited).add(fence);
            }
        }
        sendTransition(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
        // Only ENTER and EXIT are sent; Play services also sends DWELL events, after their
        // loitering delay, for fences that ask for them.
        sendTransition(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
    }

    /**
     * Without a location the service can't watch the fences: it tells each PendingIntent and
     * drops them all.
     */
    @Override
    public void onProviderDisabled(String provider) {
        List<PendingIntent> told = new ArrayList<>();
        for (Fence fence : fences.values()) {
            if (!told.contains(fence.pendingIntent)) {
                told.add(fence.pendingIntent);
                send(fence.pendingIntent, new Intent().putExtra(EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
            }
        }
        fences.clear();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    private static boolean contains(Geofence geofence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= geofence.getRadius();
    }

    /**
     * One event for each PendingIntent, listing its fences that watch this transition.
     */
    private void sendTransition(int transition, List<Fence> triggered, Location location) {
        Map<PendingIntent, ArrayList<byte[]>> byIntent = new LinkedHashMap<>();
        for (Fence fence : triggered) {
            if ((fence.geofence.getTransitionTypes() & transition) != 0) {
                Parcel parcel = Parcel.obtain();
                ((Parcelable) fence.geofence).writeToParcel(parcel, 0);
                byIntent.computeIfAbsent(fence.pendingIntent, key -> new ArrayList<>()).add(parcel.marshall());
                parcel.recycle();
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<byte[]>> entry : byIntent.entrySet()) {
            send(entry.getKey(), new Intent()
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putExtra(EXTRA_GEOFENCE_LIST, entry.getValue())
                    .putExtra(EXTRA_TRIGGERING_LOCATION, location));
        }
    }

    private void send(PendingIntent pendingIntent, Intent extras) {
        try {
            pendingIntent.send(context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent canceled: " + e.getMessage());
        }
    }
}
