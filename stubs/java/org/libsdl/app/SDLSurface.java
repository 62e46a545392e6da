/*
 * Stand-in for SDL2's SDLSurface, the view the engine draws on. Nothing draws on it here.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
