/*
 * Exercises the app's native-facing helpers and message managers through the same entry point the
 * engine uses. Most tests send a request by enum ordinal and read the newest reply with a given id
 * from the recorded calls. Others first set Android state through Robolectric shadows
 * (connectivity, Wi-Fi DHCP, StatFs, permissions) or send broadcasts. The prompt test runs the
 * blocking call on a second thread and checks that thread's stack until it is waiting, so the
 * dialog is answered only after the wait has begun.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import solrolix.EpisodeManagerEnums;
import solrolix.FileManagerEnums;
import solrolix.NativeInfoManagerEnums;
import solrolix.NetworkManagerEnums;
import solrolix.ToolboxRunnerManagerEnums;

public class ManagersTest extends AppTestBase {
    /**
     * The system UI flags the app must restore: sticky immersive full screen with the navigation
     * bar hidden.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void enginePreferences() {
        // Preferences are stored as raw strings; a missing key reads as an empty string, not null.
        assertTrue(SlateMathV2Activity.nativeSetPref("level", "{\"n\":3}"));
        assertEquals("{\"n\":3}", SlateMathV2Activity.nativeGetPref("level"));
        assertEquals("", SlateMathV2Activity.nativeGetPref("missing"));
        // The expected "3" matches 768 available blocks at the shadow's 4096 bytes each, which is
        // 3 × 1048576 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 900, 768);
        assertEquals("3", SlateMathV2Activity.nativeGetPref("GET_AVAILABLE_DISK_SPACE_IN_MB"));
    }

    @Test
    public void promptReturnsTypedTextOnOkAndEmptyOnCancelOrBack() throws Exception {
        // Text is typed in every case, yet the negative button and a cancel both return an empty
        // string.
        assertEquals("Ada", prompt(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", prompt(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("", prompt(0));
    }

    /** Clicks the button, or with 0 cancels the dialog as back does. */
    private String prompt(int button) throws Exception {
        // A one-element array lets the lambda hand its result back to the test thread.
        final String[] answer = new String[1];
        // The prompt blocks until it is answered, so it runs on its own thread while the test
        // thread clicks the dialog.
        Thread engine = new Thread(() -> answer[0] = SlateMathV2Activity.nativeShowPromptMessage("Name", "Who are you?"));
        engine.start();
        // Polls every 5 ms, for at most about 5 s, until the thread is parked in the wait.
        for (int i = 0; i < 1000 && !waitsForAnswer(engine); i++)
            Thread.sleep(5);
        // Drains the main looper so the dialog exists before it is fetched.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Who are you?", shadowOf(dialog).getMessage());
        ((EditText) shadowOf(dialog).getView()).setText("Ada");
        // Button constants are negative, so 0 can never match one and is used to mean cancel.
        if (button == 0)
            dialog.cancel();
        else
            dialog.getButton(button).performClick();
        idle();
        // The join is bounded, so a thread that never returns leaves the answer null and the test
        // fails instead of hanging.
        engine.join(5000);
        return answer[0];
    }

    /** True once the thread waits inside nativeShowPromptMessage, so that a click's notify reaches it. */
    private static boolean waitsForAnswer(Thread thread) {
        // Frames run from innermost outward, so a wait frame just above a nativeShowPromptMessage
        // frame means the prompt itself is waiting.
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i + 1 < stack.length; i++)
            if (stack[i].getMethodName().equals("wait") && stack[i + 1].getMethodName().contains("nativeShowPromptMessage"))
                return true;
        return false;
    }

    @Test
    public void copiesBundledAssets() throws Exception {
        File out = new File(activity.getFilesDir(), "copy");
        assertTrue(out.mkdirs());
        // Copies the asset folder recursively; the listing checks below show that nothing extra is
        // created.
        SlateMathV2Activity.copyAndroidBundledDirectory("bundle", out.getPath());
        assertEquals("hello asset\n", new String(Files.readAllBytes(new File(out, "one.txt").toPath())));
        assertEquals("nested\n", new String(Files.readAllBytes(new File(out, "sub/two.txt").toPath())));
        assertEquals(Set.of("one.txt", "sub"), Set.of(out.list()));
        assertArrayEquals(new String[]{"two.txt"}, new File(out, "sub").list());
        // A single asset given as the source is copied to the exact file path given.
        SlateMathV2Activity.copyAndroidBundledDirectory("bundle/one.txt", out + "/single.txt");
        assertEquals("hello asset\n", new String(Files.readAllBytes(new File(out, "single.txt").toPath())));
    }

    @Test
    public void nativeLoopPauseAndResumeReachSdl() {
        SlateMathV2Activity.forceNativeLoopPause();
        SlateMathV2Activity.forceNativeLoopResume();
        // Only the last two SDL log lines are checked, so earlier SDL logging from launch does not
        // matter.
        int n = ShadowLog.getLogsForTag("SDL").size();
        assertEquals("nativePause", ShadowLog.getLogsForTag("SDL").get(n - 2).msg);
        assertEquals("nativeResume", ShadowLog.getLogsForTag("SDL").get(n - 1).msg);
    }

    @Test
    public void routesByManagerNameAndIgnoresUnknownNames() {
        send("NativeInfoManager", NativeInfoManagerEnums.REQUEST_APP_ID, "");
        assertEquals("org.libsdl.app", received("NativeInfoManager", NativeInfoManagerEnums.RETURN_APP_ID));
        // A message to an unknown manager name must record no call toward the engine at all.
        int calls = ShadowSlateMathV2Activity.calls.size();
        send("NoSuchManager", NativeInfoManagerEnums.REQUEST_APP_ID, "");
        assertEquals(calls, ShadowSlateMathV2Activity.calls.size());
    }

    @Test
    public void systemBarsAreHiddenAgain() {
        View decor = activity.getWindow().getDecorView();
        // Each block clears the flags and then takes one path: a pause and resume, regained window
        // focus, or a system UI visibility callback. Each path must restore IMMERSIVE.
        decor.setSystemUiVisibility(0);
        AppStart.controller.pause().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void loadingStartedRemovesSplash() {
        // The splash is expected at index 1 of the layout; removing it detaches it, so its parent
        // becomes null.
        ImageView splash = (ImageView) activity.getLayout().getChildAt(1);
        send("EpisodeManager", EpisodeManagerEnums.LOADING_STARTED, "");
        assertNull(splash.getParent());
    }

    @Test
    public void toolboxStartEpisodeWhileResumedOnly() {
        // Without a command extra, no start message is sent.
        activity.sendBroadcast(new Intent("com.slatescience.Matific.START_EPISODE"));
        idle();
        assertNull(received("ToolboxRunnerManager", ToolboxRunnerManagerEnums.CMD_START_EPISODE));

        Intent start = new Intent("com.slatescience.Matific.START_EPISODE").putExtra("command", "P1_SP_P2");
        activity.sendBroadcast(start);
        idle();
        // The command "P1_SP_P2" arrives as "DummyAppName.apk P1 P2": the app name is put in front
        // and "_SP_" becomes a space.
        assertEquals("DummyAppName.apk P1 P2", received("ToolboxRunnerManager", ToolboxRunnerManagerEnums.CMD_START_EPISODE));

        // Cleared so that the earlier reply cannot satisfy the null check made while paused.
        ShadowSlateMathV2Activity.calls.clear();
        AppStart.controller.pause();
        activity.sendBroadcast(start);
        idle();
        assertNull(received("ToolboxRunnerManager", ToolboxRunnerManagerEnums.CMD_START_EPISODE));
        // Resumed again so teardown runs on a resumed activity.
        AppStart.controller.resume();
    }

    @Test
    public void cloudDataIsStoredBackedUpAndRead() {
        send("FileManager", FileManagerEnums.REQUEST_READ_FROM_CLOUD, "progress");
        // A read before any write still gets an answer: empty data in the key/data JSON.
        assertEquals("{\"key\":\"progress\",\"data\":\"\"}", received("FileManager", FileManagerEnums.RESPONSE_READ_FROM_CLOUD));

        send("FileManager", FileManagerEnums.REQUEST_WRITE_TO_CLOUD, "{\"key\":\"progress\",\"value\":\"level 3\"}");
        // A write marks the backup data as changed and stores the value under its key in the
        // CLOUD_DATA_PREFS preferences.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        assertEquals("level 3", activity.getSharedPreferences(MatificBackupAgent.CLOUD_DATA_PREFS, Context.MODE_PRIVATE).getString("progress", null));
        assertEquals(MatificBackupAgent.class.getName(), activity.getApplicationInfo().backupAgentName);

        send("FileManager", FileManagerEnums.REQUEST_READ_FROM_CLOUD, "progress");
        assertEquals("{\"key\":\"progress\",\"data\":\"level 3\"}", received("FileManager", FileManagerEnums.RESPONSE_READ_FROM_CLOUD));
    }

    @Test
    public void nativeInfo() {
        send("NativeInfoManager", NativeInfoManagerEnums.REQUEST_DEVICE_LANGUAGE, "");
        assertEquals("en_US", received("NativeInfoManager", NativeInfoManagerEnums.RETURN_DEVICE_LANGUAGE));
        send("NativeInfoManager", NativeInfoManagerEnums.REQUEST_APP_VERSION, "");
        assertEquals("1.0", received("NativeInfoManager", NativeInfoManagerEnums.RETURN_APP_VERSION));
    }

    @Test
    public void reachabilityFollowsConnectivityBroadcasts() {
        // Wi-Fi takes priority when both networks are up, mobile alone gives WWAN, and neither
        // gives NotReachable.
        assertEquals("ReachableViaWiFi", reachability(true, true));
        assertEquals("ReachableViaWWAN", reachability(false, true));
        assertEquals("NotReachable", reachability(false, false));
    }

    private String reachability(boolean wifi, boolean mobile) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
        // The broadcast produces the change event; the explicit request must then return the same
        // status, so pushed and requested values agree.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        String changed = received("NetworkManager", NetworkManagerEnums.NETWORK_REACHABILITY_CHANGE);
        send("NetworkManager", NetworkManagerEnums.REQUEST_REACHABILITY_STATUS, "");
        assertEquals(changed, received("NetworkManager", NetworkManagerEnums.SET_REACHABILITY_STATUS));
        return changed;
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The arguments are the state, the type, subtype 0, available, and the connected flag.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected);
    }

    @Test
    public void proxySettingsStoredFirstThenDeviceThenNone() {
        send("NetworkManager", NetworkManagerEnums.REQUEST_DEVICE_PROXY_SETTINGS, "");
        // With nothing stored and no proxy properties set, no reply is sent at all.
        assertNull(received("NetworkManager", NetworkManagerEnums.SET_DEVICE_PROXY_SETTINGS));

        // The standard JVM http.proxyHost and http.proxyPort properties supply the device proxy;
        // finally clears them so other tests see no proxy.
        System.setProperty("http.proxyHost", "proxy.local");
        System.setProperty("http.proxyPort", "8080");
        try {
            send("NetworkManager", NetworkManagerEnums.REQUEST_DEVICE_PROXY_SETTINGS, "");
            assertEquals("{\"fromDeviceSettings\":\"true\",\"proxyType\":\"manual\",\"ProxyHostName\":\"proxy.local\",\"ProxyPort\":\"8080\","
                            + "\"ProxyPassword\":\"\",\"ProxyUserName\":\"\",\"ProxyPACUrl\":\"\"}",
                    received("NetworkManager", NetworkManagerEnums.SET_DEVICE_PROXY_SETTINGS));

            // Once a user name is stored, the stored JSON comes back verbatim instead of the
            // device values.
            send("NetworkManager", NetworkManagerEnums.REQUEST_STORE_PROXY_USER_AND_PASSWORD, "{\"ProxyUserName\":\"ada\"}");
            send("NetworkManager", NetworkManagerEnums.REQUEST_DEVICE_PROXY_SETTINGS, "");
            assertEquals("{\"ProxyUserName\":\"ada\"}", received("NetworkManager", NetworkManagerEnums.SET_DEVICE_PROXY_SETTINGS));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void proxyPasswordDialogShowsOneAtATime() {
        // Counted from the dialogs already shown earlier in this run.
        int shown = ShadowDialog.getShownDialogs().size();
        send("NetworkManager", NetworkManagerEnums.REQUEST_PROXY_PASSWORD, "");
        // A second request while the first dialog is open shows nothing new.
        send("NetworkManager", NetworkManagerEnums.REQUEST_PROXY_PASSWORD, "");
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Authentication Failed", shadowOf(dialog).getTitle());

        // Closing with the neutral button, or later with back, both let the next request show a
        // new dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        send("NetworkManager", NetworkManagerEnums.REQUEST_PROXY_PASSWORD, "");
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        send("NetworkManager", NetworkManagerEnums.REQUEST_PROXY_PASSWORD, "");
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void localIpFromWifiDhcp() {
        DhcpInfo dhcp = new DhcpInfo();
        // The int is read low byte first: C0 is 192, A8 is 168, then 01 and 01, giving
        // 192.168.1.1.
        dhcp.ipAddress = 0x0101A8C0;
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        send("NetworkManager", NetworkManagerEnums.REQUEST_LOCAL_IP, "");
        assertEquals("192.168.1.1", received("NetworkManager", NetworkManagerEnums.SET_LOCAL_IP));
    }

    @Test
    public void clearCookiesEmptiesTheStore() {
        // A cookie is set first so that hasCookies returning false means something.
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        send("NetworkManager", NetworkManagerEnums.REQUEST_CLEAR_COOKIES, "");
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void classScopeLogsMappedLibraries() {
        ClassScope.print();
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ldd");
        // The first Ldd line states how many lines follow; for example, 12 lines in all gives "11
        // libraries:". The next line must be a .so path.
        assertEquals((logs.size() - 1) + " libraries:", logs.get(0).msg);
        assertTrue(logs.size() > 1 && logs.get(1).msg.endsWith(".so"));
    }
}
