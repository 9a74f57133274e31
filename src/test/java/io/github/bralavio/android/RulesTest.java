/*
 * Tests the file and settings rules that the launcher relies on, mostly by calling them directly
 * against the application context. Each test begins with StartScreen.sharedStorage, and several
 * rebuild the settings file through config() before calling GameSettings. They cover reading and
 * writing settings lines, migration, choosing the game folder, failed-start reports, and the
 * checks on driver, content and DLL imports. Most of them also check that a refused input leaves
 * the earlier state in place.
 */
package io.github.bralavio.android;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static io.github.bralavio.android.LauncherTest.read;
import static io.github.bralavio.android.LauncherTest.write;
import static io.github.bralavio.android.StartScreen.click;
import static io.github.bralavio.android.StartScreen.launcher;
import static io.github.bralavio.android.StartScreen.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the launcher's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Adds the shared storage that the storage checks look for, before each test.
     */
    @org.junit.Before
    public void host() {
        StartScreen.sharedStorage();
    }

    private File config() {
        return new File(Storage.home(context), "BralaVio.toml");
    }

    @Test
    public void pickerKeepsTheChoiceWhenSavingFails() {
        LauncherActivity activity = launcher();
        // Replacing the config file with a folder makes every save fail with the system's "Is a
        // directory" message.
        config().delete();
        config().mkdir();
        click(activity, "60 fps");
        String shown = screen(activity);
        // The failure shows under the rows, and 30 fps stays chosen.
        assertTrue(shown, shown.contains("Frame rate: 30 fps\n  [x] 30 fps\n  [ ] 60 fps\nIs a directory\n"));
    }

    @Test
    public void settingsLinesAreFoundByTheirOwnShape() throws IOException {
        Storage.prepare(context);
        // fnc_frame_generation_performance starts with the key fnc_frame_generation. Lines must
        // match on the whole key, not on a prefix. The trailing comment and the [table] section
        // test that edits keep the rest of a line, and that new keys stay out of the table.
        write(config(), "fnc_frame_generation_performance = true\nfnc_frame_generation = 2 # note\n"
                + "present_effect = \"fsr\"\n[table]\nx = 1");
        assertEquals(2, GameSettings.get(context, GameSettings.FRAME_GENERATION, 0));
        // A quoted value is not read as a number, so the caller's default 5 comes back. Likewise,
        // an unquoted 2 reads as empty text and as a false flag.
        assertEquals(5, GameSettings.get(context, GameSettings.PRESENT_EFFECT, 5));
        assertEquals("", GameSettings.getText(context, GameSettings.FRAME_GENERATION));
        assertFalse(GameSettings.getFlag(context, GameSettings.FRAME_GENERATION, false));
        GameSettings.set(context, GameSettings.FRAME_GENERATION, 3);
        // The value $1 must land in the file exactly as written.
        GameSettings.setText(context, GameSettings.PRESENT_EFFECT, "$1");
        GameSettings.setFlag(context, GameSettings.PROFILE, true);
        // Absent keys go to the root, ahead of the first table.
        GameSettings.set(context, GameSettings.AUDIO_QUEUE, 4);
        GameSettings.setText(context, GameSettings.BUTTON_MAP, "a");
        // Changed keys keep their lines and their comments. The three absent keys are added in the
        // order they were set, after the last root line and before [table].
        assertEquals("fnc_frame_generation_performance = true\nfnc_frame_generation = 3 # note\n"
                + "present_effect = \"$1\"\nfnc_profile = true\naudio_maxqframes = 4\npad_button_map = \"a\"\n"
                + "[table]\nx = 1", read(config()));
    }

    @Test
    public void migrationRules() throws IOException {
        // user_language is forced to 1. "Fast" with this exact case, and the existing true flag,
        // are left as they are.
        assertEquals("user_language = 1\nreadback_resolve = \"Fast\"\nreadback_resolve_smart_skip_steady = true\n",
                GameSettings.migrateText("user_language = 3\nreadback_resolve = \"Fast\"\n"
                        + "readback_resolve_smart_skip_steady = true\n"));
        // A file with none of the keys gets a header comment and user_language = 1 at the top. The
        // two readback keys go at the end of the root section, before [t].
        assertEquals("# Console language: 1 = English. Kept at 1 by the launcher.\nuser_language = 1\n\n"
                        + "a = 1\nreadback_resolve = \"smart\"\nreadback_resolve_smart_skip_steady = false\n[t]\nb = 2",
                GameSettings.migrateText("a = 1\n[t]\nb = 2"));
        // An unknown readback value is replaced by "smart", and the skip flag is reset to false.
        assertTrue(GameSettings.migrateText("user_language = 1\nreadback_resolve = \"some\"\n"
                + "readback_resolve_smart_skip_steady = true\n").endsWith("\"smart\"\nreadback_resolve_smart_skip_steady = false\n"));

        Storage.prepare(context);
        write(config(), "readback_resolve = \"\"\n");
        // Returns true when the file was rewritten. A second call finds nothing to change, returns
        // false and leaves the file's modification time alone.
        assertTrue(GameSettings.migrate(context));
        long written = config().lastModified();
        assertFalse(GameSettings.migrate(context));
        assertEquals(written, config().lastModified());
    }

    @Test
    public void gameFolderFallbacks() throws IOException {
        File fallback = Storage.defaultGameFolder(context);
        assertEquals(fallback, Storage.gameFolder(context));
        // With no choice saved, a game in the older internal game folder is used. Once the default
        // folder also holds default.xex, the default folder wins.
        File legacy = new File(context.getFilesDir(), "game");
        write(new File(legacy, "default.xex"), "xex");
        assertEquals(legacy, Storage.gameFolder(context));
        write(new File(fallback, "default.xex"), "xex");
        assertEquals(fallback, Storage.gameFolder(context));
        // A folder the user chose is returned even when it does not exist. isGameInstalled then
        // reports that no game is there.
        Storage.setGameFolder(context, new File("/nowhere"));
        assertEquals(new File("/nowhere"), Storage.gameFolder(context));
        assertFalse(Storage.isGameInstalled(context));

        Storage.setGameFolder(context, null);
        write(new File(fallback, "libmain.so"), "");
        write(new File(fallback, "lib/libfnc_core.so"), "x");
        write(new File(fallback, "lib/libfncreborn.so"), "x");
        // With an empty libmain.so and two libraries under lib/, the override picked is
        // lib/libfncreborn.so.
        assertEquals(new File(fallback, "lib/libfncreborn.so"), Storage.externalLibrary(context));
    }

    @Test
    public void failedStartIsReportedUntilRunningOrAcknowledged() throws IOException {
        assertNull(LaunchGuard.lastFailure(context));
        // The flag passed to markStarted decides the library line in the report. With no log file,
        // the report says so.
        LaunchGuard.markStarted(context, true);
        String report = LaunchGuard.lastFailure(context);
        assertTrue(report.contains("Game library: override from the game folder"));
        assertTrue(report.contains("The game did not write a log."));
        LaunchGuard.markRunning(context);
        assertNull(LaunchGuard.lastFailure(context));

        LaunchGuard.markStarted(context, false);
        // A crash file in the home folder is included in the report. acknowledge clears the
        // report, just as markRunning does.
        write(new File(Storage.home(context), "BralaVio_crash.txt"), "abort in renderer");
        assertTrue(LaunchGuard.lastFailure(context).contains("abort in renderer"));
        LaunchGuard.acknowledge(context);
        assertNull(LaunchGuard.lastFailure(context));
    }

    /**
     * Takes name and text pairs, so the argument count must be even. The text is stored in the
     * platform's default charset.
     */
    private static ByteArrayInputStream zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Expects GpuDriver.install to throw an IOException whose message contains the given text.
     */
    private void refused(ByteArrayInputStream zip, String message) {
        try {
            GpuDriver.install(context, zip);
            fail("installed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void driverPackagesAreCheckedBeforeTheySwapIn() throws IOException {
        // meta.json and the library sit in a pkg/ subfolder, and the package is still accepted.
        // The display name is built as name plus the version in parentheses.
        GpuDriver.install(context, zip("pkg/meta.json",
                "{\"name\":\"Mesa\",\"driverVersion\":\"2\",\"libraryName\":\"libv.so\",\"vendor\":\"Qualcomm\"}",
                "pkg/libv.so", "library"));
        assertEquals("Mesa (2)", GpuDriver.displayName(context));
        assertTrue(GpuDriver.isTurnip(context));
        assertTrue(GpuDriver.enabled(context));

        refused(zip("meta.json", "{\"libraryName\":\"libw.so\"}"), "does not contain libw.so");
        // Unparseable JSON is reported the same way as a missing meta.json.
        refused(zip("meta.json", "not json", "libv.so", "x"), "has no meta.json");
        // 130 strings make 65 entries, which is over the file limit.
        String[] many = new String[130];
        for (int i = 0; i < 130; i += 2) {
            many[i] = "f" + i;
            many[i + 1] = "";
        }
        refused(zip(many), "too many files");
        // The installed driver survives every refused package, and no staging is left.
        assertEquals("Mesa (2)", GpuDriver.displayName(context));
        // gpu_driver.new is the staging folder. It must be gone after each refusal.
        assertFalse(new File(context.getFilesDir(), "gpu_driver.new").exists());
    }

    @Test
    public void contentPackagesAndTheirCounts() throws IOException {
        File pending = Dlc.pendingFolder(context);
        File con = new File(context.getCacheDir(), "title.con");
        write(con, "CON package");
        Dlc.queue(context, android.net.Uri.fromFile(con));
        // Rewriting the picked file to three bytes makes the second queue call fail. The copy
        // already queued keeps the first contents.
        write(con, "CON");
        try {
            Dlc.queue(context, android.net.Uri.fromFile(con));
            fail("queued a short file");
        } catch (IOException expected) {
        }
        assertEquals("CON package", read(new File(pending, "title.con")));
        write(new File(pending, "old.not-installed"), "");
        write(new File(pending, "half.partial"), "");
        new File(pending, "folder").mkdir();
        // Only title.con counts as waiting, and old.not-installed as failed. The .partial file and
        // the folder are not counted in either.
        assertArrayEquals(new int[]{1, 1}, Dlc.pendingAndFailed(context));
    }

    @Test
    public void dllImportRefusesShortFilesWithoutLeavingAPartialCopy() throws IOException {
        File picked = new File(context.getCacheDir(), "Lossless.dll");
        // A one-byte file is too short to be accepted. The refused import must leave neither the
        // DLL nor its .partial copy behind.
        write(picked, "M");
        try {
            FrameGeneration.importDll(context, android.net.Uri.fromFile(picked));
            fail("imported");
        } catch (IOException expected) {
        }
        assertFalse(FrameGeneration.hasDll(context));
        assertFalse(new File(FrameGeneration.dll(context).getParentFile(), "Lossless.dll.partial").exists());
    }
}
