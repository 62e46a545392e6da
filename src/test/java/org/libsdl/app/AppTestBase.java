/*
 * Base for tests that need a running app: each test gets a freshly launched activity and removes
 * its splash image afterwards. send delivers a message by enum ordinal, as the engine does, then
 * drains the main looper. received and call read the recorded calls the app made toward the
 * engine.
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app before each test; messages go in as the engine sends them and are read back from the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected SlateMathV2Activity activity;

    @Before
    public void launchApp() {
        // A fresh launch per test; AppStart.launch also clears the shared call log.
        activity = AppStart.launch(null);
    }

    /** The splash image is static and would stay on this activity's layout into the next test. */
    @After
    public void removeSplash() {
        activity.removeSplashImage();
    }

    protected static void send(String manager, Enum<?> message, String data) {
        SlateMathV2Activity.nativeHandleMessageFromApp(manager, message.ordinal(), data);
        // Idling makes posted handlers run before the test asserts anything.
        idle();
    }

    /** The app's configuration with the phone turned to landscape. */
    protected Configuration turned() {
        Configuration now = activity.getResources().getConfiguration();
        // A copy, so the activity's own configuration is left unchanged; width and height swap as
        // they do on a real turn.
        Configuration turned = new Configuration(now);
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = now.screenHeightDp;
        turned.screenHeightDp = now.screenWidthDp;
        return turned;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the last message the engine received from manager with this id, or null. */
    protected static String received(String manager, Enum<?> message) {
        return received(manager, message.ordinal());
    }

    /**
     * Scans to the end so the last match wins; for example, after two reachability changes the
     * newer data is returned.
     */
    protected static String received(String manager, int message) {
        String data = null;
        for (String[] call : ShadowSlateMathV2Activity.calls)
            if (call[0].equals("nativeSendMessageToApp") && call[1].equals(manager) && call[2].equals(String.valueOf(message)))
                data = call[3];
        return data;
    }

    /**
     * Unlike received, returns the first recorded call with this name, with all its arguments.
     */
    protected static String[] call(String name) {
        for (String[] call : ShadowSlateMathV2Activity.calls)
            if (call[0].equals(name))
                return call;
        return null;
    }
}
