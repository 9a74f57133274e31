package io.github.bralavio.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The game runs in a second process, so a native abort there leaves no Java
 * stack and no dialog. {@link #markStarted} writes a record before the game is
 * started, {@link #markRunning} marks it as running, and {@link #lastFailure}
 * turns a start that never got there into text. Both sides share one small
 * properties file.
 * <p>
 * The same file also remembers the state of the {@code libmain.so} override
 * from the game folder, see {@link #prepare}.
 */
final class LaunchGuard {
	private LaunchGuard() {
	}

	private static File stateFile(Context context) {
		return new File(context.getFilesDir(), "launch_state.properties");
	}

	private static synchronized Properties read(Context context) {
		Properties state = new Properties();
		File file = stateFile(context);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				state.load(in);
			} catch (IOException ignored) {
			}
		}
		return state;
	}

	private static synchronized void write(Context context, Properties state) {
		File file = stateFile(context);
		File temporary = new File(file.getPath() + ".tmp");
		try (OutputStream out = new FileOutputStream(temporary)) {
			state.store(out, null);
			out.flush();
		} catch (IOException ignored) {
			return;
		}
		temporary.renameTo(file);
	}

	static void markStarted(Context context, boolean override) {
		Properties state = read(context);
		state.setProperty("started", Long.toString(System.currentTimeMillis()));
		state.setProperty("running", "false");
		state.setProperty("acknowledged", "false");
		state.setProperty("override_used", Boolean.toString(override));
		write(context, state);
	}

	static void markRunning(Context context) {
		Properties state = read(context);
		state.setProperty("running", "true");
		write(context, state);
	}

	static void acknowledge(Context context) {
		Properties state = read(context);
		state.setProperty("acknowledged", "true");
		write(context, state);
	}

	/**
	 * Describes the last start that never reached {@link #markRunning} and was
	 * not acknowledged yet, or {@code null}.
	 */
	static String lastFailure(Context context) {
		Properties state = read(context);
		long started = parseLong(state.getProperty("started"), 0);
		if (started == 0 || Boolean.parseBoolean(state.getProperty("running"))
				|| Boolean.parseBoolean(state.getProperty("acknowledged"))) {
			return null;
		}
		StringBuilder report = new StringBuilder();
		report.append("Start at ").append(DateFormat.getDateTimeInstance().format(new Date(started)));
		report.append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE);
		report.append(", chip ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
		report.append("\nGPU: ").append(GpuInfo.name(context));
		report.append("\nGame library: ").append(Boolean.parseBoolean(state.getProperty("override_used"))
				? "override from the game folder" : "built in").append("\n\n");

		String exit = exitReason(context, started);
		if (exit != null) {
			report.append(exit).append("\n\n");
		}
		File container = Storage.home(context);
		File crash = new File(container, "BralaVio_crash.txt");
		if (crash.isFile() && crash.lastModified() >= started - 5_000) {
			report.append("--- BralaVio_crash.txt ---\n").append(tail(crash, 6 * 1024)).append("\n\n");
		}
		File log = new File(container, "BralaVio.log");
		if (log.isFile() && log.lastModified() >= started - 5_000) {
			report.append("--- BralaVio.log (problems) ---\n").append(problems(log)).append('\n');
		} else {
			report.append("The game did not write a log. It closed before its engine started, or the"
					+ " BralaVio folder is not writable.\n");
		}
		return report.toString();
	}

	private static String exitReason(Context context, long afterStart) {
		ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activities == null) {
			return null;
		}
		try {
			for (ApplicationExitInfo exit : activities.getHistoricalProcessExitReasons(
					context.getPackageName(), 0, 8)) {
				if (exit.getTimestamp() < afterStart - 2_000
						|| exit.getProcessName() == null
						|| !exit.getProcessName().endsWith(":game")) {
					continue;
				}
				String reason;
				switch (exit.getReason()) {
					case ApplicationExitInfo.REASON_SIGNALED:
						reason = "The game was killed by signal " + exit.getStatus();
						break;
					case ApplicationExitInfo.REASON_CRASH_NATIVE:
						reason = "Native crash in the game engine";
						break;
					case ApplicationExitInfo.REASON_ANR:
						reason = "The game stopped responding";
						break;
					case ApplicationExitInfo.REASON_EXIT_SELF:
						reason = "The game engine quit by itself (exit code " + exit.getStatus() + ")";
						break;
					case ApplicationExitInfo.REASON_LOW_MEMORY:
						reason = "Android closed the game because the phone ran out of memory";
						break;
					case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
						reason = "Android stopped the game for using too many resources";
						break;
					case ApplicationExitInfo.REASON_CRASH:
						reason = "Java crash in the game screen";
						break;
					default:
						reason = "Game process ended (reason " + exit.getReason() + ")";
				}
				String description = exit.getDescription();
				return "Exit: " + reason + (description != null && !description.isEmpty()
						? " - " + description : "");
			}
		} catch (RuntimeException ignored) {
			// The exit reason is optional; the report goes on without it.
		}
		return null;
	}

	/**
	 * The lines of a log worth reading at the top of a report: up to 40 lines
	 * that look like problems, plus the last lines so a hang still shows where
	 * the game stood.
	 */
	private static String problems(File log) {
		String[] lines = tail(log, 192 * 1024).split("\n");
		StringBuilder picked = new StringBuilder();
		int kept = 0;
		for (String line : lines) {
			String lower = line.toLowerCase();
			if (lower.contains("error") || lower.contains("fail") || lower.contains("warn")
					|| lower.contains("vulkan device") || lower.contains("doesn't support")
					|| lower.contains("[fnc-app]") || lower.contains("not found")
					|| lower.contains("crash") || lower.contains("abort")) {
				picked.append(line).append('\n');
				if (++kept >= 40) {
					break;
				}
			}
		}
		StringBuilder out = new StringBuilder();
		if (picked.length() > 0) {
			out.append(picked).append("\n... last lines:\n");
		}
		int start = Math.max(0, lines.length - 15);
		for (int i = start; i < lines.length; i++) {
			out.append(lines[i]).append('\n');
		}
		return out.toString();
	}

	static String tail(File file, int maxBytes) {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long length = in.length();
			long from = Math.max(0, length - maxBytes);
			in.seek(from);
			byte[] buffer = new byte[(int) (length - from)];
			in.readFully(buffer);
			return new String(buffer, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "(could not read " + file.getName() + ": " + e.getMessage() + ")";
		}
	}

	private static long parseLong(String value, long fallback) {
		if (value != null) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException ignored) {
			}
		}
		return fallback;
	}

	/** The private copy of the override library in internal storage. */
	private static File overrideTarget(Context context) {
		return new File(new File(context.getFilesDir(), "override"), "libmain.so");
	}

	/** What taking the override did this time. */
	static final class Override {
		static final int NONE = 0;
		static final int SAME_AS_BUILT_IN = 1;
		static final int READY = 2;
		static final int INVALID = 3;

		int state = NONE;
		String detail = "";
	}

	/**
	 * Validates {@code libmain.so} from the game folder and takes a private copy,
	 * or removes a private copy that no longer corresponds to anything.
	 */
	static Override prepare(Context context) {
		Override result = new Override();
		File source = Storage.externalLibrary(context);
		Properties state = read(context);
		if (source == null) {
			state.setProperty("override_ok", "false");
			write(context, state);
			overrideTarget(context).delete();
			return result;
		}

		String key = source.getAbsolutePath() + "|" + source.length() + "|" + source.lastModified();
		if (key.equals(state.getProperty("override_key"))) {
			// Nothing is hashed twice for the same file.
			result.state = Integer.parseInt(state.getProperty("override_state", "0"));
			result.detail = state.getProperty("override_detail", "");
			if (result.state == Override.READY && !overrideTarget(context).isFile()) {
				// The stored state says READY but the copy is gone: take it again.
			} else {
				return result;
			}
		}

		try {
			if (!isArm64Elf(source)) {
				result.state = Override.INVALID;
				result.detail = source.getName() + " is not a 64-bit ARM library; ignored.";
			} else {
				File builtIn = new File(context.getApplicationInfo().nativeLibraryDir, "libmain.so");
				String sourceHash = sha256(source);
				if (builtIn.isFile() && builtIn.length() == source.length()
						&& sourceHash.equals(sha256(builtIn))) {
					result.state = Override.SAME_AS_BUILT_IN;
					result.detail = source.getName() + " is identical to the built-in library,"
							+ " so it is not needed. You can delete it from the game folder.";
					overrideTarget(context).delete();
				} else {
					copyReadOnly(source, overrideTarget(context));
					result.state = Override.READY;
					result.detail = source.getName() + " (" + (source.length() >> 20)
							+ " MB) will be loaded instead of the built-in library.";
				}
			}
		} catch (IOException | RuntimeException e) {
			result.state = Override.INVALID;
			result.detail = "Could not read " + source.getName() + ": " + e.getMessage();
		}
		state.setProperty("override_key", key);
		state.setProperty("override_state", Integer.toString(result.state));
		state.setProperty("override_detail", result.detail);
		// Read back by preparedOverride, so it is written together with the
		// state it describes.
		state.setProperty("override_ok", Boolean.toString(result.state == Override.READY));
		write(context, state);
		return result;
	}

	/**
	 * The copy the next start is to load, once {@link #prepare} made it and the
	 * game folder still holds a {@code libmain.so}, or {@code null} for the
	 * built-in library.
	 */
	static File preparedOverride(Context context) {
		if (!Boolean.parseBoolean(read(context).getProperty("override_ok"))
				|| Storage.externalLibrary(context) == null) {
			return null;
		}
		File copy = overrideTarget(context);
		return copy.isFile() && copy.length() > 0 ? copy : null;
	}

	private static boolean isArm64Elf(File file) throws IOException {
		byte[] header = new byte[20];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(header) != header.length) {
				return false;
			}
		}
		boolean magic = header[0] == 0x7F && header[1] == 'E' && header[2] == 'L' && header[3] == 'F';
		boolean sixtyFourBit = header[4] == 2;
		int machine = (header[18] & 0xFF) | (header[19] & 0xFF) << 8;
		return magic && sixtyFourBit && machine == 183; // e_machine == EM_AARCH64
	}

	private static String sha256(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[1024 * 1024];
			try (InputStream in = new FileInputStream(file)) {
				int read;
				while ((read = in.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
			}
			StringBuilder hex = new StringBuilder();
			for (byte value : digest.digest()) {
				hex.append(String.format("%02x", value));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void copyReadOnly(File source, File destination) throws IOException {
		File folder = destination.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Could not create " + folder);
		}
		File temporary = new File(destination.getPath() + ".tmp");
		//noinspection ResultOfMethodCallIgnored
		temporary.delete();
		try (InputStream in = new FileInputStream(source);
				OutputStream out = new FileOutputStream(temporary)) {
			byte[] buffer = new byte[1024 * 1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		}
		//noinspection ResultOfMethodCallIgnored
		temporary.setReadOnly();
		//noinspection ResultOfMethodCallIgnored
		destination.delete();
		if (!temporary.renameTo(destination)) {
			throw new IOException("Could not move " + temporary);
		}
	}
}
