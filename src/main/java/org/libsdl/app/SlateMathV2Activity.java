/*
 * Hosts the SDL activity and routes messages between native code and a set of Java managers. The
 * constructor registers each manager in mManagers under its simple class name and publishes itself
 * as the static mInstance, which the static helpers read. Native code calls
 * nativeHandleMessageFromApp, which posts to the UI thread and dispatches by manager name.
 * Lifecycle callbacks bind and release manager services, keep broadcast receivers registered
 * between onResume and onPause, and forward activity and permission results. Static helpers give
 * native code preference storage, asset copying and a blocking text prompt, and hideNavigationBar
 * keeps the window in immersive fullscreen.
 */
package org.libsdl.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.libsdl.app.Tracking.TrackingManager;
import org.libsdl.app.Video.VideoManager;

public class SlateMathV2Activity extends SDLActivity {
    protected static boolean isDebugOnArmDevice = false;

    public static native void ReportLocalIp(String localIp);

    public static native void SetRootedDevice(int isRooted);

    public static native void SetUserPaths(String userDocumentsPath, String userCachePath);

    /**
     * Sends a message to a named manager on the native side; onCreate uses it to forward a launch
     * command.
     */
    public static native int nativeSendMessageToApp(String managerName, int messageId, String data);
    
    /**
     * Static, so the splash view is kept across instances until removeSplashImage clears it.
     */
    private static ImageView mImageView;

    /**
     * A one-slot array that holds the prompt answer and is also the monitor that the waiting
     * caller and the dialog callbacks synchronize on.
     */
    protected final String[] promptResult = new String[1];

    /**
     * Set at the end of the constructor. The static helpers called from native code dereference
     * it, so they need an instance to have been constructed first.
     */
    public static SlateMathV2Activity mInstance;

    private ToolboxRunnerManager mToolboxRunnerManager;


    public SlateMathV2Activity() {
        super();

        // mToolboxRunnerManager is also kept in its own field because onResume and onPause need
        // its receiver directly.
        mToolboxRunnerManager = new ToolboxRunnerManager();

        // mManagers has a field initializer, so it already exists here even though it is declared
        // further down. A second manager of the same class would replace the first under the same
        // key.
        RegisterManager(mToolboxRunnerManager);
        RegisterManager(new NetworkManager());
        RegisterManager(new NativeInfoManager());
        RegisterManager(new NativeOverlayManager());
        RegisterManager(new TrackingManager());
        RegisterManager(new GoogleSignInManager());
        RegisterManager(new InAppPurchaseManager());
        RegisterManager(new FileManager());
        RegisterManager(new VideoManager());
        RegisterManager(new EpisodeManager());

        mInstance = this;
    }

    @Override
    protected String[] getLibraries() {
        return new String[]{
                "hidapi",
                "SDL2",
                "SDL2_mixer",
                "SDL2_ttf",
                "gl2jni"
        };
    }

    public void setSurfaceVisibility(int visibility) {
        // mSurface, and mLayout below, come from SDLActivity.
        mSurface.setVisibility(visibility);
    }

    public SDLSurface getSDLSurface() {
        return mSurface;
    }

    @Override
    protected void showSplashScreen() {
        super.showSplashScreen();
        
        // The view is built once; later calls reuse it unless removeSplashImage has cleared it.
        if (mImageView == null) {
            mImageView = new ImageView(this);

            mImageView.setImageResource(R.drawable.splash_image);
            
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The image is pinned to all four edges and fills the parent, and CENTER_CROP scales
            // it to cover the screen, trimming the overflow.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
            mImageView.setLayoutParams(rlp);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } 
        
        // If the SDL layout is not built yet, the image becomes the whole content view; otherwise
        // it is layered into mLayout.
        if (mLayout == null)
            setContentView(mImageView);
        else
            mLayout.addView(mImageView);
    }

    /**
     * Called when the "SlateApplication" manager name arrives with "LoadingStarted" in
     * handleMessageFromApp.
     */
    protected void removeSplashImage() {
        if (mImageView != null) {
            mLayout.removeView(mImageView);
            // Clearing the static lets a later showSplashScreen build a fresh view.
            mImageView = null;
        }
    }

