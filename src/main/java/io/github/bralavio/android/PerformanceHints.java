/*
 * Reports per-frame work durations to an Android performance hint session so the system can tune
 * CPU performance for the game's frame threads. create() builds an instance only where the hint
 * manager is available, with a target derived from the display rate. start() posts both a
 * Choreographer frame callback and a main-looper thread scan, and stop() cancels both. Each vsync
 * callback compares an external swap counter with the last value seen and reports the elapsed time
 * divided by the swaps in between. The scan replaces the session whenever more matching threads
 * appear, so reports always go to the current session; close() also releases it.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PerformanceHintManager;
import android.util.Log;
import android.view.Choreographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

// Feeds ADPF: while running it reports how long each swap->swap frame
// actually took against a target frame duration. Game threads are bound
// into the session as they appear.
final class PerformanceHints implements Choreographer.FrameCallback {
    private static final String TAG = "BralaVio";
    private static final String[] FRAME_THREADS =
            {"SDLThread", "FGGameRender", "FGGameSim", "GPU Commands"};
    private static final long THREAD_SCAN_INTERVAL_MS = 2000;
    /**
     * Scanning ends once all four names are found or after this many attempts; at 2000 ms apart
     * that is 60 × 2 s = 120 s.
     */
    private static final int THREAD_SCAN_ATTEMPTS = 60;  // two minutes, then stop

    private final PerformanceHintManager manager;
    private final LongSupplier swapCount;
    private final long targetNanos;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until a scan finds at least one thread, and also when createHintSession returns null;
     * doFrame reports nothing while it is null.
     */
    private PerformanceHintManager.Session session;
    private int[] sessionThreads = new int[0];
    private int scansLeft = THREAD_SCAN_ATTEMPTS;
    /**
     * -1 means no count has been sampled since start(), so the first callback only records a
     * baseline.
     */
    private long lastCount = -1;
    private long lastSwapNanos;
    private boolean running;

    private PerformanceHints(PerformanceHintManager manager, LongSupplier swapCount,
                             long targetNanos) {
        this.manager = manager;
        this.swapCount = swapCount;
        this.targetNanos = targetNanos;
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getBoolean("performance_hints", true);
    }

    static void setEnabled(Context context, boolean on) {
        context.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .edit().putBoolean("performance_hints", on).apply();
    }

    // Null unless the device and OS support ADPF.
    static PerformanceHints create(Context context, int hz, LongSupplier swapCount) {
        PerformanceHintManager manager =
                context.getSystemService(PerformanceHintManager.class);
        // A negative preferred update rate is treated the same as a missing manager.
        if (manager == null || manager.getPreferredUpdateRateNanos() < 0) return null;
        // The target is one display period, e.g. hz 60 gives 1000000000 / 60 = 16666666 ns;
        // Math.max turns hz 0 or below into 1, giving a one-second target instead of a division by
        // zero.
        return new PerformanceHints(manager, swapCount, 1000000000L / Math.max(hz, 1));
    }

    void start() {
        if (running) return;
        running = true;
        // Resetting the baseline keeps the time spent stopped out of the first report after a
        // restart.
        lastCount = -1;
        Choreographer.getInstance().postFrameCallback(this);
        handler.post(this::scanThreads);
    }

    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // A null token removes every pending message, including delayed rescans.
        handler.removeCallbacksAndMessages(null);
    }

    void close() {
        stop();
        if (session != null) {
            session.close();
            session = null;
        }
    }

    // Report frames that actually swapped. The elapsed time is divided by the
    // number of swaps since the last report, so stalls are spread over frames.
    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        long count = swapCount.getAsLong();
        // A negative count from the supplier suppresses reporting, and a vsync with no new swap
        // reports nothing.
        if (count >= 0 && lastCount >= 0 && count > lastCount && session != null) {
            long frames = count - lastCount;
            // Example: 3 swaps across 50 ms of frame time report 50 / 3 ≈ 16.7 ms.
            long duration = (frameTimeNanos - lastSwapNanos) / frames;
            if (duration > 0) session.reportActualWorkDuration(duration);
        }
        // The baseline time moves only when the count changes, so vsyncs without a swap fold into
        // the next report.
        if (count != lastCount) {
            lastCount = count;
            lastSwapNanos = frameTimeNanos;
        }
        // Choreographer callbacks fire once, so the callback re-posts itself every frame until
        // stop().
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void scanThreads() {
        if (!running) return;
        int[] threads = findFrameThreads();
        // Only grow the binding.
        if (threads.length > sessionThreads.length) {
            if (session != null) session.close();
            session = manager.createHintSession(threads, targetNanos);
            sessionThreads = threads;
            Log.i(TAG, "Performance hints for " + threads.length + " threads, target "
                    + targetNanos / 1000 + " us: "
                    + (session != null ? "on" : "not supported"));
        }
        // Keep scanning for late thread creation, but never forever.
        if (threads.length < FRAME_THREADS.length && --scansLeft > 0) {
            handler.postDelayed(this::scanThreads, THREAD_SCAN_INTERVAL_MS);
        }
    }

    private static int[] findFrameThreads() {
        List<Integer> tids = new ArrayList<>();
        // Each entry is named by a thread id and holds a comm file containing that thread's name.
        File[] entries = new File("/proc/self/task").listFiles();
        if (entries == null) return new int[0];
        for (File entry : entries) {
            try {
                String name = new String(
                        Files.readAllBytes(new File(entry, "comm").toPath()),
                        StandardCharsets.UTF_8).trim();
                for (String prefix : FRAME_THREADS) {
                    // This is a prefix match, so longer names that begin with a listed name also
                    // count; the break adds each thread at most once.
                    if (name.startsWith(prefix)) {
                        tids.add(Integer.parseInt(entry.getName()));
                        break;
                    }
                }
            } catch (Exception ignored) {
                // Unreadable or malformed entry; skip it.
            }
        }
        int[] result = tids.stream().mapToInt(Integer::intValue).toArray();
        Arrays.sort(result);
        return result;
    }
}
