/*
 * Stand-in for Crashlytics, the crash reporting service's kit, which can't be reached from here.
 * It sends nothing: log() writes what it is given to the device log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
