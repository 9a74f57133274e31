/*
 * Plain stand-in for SDL's host activity (org.libsdl.app.SDLActivity), which is not served by any
 * registry. It only loads the libraries as the real host does and gives the activity a content
 * view; there is no native engine, surface, audio or input handling here. A missing native
 * library is logged, so GameActivity's overlays still show.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError e) {
            Log.w("SDL", "Native libraries not loaded: " + e.getMessage());
        }
        setContentView(new FrameLayout(this));
    }

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    public void loadLibraries() {
        for (String name : getLibraries()) System.loadLibrary(name);
    }

    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        return "lib" + libraries[libraries.length - 1] + ".so";
    }
}
