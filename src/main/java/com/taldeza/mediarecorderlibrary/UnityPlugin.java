/*
 * Keeps the host Activity and its class in static fields shared by every plugin instance.
 * initialize stores them and reports whether an activity was given, and uninitialize clears both.
 */
package com.taldeza.mediarecorderlibrary;

import android.app.Activity;
import android.util.Log;

public class UnityPlugin {

    public static final String TAG = "Unity::MediaRecorder";

    protected static Activity mainActivity;
    public static Activity getMainActivity() { return mainActivity; }

    protected static Class mainClass;
    public static Class getMainClass() { return mainClass; }

    public boolean initialize(Activity mainActivity)
    {
        // Stored before the null check, so a null argument also clears any earlier activity.
        UnityPlugin.mainActivity = mainActivity;

        if (mainActivity == null) {
            Log.d("UnityPlugin","Unity Activity Instance is missing! Could not initialize the plugin");
            return false;
        }

        mainClass = mainActivity.getClass();

        return true;
    }

    public void uninitialize(){
        mainActivity = null; mainClass = null;
    }
}