    /**
     * The empty override keeps back from finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Passes the app-private files and cache directories to native code. Any exception is printed,
     * and the paths are then not set.
     */
    public void setUserFilePaths(Context context) {
        try {
            String userDocumentsPath = context.getFilesDir().getAbsolutePath();
            String userCachePath = context.getCacheDir().getAbsolutePath();

            SetUserPaths(userDocumentsPath, userCachePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.slatescience.Matific.START_EPISODE");
        // Registered here and unregistered in onPause, so neither receiver hears anything while
        // the activity is paused. The connectivity action string equals
        // ConnectivityManager.CONNECTIVITY_ACTION, which ReachabilityMonitor checks for.
        registerReceiver(mToolboxRunnerManager.getToolboxReceiver(), intentFilter);
        // register BroadcastReceiver to track android.net.conn.CONNECTIVITY_CHANGE
        registerReceiver(((NetworkManager) mManagers.get(NetworkManager.class.getSimpleName())).getReachabilityMonitor(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // set the right flags to hide the system bars again
        hideNavigationBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // These calls must pair with the registrations in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(((NetworkManager) mManagers.get(NetworkManager.class.getSimpleName())).getReachabilityMonitor());
        unregisterReceiver(mToolboxRunnerManager.getToolboxReceiver());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases what onCreate bound and initialized.
        TrackingManager trackingManager = (TrackingManager) mManagers.get(TrackingManager.class.getSimpleName());
        InAppPurchaseManager inAppManager = (InAppPurchaseManager) mManagers.get(InAppPurchaseManager.class.getSimpleName());
        inAppManager.unbindInAppPurchaseService();
        trackingManager.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GoogleSignInManager googleSignInManager = (GoogleSignInManager) mManagers.get(GoogleSignInManager.class.getSimpleName());
        InAppPurchaseManager inAppPurchaseManager = (InAppPurchaseManager) mManagers.get(InAppPurchaseManager.class.getSimpleName());
        NativeOverlayManager overlayManager = (NativeOverlayManager) mManagers.get(NativeOverlayManager.class.getSimpleName());

        // Each manager decides by its own flag. More than one can receive the same result, and
        // each sees every request code.
        if (googleSignInManager.isWaitingForActivityResult()) {
            googleSignInManager.onActivityResult(requestCode, resultCode, data);
        }
        if (inAppPurchaseManager.isWaitingForActivityResult()) {
            inAppPurchaseManager.onActivityResult(requestCode, resultCode, data);
        }
        if (overlayManager.isWaitingForActivityResult()) {
            overlayManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the overlay manager receives permission results.
        NativeOverlayManager overlayManager = (NativeOverlayManager) mManagers.get(NativeOverlayManager.class.getSimpleName());
        overlayManager.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /*
     * Recursively copies a bundled asset path to the output location,
     * overwriting any existing item. Always returns true.
     */
    public static boolean copyAndroidBundledDirectory(String input, String output) {
        // Example: input "fonts" listing "a.ttf" creates output, then recurses with "fonts/a.ttf"
        // and output + "/a.ttf". That path lists empty and is copied as a file.
        AssetManager assetManager = mInstance.getAssets();
        String[] files = null;

        try {
            files = assetManager.list(input);
            // An empty listing is taken to mean a file.
            if (files.length == 0) {
                // we have a file, not a directory, copy instead
                copyAssetFile(input, output);
            } else {
                File dir = new File(output);

                if (!dir.exists()) {
                    // mkdir creates one level only, so the parent of output must already exist.
                    // The recursion creates each nested directory before descending into it.
                    dir.mkdir();
                }

                for (int i = 0; i < files.length; i++) {
                    copyAndroidBundledDirectory(input + "/" + files[i], output + "/" + files[i]);
                }
            }
        } catch (Exception e) {
            // Any failure stops the copy at this level and is only logged.
            Log.e("SlateLogAndroid", e.getMessage());
        }

        return true;
    }

    private static void copyAssetFile(String input, String output) {
        AssetManager assetManager = mInstance.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(input);
            // Missing parent directories are created, and FileOutputStream truncates an existing
            // file, so it is overwritten.
            new File(output).getParentFile().mkdirs();
            out = new FileOutputStream(output);

            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Each stream is set to null after a successful close, so the finally block only
            // closes what an exception left open.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("SlateLogAndroid", e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean nativeHandleMessageFromApp(final String manager, final int message, final String data) {
        // Native callers may be on another thread. The work is posted to the UI thread and true is
        // returned at once, before the manager has run.
        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInstance.handleMessageFromApp(manager, message, data);
            }

        });

        return true;
    }

    public static boolean nativeSetPref(String uniquePrefKey, String json) {
        SlateMathV2Activity activity = SlateMathV2Activity.getActivity();
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        // commit writes synchronously before returning. Its result is ignored, and true is always
        // returned.
        ed.putString(uniquePrefKey, json);
        ed.commit();

        return true;
    }

    public static String nativeGetPref(String uniquePrefKey) {
        // This key is answered by FileManager rather than from preferences. Every other key reads
        // the activity's private preferences and gives "" when absent.
        if (uniquePrefKey.equals("GET_AVAILABLE_DISK_SPACE_IN_MB"))
            return FileManager.getAvailableDiskSpaceInMB();

        SlateMathV2Activity activity = SlateMathV2Activity.getActivity();
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);

        return pref.getString(uniquePrefKey, "");
    }

    /**
     * Blocks the calling thread until OK or Cancel is pressed, so it must not run on the UI
     * thread: the dialog is posted there and could never show while that thread waits. Cancel, back
     * and an interrupted wait all return "".
     */
    public static String nativeShowPromptMessage(String title, String message) {

        // Reset first, because Cancel, back and a touch outside notify without writing, and so
        // leave "".
        mInstance.promptResult[0] = "";

        // let's trigger showing an alert from UI thread
        final AlertDialog.Builder alert = new AlertDialog.Builder(mInstance);
        alert.setTitle(title);
        alert.setMessage(message);

        // Set an EditText view to get user input 
        final EditText input = new EditText(mInstance);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                // The text is stored before notify wakes the waiting caller.
                mInstance.promptResult[0] = value;

                synchronized (mInstance.promptResult) {
                    mInstance.promptResult.notify();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                synchronized (mInstance.promptResult) {
                    mInstance.promptResult.notify();
                }
            }
        });

        // Back or a touch outside the dialog answers as Cancel does.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                synchronized (mInstance.promptResult) {
                    mInstance.promptResult.notify();
                }
            }
        });

        // The dialog must be shown on the UI thread, so it is posted there while this thread goes
        // on to wait.
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                alert.show();
            }
        });

        synchronized (mInstance.promptResult) {
            try {
                // wait releases the monitor, which lets the callbacks' synchronized blocks run on
                // the UI thread.
                mInstance.promptResult.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return "";
            }
        }
        return mInstance.promptResult[0];
    }

    public static SlateMathV2Activity getActivity() {
        return mInstance;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate and passes the application context.
        setUserFilePaths(getApplication());

        InAppPurchaseManager inAppPurchaseManager = (InAppPurchaseManager) mManagers.get(InAppPurchaseManager.class.getSimpleName());
        FileManager fileManager = (FileManager) mManagers.get(FileManager.class.getSimpleName());
        TrackingManager trackingManager = (TrackingManager) mManagers.get(TrackingManager.class.getSimpleName());
        // Bound here and released in onDestroy.
        inAppPurchaseManager.bindInAppPurchaseService();
        fileManager.initBackupManager();
        trackingManager.initialize();

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // Reports the local IP and the root check to native code once at startup. Later IP values
        // come only through REQUEST_LOCAL_IP.
        ReportLocalIp(NetworkManager.getLocalIp());
        SetRootedDevice(NativeInfoManager.getDeviceIsRooted());

        // Check if app was started from an intent
        Intent intent = getIntent();
        String action = intent.getAction();
        // A launch with this action forwards the "command" extra to native code. "No Command" is
        // used when there are no extras, and a missing key gives null.
        if (action != null && action.equals("com.slatescience.Matific.START_EPISODE")) {
            intent.getType();
            String command = "No Command";
            if (intent.getExtras() != null)
                command = intent.getExtras().getString("command");
            Log.e("SlateLogAndroid", action + " : " + command );

            // Targets the native "ToolboxLoader" manager with a fixed message id.
            nativeSendMessageToApp("ToolboxLoader",-99199, command);
        }

        // Applied here, and again on focus gain and whenever the system bars reappear.
        hideNavigationBar();
        setSystemVisibilityChangeListener();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            hideNavigationBar();
        }
    }

    /**
     * A raw Hashtable keyed by simple class name, and Hashtable rejects null keys and values.
     */
    private Map mManagers = new Hashtable();

    public void RegisterManager(CommunicationResponder newManager) {
        mManagers.put(newManager.getClass().getSimpleName(), newManager);
        // setActivity runs during construction, before onCreate.
        newManager.setActivity(this);
    }

    /**
     * Static wrappers around the SDL loop's resume and pause.
     */
    public static void forceNativeLoopResume() {
        SDLActivity.nativeResume();
    }

    public static void forceNativeLoopPause() {
        SDLActivity.nativePause();
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    /**
     * Registered names take precedence. An unregistered name is acted on only for the
     * "SlateApplication" and "LoadingStarted" pair; any other name is dropped.
     */
    public void handleMessageFromApp(String managerName, int message, String data) {
        if (mManagers.containsKey(managerName)) {
            CommunicationResponder manager = (CommunicationResponder) mManagers.get(managerName);
            
            if (manager != null)
                manager.handleMessageFromApp(message, data);
        } else if (managerName.equals("SlateApplication") && data.equals("LoadingStarted")) {
            removeSplashImage();
        }
    }

    private void setSystemVisibilityChangeListener() {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                     @Override
                     public void onSystemUiVisibilityChange(int visibility) {
                         // Fires when the bars come back, that is, when the fullscreen flag is
                         // cleared, and the flags are re-applied at once.
                         if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                             hideNavigationBar();
                         }
                     }
                 });
    }

    private void hideNavigationBar() {
        // The LAYOUT flags keep content laid out as if the bars were hidden, so showing them again
        // does not resize the view. IMMERSIVE_STICKY lets a swipe reveal the bars only
        // temporarily.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
