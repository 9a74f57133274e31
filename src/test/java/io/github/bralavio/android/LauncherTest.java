/*
 * Drives LauncherActivity under Robolectric through its real lifecycle, then checks what the
 * screen shows and which activities it starts. Each test launches with StartScreen.launcher,
 * changes files, preferences or app ops, and then builds a fresh LauncherActivity so that its
 * start-up code reads the new state. Shared helpers click views by their text and answer document
 * pickers. The read and write helpers here are also used by the other test classes.
 */
package io.github.bralavio.android;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static io.github.bralavio.android.StartScreen.answer;
import static io.github.bralavio.android.StartScreen.click;
import static io.github.bralavio.android.StartScreen.launcher;
import static io.github.bralavio.android.StartScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen's jobs, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Creates missing parent folders first, so tests can drop a file anywhere under the home or
     * game folder.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startCreatesHomeAndMigratesSettings() throws IOException {
        LauncherActivity activity = launcher();
        File home = Storage.home(activity);
        File config = new File(home, "BralaVio.toml");
        // The first start writes a config file that names the home folder's absolute path, and it
        // creates user/scratch.
        assertTrue(read(config).contains(home.getAbsolutePath()));
        assertTrue(new File(home, "user/scratch").isDirectory());

        // The lowercase value "fast" must be rewritten to "smart" by the migration that runs on
        // the next start. The same start also sets user_language to English.
        write(config, "readback_resolve = \"fast\"\n");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals("smart", GameSettings.getText(activity, GameSettings.READBACK));
        assertEquals(GameSettings.ENGLISH, GameSettings.get(activity, GameSettings.USER_LANGUAGE, 0));
    }

    @Test
    public void setupFailureShowsOnTheScreen() throws IOException {
        LauncherActivity first = launcher();
        File home = Storage.home(first);
        // Replacing the home folder with a plain file makes the next start's folder creation fail.
        // The error must appear on the screen instead of crashing.
        StartScreen.deleteTree(home);
        write(home, "not a folder");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(screen(activity).contains("Could not create " + home));
    }

    @Test
    public void storageAccessAndGameFolderChoices() throws IOException {
        LauncherActivity activity = launcher();
        // With all-files access, a game left under the home folder is offered.
        File old = new File(Storage.home(activity), "game");
        write(new File(old, "default.xex"), "xex");
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(activity, "Use the game found in " + old);
        assertEquals(old, Storage.gameFolder(activity));
        assertTrue(screen(activity).contains("Play"));

        // Denying all-files access makes the home folder fall back to the app's external files
        // folder.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(screen(activity).contains("Home: " + activity.getExternalFilesDir(null)));
        click(activity, "Allow access to all files");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings request must name this app's package, so that the system page opens on its
        // switch.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        click(activity, "Choose game folder");
        // The picker answer is a tree URI on the primary volume. It must map to the same relative
        // path under the external storage directory.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:Games/BralaVio");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, answer(activity, new Intent().setData(tree)).getAction());
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "Games/BralaVio"),
                Storage.gameFolder(activity));

        click(activity, "Use the default game folder");
        assertEquals(Storage.defaultGameFolder(activity), Storage.gameFolder(activity));

    }

    @Test
    public void discImageInstallShowsTheRefusal() throws Exception {
        LauncherActivity activity = launcher();
        File image = new File(activity.getCacheDir(), "other.iso");
        IsoInstallerTest.image(image, 0, new String[]{"default.xex"}, new long[]{100});
        click(activity, "Install from a disc image");
        // The 100-byte default.xex fails the size check. The install runs off the main thread, and
        // its Cancel button is showing while it runs.
        answer(activity, image);
        assertTrue(screen(activity).contains("Cancel"));
        String shown = awaitInstall(activity);
        assertTrue(shown, shown.contains("different game or a different release"));
        assertFalse(Storage.isGameInstalled(activity));
    }

    /**
     * Polls for up to 100 rounds of 50 ms (about 5 s) until Cancel disappears. Each round idles
     * the main looper so that results posted from the install thread reach the screen.
     */
    static String awaitInstall(LauncherActivity activity) throws InterruptedException {
        for (int i = 0; i < 100 && screen(activity).contains("Cancel"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return screen(activity);
    }

    @Test
    public void controlsOpenFromTheLauncher() {
        LauncherActivity activity = launcher();
        click(activity, "Controls");
        assertEquals(ControlsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playShowsTheOverrideAndStartsTheGame() throws IOException {
        LauncherActivity activity = launcher();
        File game = Storage.gameFolder(activity);
        write(new File(game, "default.xex"), "xex");
        // A libmain.so that is not an ELF file is reported as ignored, but Play still goes on to
        // start the game.
        write(new File(game, "libmain.so"), "not an ELF file");
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(activity, "Play");
        assertTrue(screen(activity).contains("libmain.so is not a 64-bit ARM library; ignored."));
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), start.getComponent().getClassName());
        // Building GameActivity from the intent the launcher sent checks that the game side
        // accepts that intent.
        Robolectric.buildActivity(GameActivity.class, start).setup();
    }

    @Test
    public void failedLaunchIsShownUntilDismissed() {
        LauncherActivity activity = launcher();
        // The game's side of a start that never reached its first frames.
        LaunchGuard.markStarted(activity, false);
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(screen(activity).contains("Last start failed"));
        assertNotNull(LaunchGuard.lastFailure(activity));
        click(activity, "Dismiss");
        assertFalse(screen(activity).contains("Last start failed"));
        assertNull(LaunchGuard.lastFailure(activity));
    }
}
