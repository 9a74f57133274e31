/*
 * The app's start screen. onCreate creates the home folder and settings and migrates them, then
 * build lays out every section from the current state: a failed last start, play and controls,
 * storage, the disc image install, game settings, app options, the touch layout editor, the GPU
 * driver, frame generation and DLC. Every multiple-choice setting is a picker whose rows get a
 * LauncherActivityClickListener each. Documents and folders come back through
 * onActivityResult; the disc install and the GPU query run on background threads and post their
 * results back to the main thread, which rebuilds the screen.
 */
package io.github.bralavio.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

/**
 * All fields are read and written on the main thread; the disc install and GPU query threads reach
 * them only by posting to handler.
 */
public class LauncherActivity extends Activity {
    /** Applies the choice of a picker's row. */
    interface IndexAction {
        /**
         * May throw; chooseRow then keeps the previous choice and shows the exception's text under
         * the picker instead of the note.
         */
        void apply(int index) throws IOException;
    }

    /** The text shown under a picker for its chosen row, or null for none. */
    interface IndexNote {
        /**
         * Gets the index of the chosen row and is only called for a row that is chosen, never for
         * -1.
         */
        String note(int index);
    }

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * decide how the returned document or folder is used.
     */
    static final int PICK_FOLDER = 1;
    static final int PICK_ISO = 2;
    static final int PICK_DRIVER = 3;
    static final int PICK_DLL = 4;
    static final int PICK_DLC = 5;

    /**
     * Index 0 means false and index 1 means true, so flag pickers map a stored true to row 1 and
     * row 1 back to true.
     */
    private static final String[] OFF_ON = {"Off", "On"};

