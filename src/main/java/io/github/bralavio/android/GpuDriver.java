/*
 * Manages one optional replacement Vulkan driver kept in files/gpu_driver, plus two switches in
 * the "gpu" SharedPreferences: use it or not, and a mode string. installLibrary wraps a single
 * library file, and install unpacks a zip. Both fill the gpu_driver.new staging directory under
 * size and count limits, swap it in by rename only after writing or validating it, switch the
 * custom driver on, and always delete the staging directory. Lookups read meta.json through
 * readMeta, which turns a missing or malformed file into null. library adds the enabled switch and
 * a GPU check on top of installedLibrary's file check.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement Vulkan drivers.
 *
 * <p>A driver is a directory holding {@code meta.json} and the library it names.
 *
 * <p>{@link #install} stages into a sibling directory and swaps it in only when the package
 * validates, so a failed install never leaves a half-written driver in {@link #folder}.
 */
final class GpuDriver {

    /**
     * The limit is 512 MiB counted across all bytes written, not per entry, so the files of a
     * package share it.
     */
    private static final long MAX_PACKAGE_BYTES = 512L * 1024 * 1024;

    /**
     * Counts only the entries actually extracted; directories and skipped names don't count.
     */
    private static final int MAX_FILES = 64;

    private GpuDriver() {}

    static File folder(Context context) {
        return new File(context.getFilesDir(), "gpu_driver");
    }

