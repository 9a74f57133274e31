/*
 * Reports the device's OpenGL ES renderer string and substring tests on it. name caches the string
 * in the "ui" SharedPreferences, keyed by the build fingerprint. When the fingerprint doesn't
 * match, it queries EGL off the main thread and stores the result. On the main thread it returns
 * the stored name, which may be stale or empty. The is... checks all call name, so they return
 * false until a background call has filled the cache.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The GPU the emulator will render on, and the checks that depend on it.
 *
 * <p>The renderer name is cached per device fingerprint, so it is queried through EGL only once
 * per system build.
 */
final class GpuInfo {

    private GpuInfo() {}

    /** The OpenGL renderer: "Mali-G78", "Adreno (TM) 650" or "AMD Xclipse". Empty before the first query. */
    static String name(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        String fingerprint = Build.FINGERPRINT;
        // A system update changes FINGERPRINT, so the cached name is ignored and queried again on
        // the next background call.
        if (fingerprint.equals(preferences.getString("gpu_fingerprint", null))) {
            return preferences.getString("gpu_name", "");
        }

        // EGL is never queried on the main thread; there the cached name, possibly empty, is used.
        if (Looper.myLooper() == Looper.getMainLooper()) return preferences.getString("gpu_name", "");
        String name = query();
        // An empty result is cached too, so a device whose EGL setup fails is not queried again
        // until the fingerprint changes.
        preferences.edit()
                .putString("gpu_fingerprint", fingerprint)
                .putString("gpu_name", name)
                .apply();
        return name;
    }

    /** True when this device renders with a Mali or Immortalis GPU. */
    static boolean isMali(Context context) {
        String gpu = name(context);
        return gpu.contains("Mali") || gpu.contains("Immortalis");
    }

    /** True when this device renders with a Qualcomm Adreno GPU. */
    static boolean isAdreno(Context context) {
        return name(context).contains("Adreno");
    }

    /** True when this device renders with AMD's Xclipse. */
    static boolean isXclipse(Context context) {
        return name(context).contains("Xclipse");
    }

    /** True on an Adreno 730 or later. */
    static boolean isFlagshipAdreno(Context context) {
        // [^0-9]* skips text such as " (TM) " between the word and the number, and \d{3} takes the
        // first three digits. "(TM) 650" gives 650, which is below 730, so the result is false.
        Matcher matcher = Pattern.compile("Adreno[^0-9]*(\\d{3})").matcher(name(context));
        return matcher.find() && Integer.parseInt(matcher.group(1)) >= 730;
    }

    /** Queries the renderer, or returns the empty string when no GPU can be reached. Never null. */
    private static String query() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) return "";
        // These early returns come before the try, so the finally block with eglTerminate doesn't
        // run for them.
        if (!EGL14.eglInitialize(display, null, 0, null, 0)) return "";

        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            // Asks for a single config that supports ES 2 rendering and pbuffer surfaces.
            int[] attributes = new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                    || count[0] == 0) {
                return "";
            }

            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
            // glGetString needs a current context, and a 1×1 pbuffer gives the context a surface
            // to be made current on without a window.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return "";
            }

            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            return renderer == null ? "" : renderer.trim();
        } finally {
            // Runs on every path after initialization, including the early "" returns. It unbinds
            // the context, destroys only what was created, then terminates the display.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }
}
