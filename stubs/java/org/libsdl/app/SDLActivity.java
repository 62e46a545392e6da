/*
 * Stand-in for SDL2's Java glue (SDLActivity), which is not part of this project. SDL and its
 * native loop are not rebuilt: this holds only what SlateMathV2Activity uses, so the app starts
 * without libSDL2. It names the native libraries but loads none of them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static SDLSurface mSurface;
    protected static ViewGroup mLayout;

    /** The native libraries SDL would load, in load order. */
    protected String[] getLibraries() {
        return new String[]{"SDL2"};
    }

    /** Called once the layout is the content view; subclasses put their splash over it. */
    protected void showSplashScreen() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries())
            Log.v(TAG, "not loaded in this stand-in: lib" + library + ".so");

        mSurface = new SDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        showSplashScreen();
    }

    /** Resumes the engine's native loop. */
    public static void nativeResume() {
        // Only logs here, where SDL's version is a native call that resumes the engine's loop.
        Log.v(TAG, "nativeResume");
    }

    /** Pauses the engine's native loop. */
    public static void nativePause() {
        // Likewise only logs, where SDL's native call pauses the loop.
        Log.v(TAG, "nativePause");
    }
}
