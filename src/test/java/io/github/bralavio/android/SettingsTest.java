/*
 * Drives the launcher's settings sections by clicking their rows, then checks the stored values
 * through each owner's getters and on a freshly built launcher. Where the same label appears more
 * than once, clicks pass an index that counts matching clickable views in screen order. That makes
 * these tests depend on the order of the rows. Document pickers are answered with cache files or a
 * ClipData of several files, and the screen text is checked for the reported outcome.
 */
package io.github.bralavio.android;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import static io.github.bralavio.android.LauncherTest.write;
import static io.github.bralavio.android.StartScreen.answer;
import static io.github.bralavio.android.StartScreen.click;
import static io.github.bralavio.android.StartScreen.launcher;
import static io.github.bralavio.android.StartScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher's settings, touch layout, driver, frame generation and DLC sections. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void gameSettingsAreWrittenAndShownAgain() {
        LauncherActivity activity = launcher();
        click(activity, "60 fps");
        click(activity, "2x");
        click(activity, "FSR");
        // Index 1 is the second clickable view starting with "On". The assertions below show it is
        // the GPU timestamps switch.
        click(activity, "On", 1);
        assertEquals(60, GameSettings.get(activity, GameSettings.FRAME_RATE, 0));
        assertEquals(1, GameSettings.get(activity, GameSettings.FRAME_GENERATION, 0));
        assertEquals("fsr", GameSettings.getText(activity, GameSettings.PRESENT_EFFECT));
        assertTrue(GameSettings.getFlag(activity, GameSettings.GPU_TIMING, false));
        // Frame generation is on but no Lossless.dll has been imported, so the section shows what
        // it still needs.
        assertTrue(screen(activity).contains("Needs Lossless.dll"));

        // A new launcher reads the saved values back, so the rows and the switch show the choices
        // just made.
        String shown = screen(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertTrue(shown.contains("Frame rate: 60 fps\n  [ ] 30 fps\n  [x] 60 fps"));
        assertTrue(shown.contains("GPU timestamps: On"));
    }

    @Test
    public void appOptionsGoToTheUiPreferences() {
        LauncherActivity activity = launcher();
        click(activity, "FPS and device stats");
        click(activity, "Chosen by SDL");
        // Indexes 7, 8 and 9 count "Off" rows from the top of the screen. Adding an Off row above
        // them shifts these indexes.
        click(activity, "Off", 7);
        click(activity, "Off", 8);
        click(activity, "Off", 9);
        assertEquals(GameActivity.FPS_STATS, GameActivity.fpsCounter(activity));
        // "Chosen by SDL" is stored as an empty audio driver name.
        assertEquals("", GameActivity.audioDriver(activity));
        assertEquals(GameActivity.TOUCH_OFF, GameActivity.touchControls(activity));
        assertFalse(GameActivity.touchVibration(activity));
        assertFalse(PerformanceHints.enabled(activity));
    }

    /**
     * Depth-first search of the view tree for the touch layout editor. Returns null once the
     * editor has been removed.
     */
    private static TouchControls editor(View view) {
        if (view instanceof TouchControls) return (TouchControls) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TouchControls found = editor(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void touchLayoutEditorSavesWhatTheGameLoads() {
        LauncherActivity activity = launcher();
        android.content.SharedPreferences layout =
                activity.getSharedPreferences("touch_layout", Context.MODE_PRIVATE);
        // Saving keeps key_A and drops the unreadable "dpad" entry.
        layout.edit().putString("key_A", "0.1,0.2").putString("dpad", "broken").commit();
        click(activity, "Edit touch layout");
        assertTrue(editor(activity.getWindow().getDecorView()).isEditing());
        click(activity, "Save");
        assertEquals("{key_A=0.1,0.2}", layout.getAll().toString());
        assertEquals(null, editor(activity.getWindow().getDecorView()));

        click(activity, "Edit touch layout");
        // Reset followed by Save leaves no saved positions at all.
        click(activity, "Reset");
        click(activity, "Save");
        assertTrue(layout.getAll().isEmpty());
    }

    @Test
    public void gpuDriverInstallSwitchModeAndRemove() throws IOException {
        LauncherActivity activity = launcher();
        // A fingerprint equal to the current build makes the launcher use the stored GPU name. A
        // Mali name leads to the Adreno-only warning.
        activity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putString("gpu_fingerprint", android.os.Build.FINGERPRINT)
                .putString("gpu_name", "Mali-G78").commit();
        File library = new File(activity.getCacheDir(), "libvulkan_freedreno.so");
        write(library, "library");
        click(activity, "Install a driver");
        answer(activity, library);
        String shown = screen(activity);
        assertTrue(shown.contains("Custom driver: libvulkan_freedreno"));
        assertTrue(shown.contains("only works on Adreno GPUs"));
        click(activity, "sysmem");
        assertEquals("sysmem", GpuDriver.turnipMode(activity));
        // Index 10 is the driver's on/off row.
        click(activity, "Off", 10);
        assertFalse(GpuDriver.enabled(activity));

        File notADriver = new File(activity.getCacheDir(), "driver.zip");
        // An empty file is treated as a package without meta.json.
        write(notADriver, "");
        click(activity, "Install a driver");
        answer(activity, notADriver);
        assertTrue(screen(activity).contains("has no meta.json"));
        click(activity, "Remove the custom driver");
        assertTrue(screen(activity).contains("No custom driver installed"));
    }

    @Test
    public void gpuIsQueriedOffTheMainThread() throws InterruptedException {
        LauncherActivity activity = launcher();
        // Polls for up to 100 rounds of 20 ms while the GPU query runs in the background. Under
        // Robolectric the query ends as unknown.
        for (int i = 0; i < 100 && screen(activity).contains("GPU: checking"); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(screen(activity).contains("GPU: unknown"));
    }

    @Test
    public void frameGenerationDllImportAndRemove() throws IOException {
        LauncherActivity activity = launcher();
        File dll = new File(activity.getCacheDir(), "Lossless.dll");
        // A file without the MZ start is refused. The second write starts with MZ and is accepted.
        write(dll, "not a dll");
        click(activity, "Import Lossless.dll");
        answer(activity, dll);
        assertTrue(screen(activity).contains("is not a Windows DLL"));
        write(dll, "MZ dll");
        click(activity, "Import Lossless.dll");
        answer(activity, dll);
        assertTrue(screen(activity).contains("Lossless.dll is imported."));
        click(activity, "Remove Lossless.dll");
        assertFalse(FrameGeneration.hasDll(activity));
    }

    @Test
    public void dlcQueuesEachPickedPackage() throws IOException {
        LauncherActivity activity = launcher();
        File good = new File(activity.getCacheDir(), "good.pkg");
        File bad = new File(activity.getCacheDir(), "bad.pkg");
        write(good, "LIVE package");
        write(bad, "junk");
        // The bad package comes first in the ClipData, so the good one must still be queued after
        // the first one fails.
        ClipData picked = ClipData.newRawUri("", Uri.fromFile(bad));
        picked.addItem(new ClipData.Item(Uri.fromFile(good)));
        click(activity, "Add content packages");
        Intent result = new Intent();
        result.setClipData(picked);
        Intent request = answer(activity, result);
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        String shown = screen(activity);
        // The summary counts the accepted packages, and it gives each refused file's name with its
        // reason.
        assertTrue(shown.contains("Added 1 of 2 packages.\nbad.pkg: That file is not an Xbox 360 content package"));
        assertTrue(shown.contains("Waiting to install: 1"));
        click(activity, "Remove all content");
        // Removing all content empties the waiting count.
        assertTrue(screen(activity).contains("Waiting to install: 0"));
    }
}
