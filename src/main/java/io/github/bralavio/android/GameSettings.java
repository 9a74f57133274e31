/*
 * Reads and rewrites single key lines of the TOML settings file under Storage.home using regular
 * expressions, not a TOML parser. Each getter reads the whole file as UTF-8 and matches the first
 * line that starts with the key and an equals sign. It falls back when the file is missing or no
 * line matches. Each setter calls Storage.prepare, replaces only the value in that first match or
 * inserts a new line before the first table, and writes the whole text back. Integer, quoted-text
 * and true/false values each have their own pattern, so a key is found only when its value has the
 * shape the caller asks for. migrateText chains its rules on the text, and migrate writes only when
 * the result differs.
 */
package io.github.bralavio.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes game settings directly in BralaVio.toml.
 *
 * <p>The value of an existing key is rewritten in place and the rest of the file is left
 * untouched; a missing key is added at the top level, before the first table.</p>
 *
 * <p>{@link #migrate} rewrites stale settings and leaves the file alone when nothing changes.</p>
 */
final class GameSettings {

    /** {@code true} enables Vulkan GPU timestamps. */
    static final String GPU_TIMING = "vulkan_gpu_timing";
    static final String FRAMES_IN_FLIGHT = "vulkan_frames_in_flight";

    static final String FRAME_RATE = "fnc_frame_rate";
    static final String FRAME_GENERATION = "fnc_frame_generation";
    static final String FRAME_GENERATION_PERFORMANCE = "fnc_frame_generation_performance";
    static final String FRAME_GENERATION_FLOW = "fnc_frame_generation_flow_scale";

    static final String RESOLUTION_SCALE = "resolution_scale";
    static final String PRESENT_EFFECT = "present_effect";

    static final String PROFILE = "fnc_profile";

    /** The console's in-game language. */
    static final String USER_LANGUAGE = "user_language";
    /** 1 = English. */
    static final int ENGLISH = 1;

    /**
     * READBACK is a quoted-string key read through textLine, while READBACK_SKIP is a true/false
     * key read through flagLine; migrateText changes them together.
     */
    static final String READBACK = "readback_resolve";
    static final String READBACK_SKIP = "readback_resolve_smart_skip_steady";

    static final String AUDIO_DUMP_SECONDS = "audio_dump_seconds";

    static final String AUDIO_QUEUE = "audio_maxqframes";
    static final String AUDIO_BUFFER = "audio_device_sample_frames";

    static final String BUTTON_MAP = "pad_button_map";

    private GameSettings() {}

    private static File file(Context context) {
        return new File(Storage.home(context), "BralaVio.toml");
    }

    /**
     * Group 1 keeps the key, spaces and equals sign, so a replacement keeps the line's spacing;
     * group 2 is an optional minus sign and digits. With (?m), ^ matches at every line start. The
     * required \s*= stops a longer key such as fnc_frame_generation_performance from matching
     * fnc_frame_generation.
     */
    private static Pattern line(String key) {
        return Pattern.compile("(?m)^(" + Pattern.quote(key) + "\\s*=\\s*)(-?\\d+)");
    }

    /** The integer value of {@code key}, or {@code fallback} if it is not set. */
    static int get(Context context, String key, int fallback) {
        try {
            // A missing file throws IOException here and yields fallback.
            String text = new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
            Matcher match = line(key).matcher(text);
            // Only the first matching line counts, even if it sits inside a table. Digits too long
            // for an int, such as 3000000000, throw NumberFormatException and also yield fallback.
            return match.find() ? Integer.parseInt(match.group(2)) : fallback;
        } catch (IOException | NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Group 2 captures the text after the opening quote up to the next double quote on the same
     * line.
     */
    private static Pattern textLine(String key) {
        return Pattern.compile("(?m)^(" + Pattern.quote(key) + "\\s*=\\s*)\"([^\"\n]*)\"");
    }

    /** The value of a quoted key, or the empty string when it is not set. */
    static String getText(Context context, String key) {
        try {
            String text = new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
            Matcher match = textLine(key).matcher(text);
            // An explicit empty value ("") and an unset key both return the empty string, so
            // callers can't tell them apart.
            return match.find() ? match.group(2) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Rewrite a quoted key's value, adding the key when it is absent. Escapes nothing.
     */
    static void setText(Context context, String key, String value) throws IOException {
        // Unlike the getters, a missing or unreadable file here propagates IOException to the
        // caller.
        Storage.prepare(context);
        File file = file(context);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher match = textLine(key).matcher(text);
        // replaceFirst resets the matcher and replaces the same first match that find located.
        // quoteReplacement stops a $ or \ in the value from being read as a group reference. When
        // the key is absent it goes before the first table, and a newline is added first if the
        // text lacks a trailing one, so "a = 1" becomes "a = 1\nkey = \"v\"\n".
        String updated = match.find()
                ? match.replaceFirst(Matcher.quoteReplacement(match.group(1) + "\"" + value + "\""))
                : insertTopLevel(text, key + " = \"" + value + "\"\n", false);
        Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
    }

    /** Rewrite a key's value, adding the key when it is absent. */
    static void set(Context context, String key, int value) throws IOException {
        Storage.prepare(context);
        File file = file(context);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher match = line(key).matcher(text);
        // Only the digits of group 2 are swapped, so anything after them on the line, such as a
        // trailing comment, survives.
        String updated = match.find()
                ? match.replaceFirst(Matcher.quoteReplacement(match.group(1) + value))
                : insertTopLevel(text, key + " = " + value + "\n", false);
        Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
    }

    private static Pattern flagLine(String key) {
        // Matches only lowercase true or false; getFlag compares group 2 with "true".
        return Pattern.compile("(?m)^(" + Pattern.quote(key) + "\\s*=\\s*)(true|false)");
    }

    /** The boolean value of {@code key}, or {@code fallback} if it is not set. */
    static boolean getFlag(Context context, String key, boolean fallback) {
        try {
            String text = new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
            Matcher match = flagLine(key).matcher(text);
            return match.find() ? match.group(2).equals("true") : fallback;
        } catch (IOException e) {
            return fallback;
        }
    }

    /** Rewrite a boolean key's value, adding the key when it is absent. */
    static void setFlag(Context context, String key, boolean value) throws IOException {
        Storage.prepare(context);
        File file = file(context);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher match = flagLine(key).matcher(text);
        String updated = match.find()
                ? match.replaceFirst(Matcher.quoteReplacement(match.group(1) + value))
                : insertTopLevel(text, key + " = " + value + "\n", false);
        Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
    }

    /** Apply every migration. Returns true when the file was rewritten. */
    static boolean migrate(Context context) throws IOException {
        Storage.prepare(context);
        File file = file(context);
        String before = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Returning early when nothing changed leaves the file and its modification time untouched
        // on every later launch.
        String after = migrateText(before);
        if (after.equals(before)) return false;

        // The new text goes to a .tmp sibling and is renamed over the original, so an interrupted
        // write affects only the temporary file. If renameTo fails, the text is written directly
        // and the temporary file is removed.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(temporary.toPath(), after.getBytes(StandardCharsets.UTF_8));
        if (!temporary.renameTo(file)) {
            Files.write(file.toPath(), after.getBytes(StandardCharsets.UTF_8));
            temporary.delete();
        }
        return true;
    }

    /** The rules of {@link #migrate}, applied to the file's text. */
    static String migrateText(String text) {
        // Pin the console language to English.
        Matcher language = line(USER_LANGUAGE).matcher(text);
        // Any other number, such as user_language = 3, becomes 1 and keeps the original spacing.
        if (language.find()) {
            if (!language.group(2).equals(String.valueOf(ENGLISH))) {
                text = language.replaceFirst(
                        Matcher.quoteReplacement(language.group(1) + ENGLISH));
            }
        } else {
            // Passing true places the key and its comment above the existing root keys, and always
            // ahead of the first table header.
            text = insertTopLevel(text, "# Console language: 1 = English. Kept at 1 by the launcher.\n"
                    + USER_LANGUAGE + " = " + ENGLISH + "\n\n", true);
        }

        // Replace a stale readback mode ("none", "fast", "some" or empty) with "smart".
        Matcher resolve = textLine(READBACK).matcher(text);
        // migrateSkip is true only when this pass changed or added the readback mode, so the skip
        // flag is forced off only then. A file already on "smart", or on any other mode, keeps the
        // user's skip value. That makes a second run a no-op.
        boolean migrateSkip;
        if (resolve.find()) {
            String choice = resolve.group(2);
            // The comparisons are exact and case-sensitive. "fast" becomes "smart" and sets
            // migrateSkip, while "Fast" is left as it is.
            boolean unset = choice.equals("none") || choice.equals("fast") || choice.equals("some")
                    || choice.isEmpty();
            migrateSkip = unset;
            if (unset) {
                text = resolve.replaceFirst(
                        Matcher.quoteReplacement(resolve.group(1) + "\"smart\""));
            }
        } else {
            // Passing false puts the key at the end of the root section: before the first table,
            // or at the end of the file if there is none.
            text = insertTopLevel(text, READBACK + " = \"smart\"\n", false);
            migrateSkip = true;
        }

        // Where the resolve mode was migrated, turn the steady-state skip off as well.
        if (migrateSkip) {
            Matcher skip = flagLine(READBACK_SKIP).matcher(text);
            if (skip.find()) {
                text = skip.replaceFirst(Matcher.quoteReplacement(skip.group(1) + "false"));
            } else {
                text = insertTopLevel(text, READBACK_SKIP + " = false\n", false);
            }
        }
        return text;
    }

    /**
     * Insert a key before the first table. Appending would place a top-level key inside whatever
     * table the file ends in. When {@code beforeTopLevelKeys} is set the key goes above any keys
     * already present at the root.
     */
    private static String insertTopLevel(String text, String inserted, boolean beforeTopLevelKeys) {
        // Finds the first line whose first non-space character is '[', which is a table or
        // array-of-tables header.
        Matcher table = Pattern.compile("(?m)^\\s*\\[").matcher(text);
        int index = text.length();

        if (beforeTopLevelKeys) {
            // The first bare key followed by '=' may lie after a table, so the table check below
            // takes the earlier of the two positions. For "a = 1\n[t]\nb = 2", passing true gives
            // index 0. Passing false gives 6, the start of "[t]", so the key lands after "a =
            // 1\n".
            Matcher root = Pattern.compile("(?m)^[A-Za-z_][A-Za-z0-9_]*\\s*=").matcher(text);
            if (root.find()) index = root.start();
        }
        if (table.find() && table.start() < index) index = table.start();

        String before = text.substring(0, index);
        // With no table and no trailing newline, index is the text length, so a newline is added
        // to make the inserted text start on its own line.
        if (!before.isEmpty() && !before.endsWith("\n")) before += "\n";
        return before + inserted + text.substring(index);
    }
}
