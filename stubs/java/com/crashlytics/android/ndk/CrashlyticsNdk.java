/*
 * Stand-in for the Crashlytics kit that catches native crashes. It catches nothing here.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
