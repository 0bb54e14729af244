package com.taldeza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.taldeza.geofencinglibrary.GeofenceLibrary;
import com.taldeza.mediarecorderlibrary.MediaRecorderLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The example: plays Unity's part for both plug-ins, calling them as a Unity game does (the Java
 * side through AndroidJavaObject, the recorder's native side through GetRenderEventFunc on the
 * render thread), and prints what happens. Robolectric is the Android device. Started by the
 * README's start command, it is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    // Puerta del Sol, and the Retiro park about 1.7 km east of it.
    public static final double HOME_LAT = 40.4168, HOME_LNG = -3.7038;
    public static final double PARK_LAT = 40.4153, PARK_LNG = -3.6845;
    static final int TEXTURE = 7;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity unity = Robolectric.setupActivity(Activity.class);
        runGeofencing(unity);
        runMediaRecorder(unity);
    }

    private static void runGeofencing(Activity unity) {
        GeofenceLibrary.GeofenceCallback callback = new GeofenceLibrary.GeofenceCallback() {
            public void onTransitionEnter(String id, double lat, double lng) { print("onTransitionEnter " + id + " @ " + lat + ", " + lng); }
            public void onTransitionExit(String id, double lat, double lng) { print("onTransitionExit " + id); }
            public void onTransitionDwell(String id, double lat, double lng) { print("onTransitionDwell " + id); }
            public void onAddGeofenceSuccess(String id) { print("onAddGeofenceSuccess " + id); }
            public void onAddGeofenceFailure(String id, String error) { print("onAddGeofenceFailure " + id + ": " + error); }
        };

        // The player grants location, and the device is at home.
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        setUpDevice(unity);
        moveDeviceTo(unity, HOME_LAT, HOME_LNG);

        GeofenceLibrary geofencing = GeofenceLibrary.getInstance();
        print("initialize: " + geofencing.initialize(unity, callback));
        print("requestFineLocationPermission: " + geofencing.requestFineLocationPermission());
        print("requestBackgroundLocationPermission: " + geofencing.requestBackgroundLocationPermission());
        geofencing.addGeofence("home", HOME_LAT, HOME_LNG, 200, "Home", "You are at home");
        geofencing.addGeofence("park", PARK_LAT, PARK_LNG, 300, "Retiro", "Welcome to the park");
        idle();
        print("the device moves to the park");
        moveDeviceTo(unity, PARK_LAT, PARK_LNG);

        NotificationManager notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            print("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + ", opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName());
        }

        geofencing.removeGeofences(new String[]{"home", "park"});
        print("removeGeofences: home, park");
        geofencing.removeAllGeofences();
        print("removeAllGeofences");

        geofencing.showAlertView(new String[]{"Geofences", "All fences removed", "OK", "Cancel", "More"}, new GeofenceLibrary.AlertViewCallback() {
            public void onButtonTapped(int buttonIndex) { print("onButtonTapped " + buttonIndex); }
        });
        idle();
        print("the player taps OK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        print("getElapsedTime: " + geofencing.getElapsedTime());
    }

    private static void runMediaRecorder(Activity unity) throws Exception {
        MediaRecorderLibrary recorder = MediaRecorderLibrary.getInstance();
        print("initialize: " + recorder.initialize(unity));
        recorder.setResolution(720, 1280, 4);
        recorder.setOutputDirectory("UnityRecordings");
        setUpMediaExtractor(unity);

        print("on Unity's render thread, with texture " + TEXTURE + ": events 0 init GL, 3 start, three 2 frames, 4 stop, 1 release GL");
        onRenderThread(TEXTURE, 0, 3, 2, 2, 2, 4, 1);

        File output = new File(recorder.getOutputFile());
        print("getOutputFile: " + output);
        // The mux runs off the render thread and waits a second for the audio track first.
        Thread.sleep(2000);
        for (File file : output.getParentFile().listFiles()) {
            print("DCIM/UnityRecordings holds " + file.getName() + ", " + file.length() + " bytes");
        }
        recorder.uninitialize();
        print("uninitialize");
    }

    /**
     * Unity's render thread, calling the plug-in's render-event callback once for each event.
     */
    public static void onRenderThread(final int texture, final int... events) throws InterruptedException {
        Thread renderThread = new Thread(new Runnable() {
            public void run() {
                for (int event : events) {
                    renderEvent(event, texture);
                }
            }
        }, "UnityRenderThread");
        renderThread.start();
        renderThread.join();
    }

    /**
     * What Unity's IssuePluginEventAndData does: calls the plug-in's render-event callback with the
     * event and the texture.
     */
    public static void renderEvent(int event, int texture) {
        Pointer callback = NativeLibrary.getInstance("nativerendering").getFunction("GetRenderEventFunc").invokePointer(new Object[0]);
        Function.getFunction(callback).invokeVoid(new Object[]{event, new Pointer(texture)});
    }

    /**
     * The device: its GPS is on and its notification sound plays.
     */
    public static void setUpDevice(Context context) {
        gps(context).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * The device's media extractor reads one track back from each of the recorder's temp files.
     */
    public static void setUpMediaExtractor(Context context) {
        File cache = context.getExternalCacheDir();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(cache, "video.mp4_tmp").getAbsolutePath()), MediaFormat.createVideoFormat("video/avc", 720, 1280), new byte[4096]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(cache, "audio.3gp_tmp").getAbsolutePath()), MediaFormat.createAudioFormat("audio/3gpp", 8000, 1), new byte[1024]);
    }

    public static ShadowLocationManager gps(Context context) {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The device's GPS reports this place.
     */
    public static void moveDeviceTo(Context context, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps(context).simulateLocation(location);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println("[UnityHostExample] " + line);
    }
}
