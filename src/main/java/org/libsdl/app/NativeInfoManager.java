/*
 * Answers info requests from the native side and offers a static probe for a rooted device.
 * handleMessageFromApp matches the incoming id against enum ordinals, and each request replies
 * through sendMessageToApp with the matching RETURN_* id. getDeviceIsRooted runs three checks in
 * turn, returns 1 at the first hit and 0 otherwise.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

import solrolix.NativeInfoManagerEnums;

public class NativeInfoManager extends CommunicationResponder {

    @Override
    public boolean handleMessageFromApp(int message, String data) {
        // Ids are compared with ordinal() values, so the enum order must match the ids the native
        // side sends. Unmatched ids are ignored and still return true.
        if (message == NativeInfoManagerEnums.REQUEST_DEVICE_LANGUAGE.ordinal())
            return getDeviceLanguage();
        if (message == NativeInfoManagerEnums.REQUEST_APP_VERSION.ordinal())
            return getAppVersion();
        if (message == NativeInfoManagerEnums.REQUEST_APP_ID.ordinal())
            return getAppId();
        return true;
    }


    private boolean getDeviceLanguage() {
        // Locale.toString joins language and country with an underscore, for example "en_US", or
        // gives just "en" when no country is set.
        String currentLanguage = Locale.getDefault().toString();
        sendMessageToApp(NativeInfoManagerEnums.RETURN_DEVICE_LANGUAGE.ordinal(), currentLanguage);
        return true;
    }

    private boolean getAppVersion() {
        Activity activity = SlateMathV2Activity.getActivity();
        try {
            // Flag 0 asks for no extra package data, and only versionName is sent. If the lookup
            // throws NameNotFoundException, the exception is swallowed and no reply is sent.
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            sendMessageToApp(NativeInfoManagerEnums.RETURN_APP_VERSION.ordinal(), packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return true;
    }

    private boolean getAppId() {
        Activity activity = SlateMathV2Activity.getActivity();
        sendMessageToApp(NativeInfoManagerEnums.RETURN_APP_ID.ordinal(), activity.getPackageName());
        return true;
    }

    public static int getDeviceIsRooted() {
        String buildTags = Build.TAGS;
        // The checks run cheapest first: the build tags, then fixed su paths, then a child
        // process.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return 1;
        }

        File f = null;
        final String kSuSearchPaths[] = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };
        for (int i = 0; i < kSuSearchPaths.length; i++) {
            f = new File(kSuSearchPaths[i]);
            if (f != null && f.exists()) {
                return 1;
            }
        }

        Process process = null;
        try {
            // A first line of output from which means su was found on its search path. Any
            // failure, including a missing which binary, falls through to 0, and the finally block
            // destroys the child process either way.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return 1;
            }
        } catch (Throwable t) {
        } finally {
            if (process != null) process.destroy();
        }

        return 0;
    }
}
