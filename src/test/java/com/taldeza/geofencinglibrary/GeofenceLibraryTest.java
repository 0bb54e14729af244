package com.taldeza.geofencinglibrary;

import static com.taldeza.UnityHostExample.HOME_LAT;
import static com.taldeza.UnityHostExample.HOME_LNG;
import static com.taldeza.UnityHostExample.PARK_LAT;
import static com.taldeza.UnityHostExample.PARK_LNG;
import static com.taldeza.UnityHostExample.gps;
import static com.taldeza.UnityHostExample.idle;
import static com.taldeza.UnityHostExample.moveDeviceTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.taldeza.UnityHostExample;
import com.taldeza.stubs.ShadowLocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceLibraryTest {

    private final List<String> calls = new ArrayList<>();
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private final GeofenceLibrary library = GeofenceLibrary.getInstance();
    private Activity unity;

    private final GeofenceLibrary.GeofenceCallback callback = new GeofenceLibrary.GeofenceCallback() {
        public void onTransitionEnter(String id, double lat, double lng) { calls.add("enter " + id + " " + lat + " " + lng); }
        public void onTransitionExit(String id, double lat, double lng) { calls.add("exit " + id); }
        public void onTransitionDwell(String id, double lat, double lng) { calls.add("dwell " + id); }
        public void onAddGeofenceSuccess(String id) { calls.add("added " + id); }
        public void onAddGeofenceFailure(String id, String error) { calls.add("failed " + id + ": " + error); }
    };

    /**
     * The library keeps its client, helper and fence texts from the first initialize, on an app that
     * an earlier test had: each test starts from a library that has none, as a new game does.
     */
    @Before
    public void setUp() throws Exception {
        ShadowLocationServices.reset();
        setStatic("geofencingClient", null);
        setStatic("geofenceHelper", null);
        setStatic("geofenceInfoMap", null);
        setStatic("geofenceCallback", callback);
        unity = Robolectric.setupActivity(Activity.class);
        UnityHostExample.setUpDevice(unity);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        moveDeviceTo(unity, HOME_LAT, HOME_LNG);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = GeofenceLibrary.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void grantLocation() {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void initializeAndAddPark() {
        grantLocation();
        assertTrue(library.initialize(unity, callback));
        library.addGeofence("park", PARK_LAT, PARK_LNG, 300, "Retiro", "Welcome to the park");
        idle();
    }

    @Test
    public void initializeBuildsTheIntentBackToUnity() {
        assertTrue(library.initialize(unity, callback));
        assertEquals(Activity.class.getName(), shadowOf(GeofenceLibrary.getPendingIntentUnity()).getSavedIntent().getComponent().getClassName());
        assertTrue(GeofenceLibrary.getPendingIntentUnity().isImmutable());

        assertFalse(library.initialize(unity, null));
        assertFalse(library.initialize(null, callback));
    }

    @Test
    public void addGeofenceRegistersTheFenceAndKeepsItsText() {
        initializeAndAddPark();

        assertEquals(Arrays.asList("added park"), calls);
        assertArrayEquals(new String[]{"Retiro", "Welcome to the park"}, GeofenceLibrary.getGeofenceInfo("park"));
        // The service fills in the event, so the intent is mutable, as API 31 and later must be told.
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(new GeofenceHelper(unity).getPendingIntent()).getFlags() & PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void addGeofenceReportsEachFailure() {
        library.addGeofence("early", PARK_LAT, PARK_LNG, 300, "t", "b");
        assertTrue(library.initialize(unity, callback));
        library.addGeofence("denied", PARK_LAT, PARK_LNG, 300, "t", "b");
        idle();
        grantLocation();
        gps(unity).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        library.addGeofence("off", PARK_LAT, PARK_LNG, 300, "t", "b");
        idle();

        assertEquals(Arrays.asList(
                "failed early: Library not initialized",
                "failed denied: " + GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION + ": ",
                "failed off: GEOFENCE_NOT_AVAILABLE"), calls);
        assertNull(GeofenceLibrary.getGeofenceInfo("off"));
    }

    @Test
    public void enteringAFenceNotifiesSoundsCallsBackAndRemovesIt() {
        initializeAndAddPark();
        calls.clear();

        moveDeviceTo(unity, PARK_LAT, PARK_LNG);

        assertEquals(Arrays.asList("enter park " + PARK_LAT + " " + PARK_LNG), calls);
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Retiro", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome to the park", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GeofenceLibrary.getPendingIntentUnity(), notification.contentIntent);
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        assertNull(GeofenceLibrary.getGeofenceInfo("park"));

        // The fence is gone: coming back sends nothing.
        moveDeviceTo(unity, HOME_LAT, HOME_LNG);
        moveDeviceTo(unity, PARK_LAT, PARK_LNG);
        assertEquals(1, calls.size());
    }

    @Test
    public void fencesEnteredTogetherEachShowANotification() {
        grantLocation();
        library.initialize(unity, callback);
        library.addGeofence("home", HOME_LAT, HOME_LNG, 200, "Home", "At home");
        library.addGeofence("sol", HOME_LAT, HOME_LNG, 500, "Sol", "At the square");
        idle();

        assertEquals(Arrays.asList("added home", "enter home " + HOME_LAT + " " + HOME_LNG,
                "added sol", "enter sol " + HOME_LAT + " " + HOME_LNG), calls);
        assertEquals(2, notifications().size());
    }

    @Test
    public void exitOnlySoundsAndAnErrorEventIsDropped() {
        grantLocation();
        library.initialize(unity, callback);
        GeofenceHelper helper = new GeofenceHelper(unity);
        Geofence exitOnly = helper.getGeofence("park", PARK_LAT, PARK_LNG, 300, Geofence.GEOFENCE_TRANSITION_EXIT);
        LocationServices.getGeofencingClient(unity).addGeofences(helper.getGeofencingRequest(exitOnly), helper.getPendingIntent());
        idle();
        moveDeviceTo(unity, PARK_LAT, PARK_LNG);
        moveDeviceTo(unity, HOME_LAT, HOME_LNG);

        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());

        gps(unity).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();

        assertEquals(1, sounds.size());
        assertTrue(calls.isEmpty());
        assertTrue(notifications().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Geofence::BroadcastRecv").get(0).msg.startsWith(
                "Error receiving geofence event [" + GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE + "]"));
    }

    @Test
    public void removeGeofencesByIdDropsOnlyThose() {
        initializeAndAddPark();
        library.addGeofence("home", HOME_LAT, HOME_LNG, 200, "Home", "At home");
        idle();
        calls.clear();

        library.removeGeofences(new String[]{"park"});
        moveDeviceTo(unity, PARK_LAT, PARK_LNG);

        assertTrue(calls.isEmpty());
        assertNull(GeofenceLibrary.getGeofenceInfo("park"));
    }

    @Test
    public void removeAllGeofencesDropsEveryFence() {
        initializeAndAddPark();
        calls.clear();

        library.removeAllGeofences();
        moveDeviceTo(unity, PARK_LAT, PARK_LNG);

        assertTrue(calls.isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void requestFineLocationPermissionAsksWhenNotHeld() {
        library.initialize(unity, callback);

        assertFalse(library.requestFineLocationPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(unity).getLastRequestedPermission().requestedPermissions[0]);

        grantLocation();
        assertTrue(library.requestFineLocationPermission());
    }

    @Test
    public void requestBackgroundLocationPermissionAsksWhenNotHeld() {
        library.initialize(unity, callback);

        assertFalse(library.requestBackgroundLocationPermission());
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(unity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(library.requestBackgroundLocationPermission());
    }

    @Test
    public void showAlertViewReportsTheTappedButton() {
        library.initialize(unity, callback);
        List<Integer> taps = new ArrayList<>();

        library.showAlertView(new String[]{"Title", "Message", "OK", "No", "Yes"}, taps::add);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList(AlertDialog.BUTTON_POSITIVE), taps);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showAlertViewWithFewerThanThreeStringsShowsNothing() {
        library.initialize(unity, callback);

        library.showAlertView(new String[]{"Title", "Message"}, taps -> { throw new AssertionError(); });
        idle();

        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void getElapsedTimeCountsSeconds() throws InterruptedException {
        double before = library.getElapsedTime();
        Thread.sleep(200);
        double elapsed = library.getElapsedTime() - before;

        assertTrue(elapsed > 0.15 && elapsed < 2);
    }

    @Test
    public void getErrorStringNamesThreeStatusCodesAndElseGivesTheMessage() {
        GeofenceHelper helper = new GeofenceHelper(unity);

        assertEquals("GEOFENCE_NOT_AVAILABLE", helper.getErrorString(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE))));
        assertEquals("GEOFENCE_TOO_MANY_GEOFENCES", helper.getErrorString(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES))));
        assertEquals("GEOFENCE_TOO_MANY_PENDING_INTENTS", helper.getErrorString(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS))));
        assertEquals("13: failed", helper.getErrorString(new ApiException(new Status(13, "failed"))));
        assertEquals("boom", helper.getErrorString(new IllegalStateException("boom")));
    }
}
