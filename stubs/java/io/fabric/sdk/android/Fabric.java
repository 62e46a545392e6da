/*
 * Stand-in for Fabric, the crash reporting service's SDK, which can't be reached from here. It
 * sends nothing: it logs the kits it is started with.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
    }
}
