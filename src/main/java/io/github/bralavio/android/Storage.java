/*
 * Resolves where the emulator home, game files and override libraries live, using public storage
 * when all-files access is granted and app-specific directories otherwise. The game folder comes
 * from a saved "ui" preference, then falls back through two default locations, detected by the
 * presence of default.xex. prepare() creates home and the user drive folders, and writes the
 * config from the bundled asset only once, substituting the home path.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Storage layout:
//   BralaVio/                   emulator home
//     BralaVio.toml             written once, never overwritten after
//     user/{cache,cache0,cache1,scratch}/   created by prepare()
final class Storage {
    // Patch library file names, in priority order.
    static final String[] OVERRIDE_LIBRARY_NAMES =
            {"libmain.so", "libfncreborn.so", "libfnc_core.so"};

    private Storage() {
    }

    static boolean hasAllFilesAccess() {
        return Environment.isExternalStorageManager();
    }

    static File home(Context context) {
        if (hasAllFilesAccess()) {
            return new File(Environment.getExternalStorageDirectory(), "BralaVio");
        }
        File external = context.getExternalFilesDir(null);
        // When external app storage is unavailable, the internal files dir serves as home.
        return external != null ? external : context.getFilesDir();
    }

    // App-private default game location; no permission needed.
    static File defaultGameFolder(Context context) {
        File external = context.getExternalFilesDir(null);
        return new File(external != null ? external : context.getFilesDir(), "game");
    }

    // The folder the picker selected, or the default location.
    static File gameFolder(Context context) {
        String path = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getString("game_folder", "");
        // A saved path is returned without checking that it holds a game; an empty string means
        // nothing has been saved.
        if (!path.isEmpty()) return new File(path);
        File fallback = defaultGameFolder(context);
        if (new File(fallback, "default.xex").isFile()) return fallback;
        // Fall back to a game copied into the internal files dir.
        File legacyGame = new File(context.getFilesDir(), "game");
        if (new File(legacyGame, "default.xex").isFile()) return legacyGame;
        // With no game in either location, the app-private default is returned so callers still
        // get a destination.
        return fallback;
    }

    // null selects the app-private default location.
    static void setGameFolder(Context context, File folder) {
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putString("game_folder", folder != null ? folder.getAbsolutePath() : "")
                .apply();
    }

    // The first non-empty patch library found in the game folder, its lib/ or
    // arm64-v8a/ subfolder, or null if there is none.
    static File externalLibrary(Context context) {
        File game = gameFolder(context);
        // Search order is the folder itself, then lib/, then arm64-v8a/, with names tried in array
        // order inside each, so the first hit wins.
        for (File dir : new File[]{game, new File(game, "lib"),
                new File(game, "arm64-v8a")}) {
            for (String name : OVERRIDE_LIBRARY_NAMES) {
                File candidate = new File(dir, name);
                // Zero-length files are skipped, so the search moves on to the next candidate.
                if (candidate.isFile() && candidate.length() > 0) return candidate;
            }
        }
        return null;
    }

    // The game folder under the emulator home, or null if it holds no game.
    static File oldGameFolder(Context context) {
        // Because home() depends on all-files access, this can return a different result after
        // that permission changes.
        File legacy = new File(home(context), "game");
        return new File(legacy, "default.xex").isFile() ? legacy : null;
    }

    static boolean isGameInstalled(Context context) {
        return new File(gameFolder(context), "default.xex").isFile();
    }

    static void prepare(Context context) throws IOException {
        File home = home(context);
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new IOException("Could not create " + home);
        }
        createUtilityDrives(home);
        File config = new File(home, "BralaVio.toml");
        // An existing config is never overwritten, so edits survive, while the drive folders are
        // still ensured on every call.
        if (config.exists()) return;
        try (InputStream in = context.getAssets().open("BralaVio.toml");
             FileOutputStream out = new FileOutputStream(config)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("@HOME@", home.getAbsolutePath());
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void createUtilityDrives(File home) {
        File user = new File(home, "user");
        for (String drive : new String[]{"cache", "cache0", "cache1", "scratch"}) {
            File dir = new File(user, drive);
            // A failure here is only logged, unlike the home directory, which throws.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.w("BralaVio", "Could not create " + dir);
            }
        }
    }

    static boolean hasSettings(Context context) {
        return new File(home(context), "BralaVio.toml").isFile();
    }
}