    /**
     * Runs posted work on the main thread; onDestroy drops whatever is still pending on it,
     * including the progress polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The scrolling column from Ui.page; build empties it and fills it again, so no view in it
     * outlives a rebuild.
     */
    private LinearLayout content;
    /** The result of the last action, shown at the top until the next one. */
    private String message;
    /** Non-null while a disc image is being installed. */
    private IsoInstaller installer;
    /**
     * The progress card of the latest build; showProgress writes into it, and buildInstall
     * replaces it on every rebuild while an install runs.
     */
    private TextView progress;
    /** Null until the background query has returned. */
    private String gpuName;
    /**
     * Set before the query thread starts, so later rebuilds made while gpuName is still null start
     * no second thread.
     */
    private boolean gpuQueried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the activity's content view, which must exist before onResume calls build.
        content = Ui.page(this);
        // A failure here does not stop the activity: it becomes the message shown at the top of
        // the first build.
        try {
            Storage.prepare(this);
            GameSettings.migrate(this);
        } catch (IOException e) {
            message = "Could not set up " + Storage.home(this) + ": " + describe(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds the screen after onCreate, and again after another screen was shown, since
        // all-files access and the files may have changed there.
        build();
    }

    @Override
    protected void onDestroy() {
        // Drops the queued progress updates and any result posts still waiting, so they don't
        // rebuild this screen after it is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void build() {
        // Clears every view first, so each rebuild reads all state again; a picker's chosen row is
        // taken from storage, not kept from the previous build.
        content.removeAllViews();
        ImageView hero = new ImageView(this);
        hero.setImageResource(R.drawable.launcher_hero);
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        content.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 120)));
        Ui.header(this, content, getString(R.string.app_name), "Install the game, set it up and play");
        // Shown only while set; onActivityResult and play replace it, so it reports the last
        // action only.
        if (message != null) Ui.card(this, content).setText(message);

        String failure = LaunchGuard.lastFailure(this);
        if (failure != null) {
            Ui.section(this, content, "Last start failed");
            Ui.card(this, content).setText(failure);
            // Rebuilds after acknowledging so the screen shows the state LaunchGuard now reports.
            Ui.button(this, content, "Dismiss", false, v -> {
                LaunchGuard.acknowledge(this);
                build();
            });
        }

        Ui.section(this, content, "Game");
        if (Storage.isGameInstalled(this)) Ui.button(this, content, "Play", true, v -> play());
        else Ui.card(this, content).setText("No game in " + Storage.gameFolder(this)
                + ". Install it from a disc image or choose the folder that holds it.");
        Ui.button(this, content, "Controls", false,
                v -> startActivity(new Intent(this, ControlsActivity.class)));

        buildStorage();
        buildInstall();
        // The game settings section appears only when Storage reports a settings file.
        if (Storage.hasSettings(this)) buildGameSettings();
        buildOptions();
        buildGpuDriver();
        buildFrameGeneration();
        buildDlc();
    }

    private void buildStorage() {
        Ui.section(this, content, "Storage");
        Ui.card(this, content).setText("Home: " + Storage.home(this) + "\nGame folder: "
                + Storage.gameFolder(this));
        // Offered only while all-files access is missing; onResume rebuilds after the settings
        // screen returns, so the button goes once access is granted.
        if (!Storage.hasAllFilesAccess()) {
            Ui.button(this, content, "Allow access to all files", false, v -> startActivity(
                    new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName()))));
        }
        // The picked tree comes back as PICK_FOLDER and is turned into a file path by treeFolder.
        Ui.button(this, content, "Choose game folder", false, v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));
        Ui.button(this, content, "Use the default game folder", false, v -> {
            // null selects the default game folder.
            Storage.setGameFolder(this, null);
            build();
        });
        File old = Storage.oldGameFolder(this);
        // Offered only when an old folder exists and differs from the folder now in use.
        if (old != null && !old.equals(Storage.gameFolder(this))) {
            Ui.button(this, content, "Use the game found in " + old, false, v -> {
                Storage.setGameFolder(this, old);
                build();
            });
        }
    }

    private void buildInstall() {
        Ui.section(this, content, "Install from a disc image");
        // While an install runs, the section shows progress and Cancel and returns early, so no
        // second install can be started from here.
        if (installer != null) {
            progress = Ui.card(this, content);
            showProgress();
            // Only raises the flag; the install thread ends and posts its result, which clears
            // installer and rebuilds the screen.
            Ui.button(this, content, "Cancel", false, v -> installer.cancel.set(true));
            return;
        }
        Ui.button(this, content, Storage.isGameInstalled(this) ? "Install again from a disc image"
                : "Install from a disc image", false, v -> pick(PICK_ISO, false));
    }

    private void showProgress() {
        // Example: 1073741824 of 4294967296 bytes shows "25% (1024 of 4096 MB)", since shifting by
        // 20 divides by 1048576; a total of 0 shows the reading text and avoids dividing by zero.
        long total = installer.bytesTotal.get();
        long done = installer.bytesDone.get();
        progress.setText(total > 0 ? "Installing: " + (done * 100 / total) + "% (" + (done >> 20)
                + " of " + (total >> 20) + " MB)" : "Reading the disc image...");
    }

    /**
     * Polls every 500 ms and stops once installer is null; because build replaces progress, each
     * tick updates the card currently on screen.
     */
    private void updateProgress() {
        if (installer == null) return;
        showProgress();
        handler.postDelayed(this::updateProgress, 500);
    }

    private void buildGameSettings() {
        Ui.section(this, content, "Game settings");
        // The fallback is the value assumed when none is stored; a stored value missing from the
        // list selects no row.
        numberPicker("Frame rate", GameSettings.FRAME_RATE, 30, new int[]{30, 60},
                new String[]{"30 fps", "60 fps"}, null);
        // The note is shown only for a row above Off while Lossless.dll is missing; row 0 gets no
        // note.
        numberPicker("Frame generation", GameSettings.FRAME_GENERATION, 0, new int[]{0, 1, 2, 3},
                new String[]{"Off", "2x", "3x", "4x"}, i -> i > 0 && !FrameGeneration.hasDll(this)
                        ? "Needs Lossless.dll, see Frame generation below." : null);
        flagPicker("Frame generation performance mode", GameSettings.FRAME_GENERATION_PERFORMANCE, false);
        numberPicker("Frame generation flow scale", GameSettings.FRAME_GENERATION_FLOW, 100,
                new int[]{100, 75, 50, 25}, new String[]{"100%", "75%", "50%", "25%"}, null);
        numberPicker("Resolution scale", GameSettings.RESOLUTION_SCALE, 1, new int[]{1, 2, 3},
                new String[]{"1x", "2x", "3x"}, null);
        textPicker("Present effect", GameSettings.PRESENT_EFFECT, new String[]{"none", "fxaa", "fsr"},
                new String[]{"None", "FXAA", "FSR"});
        numberPicker("Frames in flight", GameSettings.FRAMES_IN_FLIGHT, 2, new int[]{1, 2, 3},
                new String[]{"1", "2", "3"}, null);
        flagPicker("GPU timestamps", GameSettings.GPU_TIMING, false);
        flagPicker("Write a profile", GameSettings.PROFILE, false);
        textPicker("Readback resolve", GameSettings.READBACK, new String[]{"smart", "fast", "some", "none"},
                new String[]{"Smart", "Fast", "Some", "None"});
        flagPicker("Smart readback: skip steady frames", GameSettings.READBACK_SKIP, false);
        numberPicker("Audio queue", GameSettings.AUDIO_QUEUE, 8, new int[]{4, 8, 16},
                new String[]{"4 frames", "8 frames", "16 frames"}, null);
        numberPicker("Audio buffer", GameSettings.AUDIO_BUFFER, 512, new int[]{256, 512, 1024},
                new String[]{"256 samples", "512 samples", "1024 samples"}, null);
        numberPicker("Audio dump", GameSettings.AUDIO_DUMP_SECONDS, 0, new int[]{0, 10, 30, 60},
                new String[]{"Off", "10 s", "30 s", "60 s"}, null);
    }

    private void buildOptions() {
        Ui.section(this, content, "App options");
        // The stored counter value is used directly as the row index, and the chosen index is
        // stored back unchanged.
        picker("FPS counter", new String[]{"Off", "FPS", "FPS and device stats"},
                GameActivity.fpsCounter(this), i -> GameActivity.setFpsCounter(this, i), null);
        // An empty string stands for the SDL choice; a stored driver not in this list gives -1, so
        // no row is marked.
        String[] drivers = {"openslES", "aaudio", ""};
        picker("Audio driver", new String[]{"OpenSL ES", "AAudio", "Chosen by SDL"},
                indexOf(drivers, GameActivity.audioDriver(this)),
                i -> GameActivity.setAudioDriver(this, drivers[i]), null);
        String[] touch = {GameActivity.TOUCH_AUTO, GameActivity.TOUCH_ON, GameActivity.TOUCH_OFF};
        picker("Touch controls", new String[]{"Auto", "On", "Off"},
                indexOf(touch, GameActivity.touchControls(this)),
                i -> GameActivity.setTouchControls(this, touch[i]),
                i -> i == 0 ? "Shown when no controller is connected, hidden on controller input." : null);
        // The stored boolean picks row 1 for true and row 0 for false; choosing row 1 stores true.
        picker("Touch vibration", OFF_ON, GameActivity.touchVibration(this) ? 1 : 0,
                i -> GameActivity.setTouchVibration(this, i == 1), null);
        picker("Performance hints", OFF_ON, PerformanceHints.enabled(this) ? 1 : 0,
                i -> PerformanceHints.setEnabled(this, i == 1), null);
        Ui.button(this, content, "Edit touch layout", false, v -> editTouchLayout());
    }

    private void buildGpuDriver() {
        Ui.section(this, content, "GPU driver");
        TextView gpu = Ui.card(this, content);
        // Before the query returns, the card says checking and the thread is started once; the
        // result then rebuilds the screen with the name.
        if (gpuName == null) {
            gpu.setText("GPU: checking...");
            if (!gpuQueried) {
                gpuQueried = true;
                // GpuInfo queries EGL only off the main thread.
                new Thread(() -> {
                    String name = GpuInfo.name(this);
                    // The name is handed back to the main thread, since only that thread may set
                    // gpuName and rebuild the views.
                    handler.post(() -> {
                        gpuName = name;
                        build();
                    });
                }, "gpu-info").start();
            }
        } else {
            // An empty name from GpuInfo is shown as unknown, followed by the GPU family from
            // gpuKind.
            gpu.setText("GPU: " + (gpuName.isEmpty() ? "unknown" : gpuName) + gpuKind());
        }
        String driver = GpuDriver.displayName(this);
        Ui.card(this, content).setText(driver != null ? "Custom driver: " + driver
                : "No custom driver installed; the system driver is used.");
        if (driver != null && GpuDriver.blockedOnThisGpu(this)) {
            Ui.card(this, content).setText("This driver only works on Adreno GPUs."
                    + " The system driver is used instead.");
        }
        Ui.button(this, content, "Install a driver (.zip or .so)", false, v -> pick(PICK_DRIVER, false));
        // The switch, the Turnip mode and Remove apply only to an installed custom driver.
        if (driver == null) return;
        picker("Use the custom driver", OFF_ON, GpuDriver.enabled(this) ? 1 : 0,
                i -> GpuDriver.setEnabled(this, i == 1), null);
        if (GpuDriver.isTurnip(this)) {
            // The empty string is the Default row; a stored mode not in this list leaves no row
            // marked.
            String[] modes = {"", "sysmem", "gmem"};
            picker("Turnip debug mode", new String[]{"Default", "sysmem", "gmem"},
                    indexOf(modes, GpuDriver.turnipMode(this)),
                    i -> GpuDriver.setTurnipMode(this, modes[i]), null);
        }
        Ui.button(this, content, "Remove the custom driver", false, v -> {
            GpuDriver.remove(this);
            build();
        });
    }

    /**
     * Checks in order and returns the first match, so an Adreno GPU is never also tested as Mali
     * or Xclipse; no match gives an empty suffix.
     */
    private String gpuKind() {
        if (GpuInfo.isAdreno(this))
            return GpuInfo.isFlagshipAdreno(this) ? " (Adreno 730 or later)" : " (Adreno)";
        if (GpuInfo.isMali(this)) return " (Mali)";
        if (GpuInfo.isXclipse(this)) return " (Xclipse)";
        return "";
    }

    private void buildFrameGeneration() {
        Ui.section(this, content, "Frame generation");
        boolean present = FrameGeneration.hasDll(this);
        Ui.card(this, content).setText(present ? "Lossless.dll is imported."
                : "Frame generation needs your copy of Lossless.dll.");
        Ui.button(this, content, "Import Lossless.dll", false, v -> pick(PICK_DLL, false));
        // Remove appears only while the DLL is present; Import stays, so a new copy can replace
        // it.
        if (present) Ui.button(this, content, "Remove Lossless.dll", false, v -> {
            FrameGeneration.remove(this);
            build();
        });
    }

    private void buildDlc() {
        Ui.section(this, content, "Downloadable content");
        List<String> installed = Dlc.installed(this);
        // counts[0] is the number of packages waiting and counts[1] the number that failed, as the
        // card below reports them.
        int[] counts = Dlc.pendingAndFailed(this);
        Ui.card(this, content).setText((installed.isEmpty() ? "No content installed."
                : "Installed:\n" + String.join("\n", installed)) + "\nWaiting to install: "
                + counts[0] + "\nFailed to install: " + counts[1]);
        Ui.button(this, content, "Add content packages", false, v -> pick(PICK_DLC, true));
        // Shown when anything is installed, waiting or failed, so failed entries can be cleared
        // too.
        if (!installed.isEmpty() || counts[0] + counts[1] > 0)
            Ui.button(this, content, "Remove all content", false, v -> {
                Dlc.removeAll(this);
                build();
            });
    }

    /** Shows the touch controls in edit mode over the screen, with Reset and Save. */
    private void editTouchLayout() {
        // Drawn over the whole page with addContentView; Save is the only way shown here that
        // removes it again.
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Ui.BACKGROUND);
        // The listener does nothing, since the controls are only placed and saved here and send no
        // input.
        TouchControls controls = new TouchControls(this, false, (b, mx, my, ax, ay, lt, rt) -> {});
        controls.setEditing(true);
        overlay.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        Ui.button(this, bar, "Reset", false, v -> controls.resetLayout());
        Ui.button(this, bar, "Save", true, v -> {
            controls.saveLayout();
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            message = "Touch layout saved.";
            build();
        });
        overlay.addView(bar, new FrameLayout.LayoutParams(Ui.dp(this, 160),
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL));
        addContentView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void play() {
        // When LaunchGuard reports an override, its detail becomes the top message; otherwise the
        // old message is cleared before the game starts.
        LaunchGuard.Override override = LaunchGuard.prepare(this);
        message = override.state != LaunchGuard.Override.NONE ? override.detail : null;
        startActivity(new Intent(this, GameActivity.class));
        build();
    }

    private void pick(int request, boolean multiple) {
        // Any MIME type may be chosen from openable documents; several may be picked only when
        // multiple is true, which is the DLC case.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick or a result without data leaves the message and the screen unchanged.
        if (result != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // Cleared first so the message shows only this pick's outcome; a branch that sets nothing
        // leaves none.
        message = null;
        try {
            if (request == PICK_FOLDER) {
                // treeFolder gives null for a tree id without a volume prefix, which is reported
                // instead of stored.
                File folder = treeFolder(uri);
                if (folder == null) message = "This folder can't be used as the game folder.";
                else Storage.setGameFolder(this, folder);
            } else if (request == PICK_ISO) {
                install(uri);
            } else if (request == PICK_DRIVER) {
                // The .zip test ignores case, so "Driver.ZIP" installs as an archive; any other
                // name installs as a single library under that name.
                String name = Dlc.displayName(this, uri);
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // openInputStream may return null; it becomes an IOException so the catch
                    // below reports it like other failures.
                    if (in == null) throw new IOException("Could not open " + name + ".");
                    if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) GpuDriver.install(this, in);
                    else GpuDriver.installLibrary(this, in, name);
                }
                message = "Installed " + GpuDriver.displayName(this) + ".";
            } else if (request == PICK_DLL) {
                FrameGeneration.importDll(this, uri);
            } else if (request == PICK_DLC) {
                queueDlc(data);
            }
        } catch (IOException e) {
            message = describe(e);
        }
        build();
    }

    /** Queues each picked package; a refused one doesn't stop the others. */
    private void queueDlc(Intent data) {
        ClipData clip = data.getClipData();
        // With one picked file the result may have no ClipData, and the single Uri is read from
        // getData instead; count is then 1.
        int count = clip != null ? clip.getItemCount() : 1;
        StringBuilder report = new StringBuilder();
        int added = 0;
        for (int i = 0; i < count; i++) {
            Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
            try {
                Dlc.queue(this, uri);
                added++;
            } catch (IOException e) {
                // A failed package adds a line with its name and the reason, and the loop goes on.
                // Example: 3 picked, 1 refused gives "Added 2 of 3 packages." plus one report
                // line.
                report.append('\n').append(Dlc.displayName(this, uri)).append(": ").append(describe(e));
            }
        }
        message = "Added " + added + " of " + count + " packages." + report;
    }

    private void install(Uri uri) throws IOException {
        // Opened on the main thread so a failure to open reaches onActivityResult's catch before
        // any thread starts.
        ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) throw new IOException("Could not open the disc image.");
        IsoInstaller job = new IsoInstaller();
        // Read on the main thread before the thread starts, so the job installs into the folder
        // chosen at this moment.
        File target = Storage.gameFolder(this);
        // Set before onActivityResult's build, which then shows the progress card and Cancel
        // instead of the install button.
        installer = job;
        new Thread(() -> {
            String result;
            // The try-with-resources takes ownership of the descriptor and closes it, the stream
            // and the channel when the job ends or fails.
            try (ParcelFileDescriptor owned = descriptor;
                 FileInputStream in = new FileInputStream(owned.getFileDescriptor());
                 FileChannel channel = in.getChannel()) {
                job.install(channel, target);
                result = "The game was installed in " + target + ".";
            } catch (IOException e) {
                result = describe(e);
            }
            // A final copy, since the posted lambda cannot capture result, which is assigned in
            // two branches.
            String done = result;
            handler.post(() -> {
                // Clearing installer ends the updateProgress loop and brings the install button
                // back on the rebuild.
                installer = null;
                message = done;
                build();
            });
        }, "iso-install").start();
        // Starts the progress polling; the first update comes 500 ms after the thread is started.
        handler.postDelayed(this::updateProgress, 500);
    }

    /** The path of a picked folder tree, such as "primary:Games/X" on the shared storage. */
    static File treeFolder(Uri tree) {
        // Splits the tree id at its first colon into volume and path. Example: "primary:Games/X"
        // gives the external storage directory plus Games/X, and "ABCD-1234:Music" gives
        // /storage/ABCD-1234/Music.
        String id = DocumentsContract.getTreeDocumentId(tree);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon);
        File root = volume.equals("primary") ? Environment.getExternalStorageDirectory()
                : new File("/storage", volume);
        // An id that ends at the colon, such as "primary:", selects the volume root itself.
        return colon + 1 == id.length() ? root : new File(root, id.substring(colon + 1));
    }

    static String describe(Exception e) {
        // Falls back to toString, which names the exception class, when the exception has no
        // message.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private void numberPicker(String title, String key, int fallback, int[] values, String[] labels,
            IndexNote note) {
        // Picks the last index whose value equals the stored one. Example: a stored frame rate of
        // 45 matches neither 30 nor 60, so selected stays -1 and no row is marked.
        int current = GameSettings.get(this, key, fallback);
        int selected = -1;
        for (int i = 0; i < values.length; i++) if (values[i] == current) selected = i;
        picker(title, labels, selected, i -> GameSettings.set(this, key, values[i]), note);
    }

    private void flagPicker(String title, String key, boolean fallback) {
        // The stored flag picks row 1 for true and row 0 for false.
        picker(title, OFF_ON, GameSettings.getFlag(this, key, fallback) ? 1 : 0,
                i -> GameSettings.setFlag(this, key, i == 1), null);
    }

    private void textPicker(String title, String key, String[] values, String[] labels) {
        // indexOf gives -1 when the stored text is not among the values, so no row is marked.
        picker(title, labels, indexOf(values, GameSettings.getText(this, key)),
                i -> GameSettings.setText(this, key, values[i]), null);
    }

    private static int indexOf(String[] values, String value) {
        // Compares with equals on the array's element, so a null value matches nothing and gives
        // -1.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    /**
     * One of several rows: the header names the setting and its choice, the rows offer the
     * choices, and the footer under the separator shows the chosen row's note or a failure.
     * indices[0] holds the chosen row, -1 when the stored value matches none.
     */
    private void picker(String title, String[] labels, int selected, IndexAction action, IndexNote note) {
        // The plain title is kept as the tag because show rewrites the header text from it on
        // every change.
        TextView header = Ui.text(this, content, title, Ui.TEXT, 15);
        header.setTag(title);
        header.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 2));
        // A one-element array shared by every row's listener, so a choice made through one row is
        // seen when any other row redraws.
        int[] indices = {selected};
        TextView[] rows = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            rows[i] = Ui.card(this, content);
            rows[i].setText(labels[i]);
        }
        View separator = new View(this);
        separator.setBackgroundColor(Ui.BORDER);
        content.addView(separator, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
        TextView footer = Ui.text(this, content, "", Ui.MUTED, 13);
        for (int i = 0; i < labels.length; i++) {
            // Each row's listener gets the same shared views and array, plus its own index.
            rows[i].setOnClickListener(new LauncherActivityClickListener(this, indices, i, rows,
                    header, separator, action, note, footer));
        }
        // Draws the stored choice once, with no failure, before any click.
        show(indices, rows, header, separator, note, footer, null);
    }

    static void chooseRow(LauncherActivity activity, int[] indices,
            int index, TextView[] rows, TextView header, View separator, IndexAction action,
            IndexNote note, TextView footer, View view) {
        String failure = null;
        try {
            // The action runs first; indices changes only if it succeeds, so a failed choice keeps
            // the old row highlighted.
            action.apply(index);
            indices[0] = index;
        } catch (IOException e) {
            failure = describe(e);
        }
        show(indices, rows, header, separator, note, footer, failure);
    }

    private static void show(int[] indices, TextView[] rows, TextView header, View separator,
            IndexNote note, TextView footer, String failure) {
        // chosen is -1 when nothing matches: no row is highlighted, the header shows only the
        // title and no note is asked for.
        int chosen = indices[0];
        for (int i = 0; i < rows.length; i++) {
            rows[i].setSelected(i == chosen);
            rows[i].setTextColor(i == chosen ? Ui.TEXT : Ui.MUTED);
            rows[i].setBackground(Ui.panel(rows[i].getContext(), i == chosen ? Ui.ACCENT : Ui.PANEL));
        }
        header.setText(header.getTag() + (chosen >= 0 ? ": " + rows[chosen].getText() : ""));
        // A failure wins over the note, and the note is asked for only when a row is chosen.
        String text = failure != null ? failure : chosen >= 0 && note != null ? note.note(chosen) : null;
        footer.setText(text != null ? text : "");
        // The footer and the separator above it are hidden together when there is no text, so an
        // empty picker ends at its last row.
        footer.setVisibility(text != null ? View.VISIBLE : View.GONE);
        separator.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }
}