    static boolean enabled(Context context) {
        // Defaults to true, so an installed driver is used until the user switches it off.
        return context.getSharedPreferences("gpu", Context.MODE_PRIVATE).getBoolean("use_custom", true);
    }

    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("gpu", Context.MODE_PRIVATE)
                .edit().putBoolean("use_custom", enabled).apply();
    }

    /** The installed driver's library, or null when nothing is installed. Ignores the setting. */
    static File installedLibrary(Context context) {
        JSONObject meta = readMeta(folder(context));
        if (meta == null) return null;
        // optString gives "" when libraryName is missing, and that resolves to the folder itself,
        // which isFile rejects, so null is returned.
        File library = new File(folder(context), meta.optString("libraryName"));
        return library.isFile() ? library : null;
    }

    /**
     * Install a single Vulkan library as the active driver, writing a {@code meta.json} for it.
     *
     * @param fileName the picked file's name, used to name the library.
     */
    static void installLibrary(Context context, InputStream in, String fileName)
            throws IOException {
        // getName drops any directory part, so "downloads/libfoo" becomes "libfoo", and the check
        // below makes it "libfoo.so". A null or empty name falls back to the default.
        String name = new File(fileName == null || fileName.isEmpty() ? "libvulkan_custom.so"
                : fileName).getName();
        if (!name.endsWith(".so")) name += ".so";

        File staging = new File(context.getFilesDir(), "gpu_driver.new");
        // Clears leftovers from an interrupted earlier attempt so that mkdirs can succeed.
        deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("Could not create " + staging + ".");
        try {
            long total = 0;
            byte[] buffer = new byte[64 * 1024];
            try (FileOutputStream out = new FileOutputStream(new File(staging, name))) {
                for (int read; (read = in.read(buffer)) > 0; ) {
                    total += read;
                    // total includes the chunk before it is written, so a chunk that crosses the
                    // limit never reaches disk.
                    if (total > MAX_PACKAGE_BYTES)
                        throw new IOException("This file is too large to be a GPU driver.");
                    out.write(buffer, 0, read);
                }
            }

            JSONObject meta = new JSONObject();
            try {
                meta.put("schemaVersion", 1);
                // Removes ".so" from the name, so "libvulkan_custom.so" gets the name
                // "libvulkan_custom". The empty driverVersion makes displayName show the name
                // alone.
                meta.put("name", name.replace(".so", ""));
                meta.put("libraryName", name);
                meta.put("driverVersion", "");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            Files.write(new File(staging, "meta.json").toPath(),
                    meta.toString().getBytes(StandardCharsets.UTF_8));

            // The old folder is removed first so the rename has a free target. If the rename still
            // fails, the old driver is already gone and the caller gets the IOException.
            deleteRecursively(folder(context));
            if (!staging.renameTo(folder(context)))
                throw new IOException("Could not install the driver.");
            setEnabled(context, true);
        } finally {
            // After a successful rename the staging directory no longer exists, so this only
            // cleans up after a failure.
            deleteRecursively(staging);
        }
    }

    /**
     * The library the console must boot, or null for the system driver: when the custom driver is
     * off, not installed, or an Adreno driver on a GPU that is not an Adreno.
     */
    static File library(Context context) {
        if (!enabled(context)) return null;
        JSONObject meta = readMeta(folder(context));
        if (meta == null) return null;
        File library = new File(folder(context), meta.optString("libraryName"));
        if (!library.isFile()) return null;

        // A driver that passes every file check can still be refused here; the log names the GPU
        // so the fallback to the system driver can be traced.
        if (blockedOnThisGpu(context)) {
            Log.w("BralaVio",
                    "Custom driver " + library.getName()
                            + " is an Adreno (Turnip) driver; using the system driver on "
                            + GpuInfo.name(context));
            return null;
        }
        return library;
    }

    /** True when this is an Adreno-only driver and the device is not one. */
    static boolean blockedOnThisGpu(Context context) {
        String gpu = GpuInfo.name(context);
        // An empty GPU name, as GpuInfo.name returns on the main thread before any query, never
        // blocks the driver, so it is kept when the GPU is unknown.
        return !gpu.isEmpty() && !gpu.contains("Adreno") && isTurnip(context);
    }

    /** True when the installed driver is a Qualcomm (Freedreno/Turnip/Adreno) build. */
    static boolean isTurnip(Context context) {
        JSONObject meta = readMeta(folder(context));
        if (meta == null) return false;
        // Joins four meta fields and lowercases them with Locale.ROOT, so the substring check
        // doesn't depend on the device locale. A match in any one field is enough.
        String identity = (meta.optString("libraryName") + " "
                + meta.optString("name") + " "
                + meta.optString("description") + " "
                + meta.optString("vendor")).toLowerCase(Locale.ROOT);
        return identity.contains("freedreno") || identity.contains("turnip")
                || identity.contains("adreno") || identity.contains("qualcomm");
    }

    static String displayName(Context context) {
        // This check also guarantees that meta.json parsed, so meta below is non-null. For name
        // "x" with driverVersion "2", the result is "x (2)".
        if (installedLibrary(context) == null) return null;
        JSONObject meta = readMeta(folder(context));
        String name = meta.optString("name");
        String version = meta.optString("driverVersion");
        if (name.isEmpty()) name = meta.optString("libraryName");
        return version.isEmpty() ? name : name + " (" + version + ")";
    }

    /** Install the driver package read from {@code in}. */
    static void install(Context context, InputStream in) throws IOException {
        File staging = new File(context.getFilesDir(), "gpu_driver.new");
        deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("Could not create " + staging + ".");
        try {
            long total = 0;
            int files = 0;
            byte[] buffer = new byte[64 * 1024];
            try (ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.isDirectory()) continue;

                    // Flatten to the leaf name so that nothing naming "../" lands outside the
                    // staging directory.
                    String leaf = new File(entry.getName()).getName();
                    // A path that ends in a separator or names only dots has no usable leaf and is
                    // skipped without being counted. Two entries with the same leaf write the same
                    // file, so the later one wins.
                    if (leaf.isEmpty() || leaf.equals(".") || leaf.equals("..")) continue;
                    // The 65th extracted file aborts the install, and the finally block discards
                    // the staging directory.
                    if (++files > MAX_FILES)
                        throw new IOException("This is not a GPU driver package (too many files).");

                    File destination = new File(staging, leaf);
                    try (FileOutputStream out = new FileOutputStream(destination)) {
                        for (int read; (read = zip.read(buffer)) > 0; ) {
                            total += read;
                            if (total > MAX_PACKAGE_BYTES)
                                throw new IOException("This is not a GPU driver package (too large).");
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }

            // The package must name its library in meta.json and contain it.
            JSONObject meta = readMeta(staging);
            if (meta == null || meta.optString("libraryName").isEmpty()) {
                throw new IOException("This is not a GPU driver package: it has no meta.json naming"
                        + " a driver library.");
            }
            // Because entries were flattened, a meta.json naming "lib/x.so" fails here even if the
            // zip held that path.
            if (!new File(staging, meta.optString("libraryName")).isFile()) {
                throw new IOException("The driver package does not contain "
                        + meta.optString("libraryName") + ".");
            }

            deleteRecursively(folder(context));
            if (!staging.renameTo(folder(context))) {
                throw new IOException("Could not install the driver.");
            }
            setEnabled(context, true);
        } finally {
            deleteRecursively(staging);
        }
    }

    /** Turnip's debug switch; "" when unset. */
    static String turnipMode(Context context) {
        // Returns "" when the switch was never stored.
        return context.getSharedPreferences("gpu", Context.MODE_PRIVATE).getString("turnip_debug", "");
    }

    static void setTurnipMode(Context context, String mode) {
        context.getSharedPreferences("gpu", Context.MODE_PRIVATE)
                .edit().putString("turnip_debug", mode).apply();
    }

    static void remove(Context context) {
        deleteRecursively(folder(context));
    }

    /**
     * A missing, unreadable or non-JSON meta.json all give null, which callers treat as "nothing
     * installed".
     */
    private static JSONObject readMeta(File folder) {
        File meta = new File(folder, "meta.json");
        if (!meta.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Works depth-first because File.delete removes only empty directories. listFiles gives null
     * for a plain file or a missing path, which is then simply deleted. Failures are ignored.
     */
    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
