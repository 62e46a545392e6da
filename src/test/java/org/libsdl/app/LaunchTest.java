/*
 * Checks startup: what the app reports to the engine on launch, how a start-episode launch intent
 * is routed, how long the splash image stays, and that turning the phone keeps the same activity.
 */
package org.libsdl.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchTellsTheEngineItsPathsIpAndRootedFlag() {
        assertArrayEquals(new String[]{"SetUserPaths", activity.getFilesDir().getAbsolutePath(), activity.getCacheDir().getAbsolutePath()}, call("SetUserPaths"));
        assertArrayEquals(new String[]{"ReportLocalIp", ""}, call("ReportLocalIp"));
        assertArrayEquals(new String[]{"SetRootedDevice", "0"}, call("SetRootedDevice"));
    }

    @Test
    public void startEpisodeLaunchIntentReachesToolboxLoader() {
        // The first activity's splash is removed here, because teardown only reaches the
        // relaunched activity.
        activity.removeSplashImage();
        activity = AppStart.launch(new Intent("com.slatescience.Matific.START_EPISODE").setClass(activity, SlateMathV2Activity.class).putExtra("command", "P1_SP_P2"));
        // The message id is passed as a raw number, since no enum is given for this manager.
        assertEquals("P1_SP_P2", received("ToolboxLoader", -99199));
    }

    @Test
    public void splashShowsUntilLoadingStarted() {
        assertEquals(1, splashImages());
        // A raw id 0 sent to SlateApplication with the data "LoadingStarted" also removes the
        // splash.
        SlateMathV2Activity.nativeHandleMessageFromApp("SlateApplication", 0, "LoadingStarted");
        idle();
        assertEquals(0, splashImages());
    }

    @Test
    public void turningThePhoneKeepsTheActivityAndItsSplash() {
        AppStart.controller.configurationChange(turned());
        // Getting the same instance back shows the activity handles the change itself instead of
        // being recreated.
        assertSame(activity, AppStart.controller.get());
        assertEquals(1, splashImages());
    }

    private int splashImages() {
        int n = 0;
        // Counts ImageViews among the layout's direct children, where the splash image is placed.
        for (int i = 0; i < activity.getLayout().getChildCount(); i++)
            if (activity.getLayout().getChildAt(i) instanceof ImageView) n++;
        return n;
    }
}
