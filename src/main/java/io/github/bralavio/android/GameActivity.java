/*
 * Hosts the game on top of SDLActivity. onCreate exports launch settings as environment variables
 * and chooses the game library before super.onCreate starts SDL, then lays a touch-control overlay
 * and an FPS counter over the SDL view. Several loops (FPS sampling, touch pad attach, first-frame
 * and driver-fallback watches) are posted on one main-looper Handler and are all cancelled in
 * onDestroy. User options live in the "ui" shared preferences behind static accessors that need no
 * activity instance. Every native call catches UnsatisfiedLinkError, so the Java side keeps
 * working while the native library is not yet loaded.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    /**
     * Sampling period for updateFps, which divides the swap delta by the elapsed time; 30 swaps in
     * 500 ms show as 60.
     */
    private static final long FPS_INTERVAL_MS = 500L;
    private static final long TOUCH_ATTACH_RETRY_MS = 250L;
    /**
     * Modes stored under "fps_counter"; FPS_STATS also appends the DeviceStats text below the
     * number.
     */
    static final int FPS_OFF = 0;
    static final int FPS_ONLY = 1;
    static final int FPS_STATS = 2;

    private static native long nativeSwapCount();

    private static native boolean nativeTouchPadAttach();

    private static native void nativeTouchPadSet(
            int slot, float px, float py, float r, float g, float b, float a);

    private static native void nativeWriteProfile();

    /**
     * All posted work runs on the UI thread, and removeCallbacksAndMessages(null) in onDestroy
     * stops every loop at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView fpsView;
    private TouchControls touchControls;
    private InputManager.InputDeviceListener deviceListener;
    private DeviceStats deviceStats;
    /**
     * Non-null only when LaunchGuard supplied a prepared library; getLibraries, loadLibraries and
     * getMainSharedObject all branch on it.
     */
    private File overrideLibrary;
    private boolean driverBlocked;
    /**
     * Counts watchDriverFallback runs; the cap of 60 at 500 ms each stops the watch after about 30
     * seconds.
     */
    private int driverChecks;
    /**
     * -1 means no previous sample, so the first updateFps only records a baseline and shows
     * nothing.
     */
    private long fpsLastCount = -1;
    private long fpsLastTime;
    private PerformanceHints performanceHints;

    /**
     * The int key wins when present; otherwise the boolean "show_fps" maps true to FPS_ONLY and
     * false to FPS_OFF.
     */
    static int fpsCounter(Context ctx) {
        SharedPreferences ui = ctx.getSharedPreferences("ui", MODE_PRIVATE);
        return ui.getInt("fps_counter", ui.getBoolean("show_fps", false) ? FPS_ONLY : FPS_OFF);
    }

    static void setFpsCounter(Context ctx, int mode) {
        ctx.getSharedPreferences("ui", MODE_PRIVATE).edit().putInt("fps_counter", mode).apply();
    }

    /**
     * An empty string makes onCreate unset SDL_AUDIO_DRIVER instead of forcing a driver.
     */
    static String audioDriver(Context ctx) {
        return ctx.getSharedPreferences("ui", MODE_PRIVATE).getString("audio_driver", "openslES");
    }

    static void setAudioDriver(Context ctx, String driver) {
        ctx.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("audio_driver", driver).apply();
    }

    static final String TOUCH_AUTO = "auto";
    static final String TOUCH_ON = "on";
    static final String TOUCH_OFF = "off";

    /**
     * One of TOUCH_AUTO, TOUCH_ON or TOUCH_OFF; in auto mode the overlay is created only when no
     * gamepad is connected and hides on gamepad input.
     */
    static String touchControls(Context ctx) {
        return ctx.getSharedPreferences("ui", MODE_PRIVATE).getString("touch_controls", TOUCH_AUTO);
    }

    static void setTouchControls(Context ctx, String mode) {
        ctx.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("touch_controls", mode).apply();
    }

    static boolean touchVibration(Context ctx) {
        return ctx.getSharedPreferences("ui", MODE_PRIVATE).getBoolean("touch_vibration", true);
    }

    static void setTouchVibration(Context ctx, boolean vibration) {
        ctx.getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("touch_vibration", vibration).apply();
    }

    static float touchOpacity(Context ctx) {
        return ctx.getSharedPreferences("ui", MODE_PRIVATE).getFloat("touch_opacity", 0.75f);
    }

    /**
     * Clamps to 0.15..1, the same range the opacity slider covers; a request of 0.05 is stored as
     * 0.15.
     */
    static void setTouchOpacity(Context ctx, float opacity) {
        ctx.getSharedPreferences("ui", MODE_PRIVATE).edit()
                .putFloat("touch_opacity", Math.max(0.15f, Math.min(1f, opacity))).apply();
    }

    /**
     * Counts only physical devices whose source bits contain the whole SOURCE_GAMEPAD mask, so
     * virtual devices and partial matches are ignored.
     */
    static boolean controllerConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual()
                    && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The variables are set before super.onCreate so they are already in place when
        // SDLActivity starts the native side.
        try {
            Os.setenv("FNC_HOME", Storage.home(this).getAbsolutePath(), true);
            Os.setenv("FNC_GAME", Storage.gameFolder(this).getAbsolutePath(), true);
            if (FrameGeneration.hasDll(this))
                Os.setenv("LSFG_DLL_PATH_UNIX", FrameGeneration.dll(this).getAbsolutePath(), true);
            else
                Os.unsetenv("LSFG_DLL_PATH_UNIX");
            Os.setenv("FNC_APP_INFO", appInfo(), true);
            // Clears any marker left from an earlier run so watchDriverFallback reacts only to one
            // written during this launch.
            new File(Storage.home(this), "driver_fallback.txt").delete();
            // Only drives the toast below; the driver actually exported comes from
            // GpuDriver.library.
            driverBlocked = GpuDriver.enabled(this) && GpuDriver.installedLibrary(this) != null
                    && GpuDriver.blockedOnThisGpu(this);
            File driver = GpuDriver.library(this);
            if (driver != null) {
                // Directory values get a trailing slash appended.
                Os.setenv("REX_VULKAN_DRIVER_DIR", driver.getParent() + "/", true);
                Os.setenv("REX_VULKAN_DRIVER_NAME", driver.getName(), true);
                Os.setenv("REX_VULKAN_DRIVER_HOOK_DIR", getApplicationInfo().nativeLibraryDir + "/", true);
                Os.setenv("REX_VULKAN_DRIVER_TMP_DIR", getCodeCacheDir().getAbsolutePath() + "/", true);
            }
            String audio = audioDriver(this);
            if (audio.isEmpty()) Os.unsetenv("SDL_AUDIO_DRIVER");
            else Os.setenv("SDL_AUDIO_DRIVER", audio, true);
            Os.setenv("MESA_SHADER_CACHE_DIR",
                    new File(getCacheDir(), "mesa_shader_cache").getAbsolutePath(), true);
            Os.setenv("MESA_SHADER_CACHE_MAX_SIZE", "512M", true);
            String turnipDebug = GpuDriver.turnipMode(this);
            // Set only when non-empty; otherwise any TU_DEBUG already in the process environment
            // is left as it is.
            if (!turnipDebug.isEmpty()) Os.setenv("TU_DEBUG", turnipDebug, true);
        } catch (ErrnoException e) {
            android.util.Log.e("BralaVio", "Could not pass settings to the game", e);
        }
        // Must run before super.onCreate, because SDLActivity loads libraries during onCreate and
        // those overrides read overrideLibrary.
        overrideLibrary = prepareOverrideLibrary();
        // The launch is marked started here and marked running later by watchFirstFrames once
        // frames appear.
        LaunchGuard.markStarted(this, overrideLibrary != null);
        super.onCreate(savedInstanceState);
        handler.postDelayed(this::watchFirstFrames, 1000);
        handler.postDelayed(this::watchDriverFallback, 500);
        if (driverBlocked)
            android.widget.Toast.makeText(this,
                            "Turnip drivers only work on Adreno GPUs. Using the system driver.",
                            android.widget.Toast.LENGTH_LONG)
                    .show();
        requestFrameGenerationRefreshRate();
        registerControllerListener();
        // The hints get the configured target frame rate (30 by default) and swapCount as their
        // frame source.
        if (PerformanceHints.enabled(this))
            performanceHints = PerformanceHints.create(this,
                    GameSettings.get(this, GameSettings.FRAME_RATE, 30), GameActivity::swapCount);
        String touch = touchControls(this);
        // With auto mode and a gamepad already connected the overlay is never built, so
        // touchControls stays null and unplugging the gamepad later cannot show it.
        if (touch.equals(TOUCH_ON) || (touch.equals(TOUCH_AUTO) && !controllerConnected()))
            addTouchControls();
        if (fpsCounter(this) != FPS_OFF) {
            if (fpsCounter(this) == FPS_STATS) deviceStats = new DeviceStats(this);
            addFpsView();
        }
    }

    private void addTouchControls() {
        // The callback forwards each slot's pad state to native code and drops it while the native
        // library is not loaded.
        touchControls = new TouchControls(this, touchVibration(this),
                (slot, px, py, r, g, b, a) -> {
                    try {
                        nativeTouchPadSet(slot, px, py, r, g, b, a);
                    } catch (UnsatisfiedLinkError ignored) {
                    }
                });
        touchControls.setAlpha(touchOpacity(this));
        touchControls.setOpacityListener(this::showOpacitySlider);
        addContentView(touchControls,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // Attaching is posted rather than called directly and retries in attachTouchPad until
        // native code accepts it.
        handler.post(this::attachTouchPad);
    }

    /**
     * Retries every 250 ms until nativeTouchPadAttach returns true; it stops once touchControls is
     * cleared in onDestroy.
     */
    private void attachTouchPad() {
        if (touchControls == null) return;
        boolean attached = false;
        try {
            attached = nativeTouchPadAttach();
        } catch (UnsatisfiedLinkError ignored) {
        }
        if (!attached) handler.postDelayed(this::attachTouchPad, TOUCH_ATTACH_RETRY_MS);
    }

    /**
     * Hides only a visible overlay that is not being edited, only for a physical gamepad, and only
     * in auto mode.
     */
    private void hideTouchControlsForController(InputDevice device) {
        if (touchControls == null || touchControls.getVisibility() != View.VISIBLE
                || touchControls.isEditing()) return;
        if (device == null || device.isVirtual()
                || (device.getSources() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD)
            return;
        if (!touchControls(this).equals(TOUCH_AUTO)) return;
        fadeTouchControls(false);
        // Release any touch pad input still held by the hidden controls.
        try {
            nativeTouchPadSet(0, 0, 0, 0, 0, 0, 0);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /**
     * The running animation is cancelled first so a quick hide-then-show does not leave a fade-out
     * ending that sets GONE.
     */
    private void fadeTouchControls(boolean show) {
        if (touchControls == null) return;
        touchControls.animate().cancel();
        if (show) {
            touchControls.setVisibility(View.VISIBLE);
            touchControls.animate().alpha(touchOpacity(this))
                    .setDuration(250).start();
        } else touchControls.animate().alpha(0).setDuration(400)
                .withEndAction(() -> {
                    // The field may have been cleared by onDestroy before the fade ends.
                    if (touchControls != null) touchControls.setVisibility(View.GONE);
                }).start();
    }

    /**
     * Passing the handler makes the callbacks run on the main thread, the same thread as the fade
     * code.
     */
    private void registerControllerListener() {
        InputManager manager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        if (manager == null) return;
        deviceListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                hideTouchControlsForController(InputDevice.getDevice(deviceId));
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                // The overlay returns only when no other physical gamepad is still connected.
                if (touchControls != null && touchControls(GameActivity.this).equals(TOUCH_AUTO)
                        && !controllerConnected())
                    fadeTouchControls(true);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
            }
        };
        manager.registerInputDeviceListener(deviceListener, handler);
    }

    /**
     * Builds a new bar on every call and removes it after 4 seconds without slider changes or when
     * DONE is tapped.
     */
    private void showOpacitySlider() {
        android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(this, 12);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        android.graphics.drawable.GradientDrawable background =
                new android.graphics.drawable.GradientDrawable();
        background.setColor(0xE616161A);
        background.setStroke(Ui.dp(this, 1), 0xFF26262C);
        background.setCornerRadius(Ui.dp(this, 6));
        bar.setBackground(background);
        TextView label = new TextView(this);
        label.setText("OPACITY");
        label.setTextColor(0xFFA0A0AB);
        label.setTextSize(12);
        label.setLetterSpacing(0.12f);
        bar.addView(label);
        android.widget.SeekBar seek = new android.widget.SeekBar(this);
        // Progress 0..85 maps to opacity 0.15..1.00 as opacity*100 - 15; an opacity of 0.75 starts
        // the thumb at 60.
        seek.setMax(85);
        seek.setProgress(Math.round(touchOpacity(this) * 100) - 15);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFB3121C));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFF2F2F0));
        bar.addView(seek, new android.widget.LinearLayout.LayoutParams(
                Ui.dp(this, 220), android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView done = new TextView(this);
        done.setText("DONE");
        done.setTextColor(0xFFF2F2F0);
        done.setTextSize(13);
        done.setPadding(pad, pad / 2, 0, pad / 2);
        bar.addView(done);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        params.topMargin = Ui.dp(this, 56);
        addContentView(bar, params);
        // Checks for a parent first, so a second run after the bar is gone does nothing.
        Runnable dismiss = () -> {
            if (bar.getParent() instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) bar.getParent()).removeView(bar);
        };
        seek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar s, int progress, boolean user) {
                // Reverses the mapping: progress 60 gives (60 + 15) / 100 = 0.75, which is saved
                // and applied at once.
                float opacity = (progress + 15) / 100f;
                setTouchOpacity(GameActivity.this, opacity);
                if (touchControls != null) touchControls.setAlpha(opacity);
                // Each change restarts the 4-second auto-dismiss timer.
                handler.removeCallbacks(dismiss);
                handler.postDelayed(dismiss, 4000);
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar s) {
            }
        });
        done.setOnClickListener(v -> dismiss.run());
        handler.postDelayed(dismiss, 4000);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Any key from a physical gamepad hides auto-mode touch controls before SDL sees the
        // event.
        hideTouchControlsForController(event.getDevice());
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Stick and trigger motion counts too, so a gamepad used only through analog input still
        // hides the overlay.
        hideTouchControlsForController(event.getDevice());
        return super.dispatchGenericMotionEvent(event);
    }

    private void addFpsView() {
        fpsView = new TextView(this);
        fpsView.setTextColor(0xFFFFFFFF);
        fpsView.setShadowLayer(4, 1, 1, 0xFF000000);
        fpsView.setTextSize(deviceStats != null ? 14 : 18);
        // 8 dp converted to pixels.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        fpsView.setPadding(pad, pad / 2, pad, pad / 2);
        addContentView(fpsView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP));
        handler.postDelayed(this::updateFps, FPS_INTERVAL_MS);
    }

    private void updateFps() {
        if (fpsView == null) return;
        long count = -1;
        try {
            count = nativeSwapCount();
        } catch (UnsatisfiedLinkError ignored) {
        }
        long now = android.os.SystemClock.elapsedRealtime();
        // Needs a valid current and previous count and a clock that moved; a count going from 1000
        // to 1030 over 500 ms gives round(30 * 1000 / 500) = 60.
        if (count >= 0 && fpsLastCount >= 0 && now > fpsLastTime) {
            long fps = Math.round((count - fpsLastCount) * 1000.0 / (now - fpsLastTime));
            String stats = deviceStats != null ? deviceStats.text() : "";
            // Without stats text only the bare number is shown; with it, "fps" and the stats go on
            // separate lines.
            fpsView.setText(stats.isEmpty() ? String.valueOf(fps) : fps + " fps\n" + stats);
        }
        // Even -1 is stored, so after a failed native call the next sample only rebuilds the
        // baseline.
        fpsLastCount = count;
        fpsLastTime = now;
        handler.postDelayed(this::updateFps, FPS_INTERVAL_MS);
    }

    private void requestFrameGenerationRefreshRate() {
        int multiplier = GameSettings.get(this, GameSettings.FRAME_GENERATION, 0);
        // A multiplier of 0 or less, or a missing DLL, leaves the display refresh rate unchanged.
        if (multiplier <= 0 || !FrameGeneration.hasDll(this)) return;
        int rate = GameSettings.get(this, GameSettings.FRAME_RATE, 30);
        // Generated frames add to the rendered ones: 30 fps with multiplier 1 asks for 30 * 2 = 60
        // Hz.
        float refresh = rate * (multiplier + 1);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredRefreshRate = refresh;
        getWindow().setAttributes(params);
        android.util.Log.i("BralaVio",
                "Frame generation: display refresh rate " + refresh + " Hz requested");
    }

    /**
     * Builds a pipe-separated device summary for FNC_APP_INFO; the version stays "?" when the
     * package lookup fails.
     */
    private String appInfo() {
        String version = "?";
        try {
            android.content.pm.PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        String driver = GpuDriver.displayName(this);
        return "FNC Reborn Android " + version
                + " | " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + " | " + android.os.Build.SOC_MANUFACTURER + " " + android.os.Build.SOC_MODEL
                + " | Android " + android.os.Build.VERSION.RELEASE
                + " (API " + android.os.Build.VERSION.SDK_INT + ")"
                + " | GPU " + GpuInfo.name(this)
                + " | driver " + (driver != null ? driver : "system");
    }

    /**
     * Returns -1 while native code is unavailable, so the watchers treat that as no frames yet.
     */
    private static long swapCount() {
        try {
            return nativeSwapCount();
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (performanceHints != null) performanceHints.start();
    }

    @Override
    protected void onPause() {
        // Hints are stopped and the profile written before super.onPause hands the pause to SDL.
        if (performanceHints != null) performanceHints.stop();
        try {
            nativeWriteProfile();
        } catch (UnsatisfiedLinkError ignored) {
        }
        super.onPause();
    }

    private void watchDriverFallback() {
        // The watch ends when the activity finishes, after 60 checks, when the fallback marker
        // appears (shown once and deleted), or once any frame has been swapped.
        if (isFinishing() || ++driverChecks > 60) return;
        File fallback = new File(Storage.home(this), "driver_fallback.txt");
        if (fallback.isFile()) {
            fallback.delete();
            android.widget.Toast.makeText(this,
                            "Custom GPU driver failed on this GPU. Using the system driver for now.",
                            android.widget.Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (swapCount() > 0) return;
        handler.postDelayed(this::watchDriverFallback, 500);
    }

    private void watchFirstFrames() {
        if (isFinishing()) return;
        // More than 30 swaps counts as a successful launch; until then it polls every second with
        // no limit.
        if (swapCount() > 30) {
            LaunchGuard.markRunning(this);
            return;
        }
        handler.postDelayed(this::watchFirstFrames, 1000);
    }

    @Override
    protected void onDestroy() {
        if (deviceListener != null) {
            InputManager manager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            if (manager != null) manager.unregisterInputDeviceListener(deviceListener);
            deviceListener = null;
        }
        if (performanceHints != null) {
            performanceHints.close();
            performanceHints = null;
        }
        // Clearing these makes updateFps and attachTouchPad return if one of them still runs.
        fpsView = null;
        touchControls = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // A finishing activity also ends its process once the current message completes, so the
        // next launch starts in a new process.
        if (isFinishing())
            handler.post(() -> android.os.Process.killProcess(android.os.Process.myPid()));
    }

    private File prepareOverrideLibrary() {
        File library = LaunchGuard.preparedOverride(this);
        if (library == null) return null;
        android.util.Log.i("BralaVio", "Using game library override " + library);
        return library;
    }

    @Override
    protected String[] getLibraries() {
        // With an override, "main" is left out and loadLibraries loads the override file by
        // absolute path after the two base libraries.
        return overrideLibrary != null
                ? new String[]{"c++_shared", "rexruntime"}
                : new String[]{"c++_shared", "rexruntime", "main"};
    }

    @Override
    public void loadLibraries() {
        super.loadLibraries();
        if (overrideLibrary != null) System.load(overrideLibrary.getAbsolutePath());
    }

    @Override
    protected String getMainSharedObject() {
        // Pointing SDL at the override path makes it look up the entry point in that file instead
        // of the default main library.
        if (overrideLibrary != null) return overrideLibrary.getAbsolutePath();
        return super.getMainSharedObject();
    }
}
