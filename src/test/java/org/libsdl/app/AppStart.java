/*
 * Boots the app under Robolectric and replays a scripted message file into it. launch resets the
 * shared call log, installs the Play services package, binds billing to the store object, and
 * builds the main activity from the splash screen's intent. The static store and controller stay
 * set so other tests can drive them. run feeds each parsed line to the app's message entry point
 * and drains the main looper after each one, so handlers run before the next line.
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.StoreBillingStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as a phone would, then plays the engine's part from the file
 * named by -Dmessages: one message a line, "manager MESSAGE_NAME data", the name taken from the
 * manager's enum (or a number), the data the rest of the line. Lines starting with # are skipped.
 * What the engine stand-in receives is printed as "engine <- ...".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The store's billing service the app binds to, selling nothing until something is added. */
    static StoreBillingStandIn store;
    /**
     * The controller built by the latest launch, which tests use for pause, resume and
     * configuration changes.
     */
    static ActivityController<SlateMathV2Activity> controller;

    /**
     * Launches the splash screen on a phone with Google Play services, binds the billing stand-in
     * and follows it to the main activity.
     */
    static SlateMathV2Activity launch(Intent launchIntent) {
        // Cleared first, so assertions only see calls made after this launch.
        ShadowSlateMathV2Activity.calls.clear();
        Application app = RuntimeEnvironment.getApplication();
        installPlayServices();
        store = new StoreBillingStandIn(app);
        // Maps the billing bind intent to store, so the app's bindService connects to that object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreBillingStandIn.class.getName()), store);
        // A null intent means a normal start, and the intent the splash screen starts is used
        // instead.
        if (launchIntent == null) {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            launchIntent = shadowOf(splash).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(SlateMathV2Activity.class, launchIntent).setup();
        // Runs the work posted during setup, so the activity is fully started on return.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /**
     * A numeric name such as "-5" is used as the id directly; otherwise "NetworkManager" with
     * "REQUEST_LOCAL_IP" loads solrolix.NetworkManagerEnums and returns that constant's ordinal,
     * 4. An unknown name throws and ends the run.
     */
    static int messageId(String manager, String name) throws Exception {
        if (name.matches("-?\\d+"))
            return Integer.parseInt(name);
        Class<?> names = Class.forName("solrolix." + manager + "Enums");
        return ((Enum<?>) names.getMethod("valueOf", String.class).invoke(null, name)).ordinal();
    }

    @Test
    public void run() throws Exception {
        launch(null);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            // The line is split into at most three parts, so the data keeps its own spaces; a
            // blank line gives one empty part and is skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#"))
                continue;
            String data = parts.length > 2 ? parts[2] : "";
            System.out.println("app <- " + String.join(" | ", parts));
            // The looper is idled after each message, so replies are printed before the next line
            // is sent.
            SlateMathV2Activity.nativeHandleMessageFromApp(parts[0], messageId(parts[0], parts[1]), data);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
