/*
 * Stand-in for SDL2's SDLSurface, the view the engine draws on. Nothing draws on it here. It takes
 * focus, as the engine's key input does, when the overlay's fields give theirs up.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
