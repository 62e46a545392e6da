/*
 * Stand-in for the native engine (libgl2jni), which is not rebuilt: Robolectric runs
 * SlateMathV2Activity's native methods here. Each call is recorded, for tests to read, and
 * printed, for runs of the app.
 */
package org.libsdl.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(SlateMathV2Activity.class)
public class ShadowSlateMathV2Activity extends ShadowActivity {
    /** Every call the engine received, oldest first: the method's name, then its arguments. */
    public static final List<String[]> calls = new CopyOnWriteArrayList<>();

    @RealObject
    private SlateMathV2Activity mActivity;

    /** As on a phone, the window's focused view (ShadowActivity answers only setCurrentFocus). */
    @Implementation
    @Override
    protected View getCurrentFocus() {
        return mActivity.getWindow().getDecorView().findFocus();
    }

    private static void receive(String... call) {
        calls.add(call);
        System.out.println("engine <- " + String.join(" | ", call));
    }

    @Implementation
    protected static void ReportLocalIp(String localIp) {
        receive("ReportLocalIp", localIp);
    }

    @Implementation
    protected static void SetRootedDevice(int isRooted) {
        receive("SetRootedDevice", String.valueOf(isRooted));
    }

    @Implementation
    protected static void SetUserPaths(String userDocumentsPath, String userCachePath) {
        receive("SetUserPaths", userDocumentsPath, userCachePath);
    }

    @Implementation
    protected static int nativeSendMessageToApp(String managerName, int messageId, String data) {
        receive("nativeSendMessageToApp", managerName, String.valueOf(messageId), data);
        return 0;
    }
}
