/*
 * Gathers CPU and GPU load plus CPU, GPU and battery temperatures from procfs, sysfs and the
 * sticky battery broadcast, and formats them as at most two lines. The constructor probes thermal
 * zones once and keeps the temperature files of CPU and GPU zones that read correctly; text then
 * rereads every source on each call. cpuPercent keeps the previous tick count and time in fields,
 * so its figure covers the interval between consecutive text calls on the same instance. Any
 * unreadable source becomes null and its entry is left out.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Best-effort device metrics. Nothing here is guaranteed to exist
 * on every device; every source degrades to "not shown" instead
 * of an error.
 */
final class DeviceStats
{
	/**
	 * Holds busy and total counters. It is used only when no node in GPU_BUSY_PERCENT parses.
	 */
	private static final String GPU_BUSY_COUNTERS =
	    "/sys/class/kgsl/kgsl-3d0/gpubusy";

	/// device-specific nodes containing the busy percentage
	/// directly (checked in order, first readable wins)
	private static final String[] GPU_BUSY_PERCENT = {
	    "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
	    "/sys/class/misc/mali0/device/utilization"
	};

	private final Context context;
	private final int cores;
	private final List<File> cpuZones = new ArrayList<>();
	private final List<File> gpuZones = new ArrayList<>();
	/**
	 * -1 marks that no CPU sample has been taken yet.
	 */
	private long cpuTicks = -1;

	private long lastCpuTime;

	DeviceStats(Context context)
	{
		this.context = context.getApplicationContext();
		cores = Runtime.getRuntime().availableProcessors();
		// listFiles returns null when the folder is missing or unreadable. Both zone lists then
		// stay empty and no CPU or GPU temperature is shown.
		File[] zones = new File("/sys/class/thermal").listFiles();
		if (zones == null)
			return;
		for (File zone : zones) {
			String type = read(new File(zone, "type"));
			File temp = new File(zone, "temp");
			if(type == null || readTemperature(temp) == null)
				continue;
			type = type.toLowerCase(Locale.US);
			// Example: a type of "cpu-1-0" or "xcpuss" counts as CPU and "gpuss-0" as GPU. Types
			// matching neither, such as a battery zone, are ignored.
			if(type.startsWith("cpu") || type.contains("cpuss"))
				cpuZones.add(temp);
			else if(type.startsWith("gpu") || type.contains("gpuss"))
				gpuZones.add(temp);
		}
	}

	/** @return the current readings, usage and temperatures on
	            separate lines; empty when nothing could be read */
	String text()
	{
		List<String> usage = new ArrayList<>();
		Integer cpu = cpuPercent();
		if(cpu != null)
			usage.add("CPU " + cpu + "%");
		Integer gpu = gpuPercent();
		if(gpu != null)
			usage.add("GPU " + gpu + "%");

		List<String> temperature = new ArrayList<>();
		Float cpuTemperature = hottest(cpuZones);
		if(cpuTemperature != null)
			temperature.add(String.format(Locale.US,
			     "CPU %.0f\u00b0C", cpuTemperature));
		Float gpuTemperature = hottest(gpuZones);
		if(gpuTemperature != null)
			temperature.add(String.format(Locale.US,
			     "GPU %.0f\u00b0C", gpuTemperature));
		Float battery = batteryTemperature();
		if(battery != null)
			temperature.add(String.format(Locale.US,
			     "Bat %.0f\u00b0C", battery));

		// Example: usage ["CPU 12%"] and temperatures ["CPU 45°C", "Bat 31°C"] give "CPU 12%\nCPU
		// 45°C · Bat 31°C". With no usage, the temperature line stands alone with no leading
		// newline.
		StringBuilder line = new StringBuilder(String.join(" \u00b7 ", usage));
		if(!temperature.isEmpty())
			line.append(line.length() > 0 ? "\n" : "")
			    .append(String.join(" \u00b7 ", temperature));
		return line.toString();
	}

	/** @return this process's CPU load since the previous call,
	            as a share of all cores, or null on the first
	            call without a comparable sample */
	private Integer cpuPercent()
	{
		String stat = read(new File("/proc/self/stat"));
		if(stat == null)
			return null;
		// The command name in parentheses may contain spaces, so splitting starts after the last
		// ") ". Index 0 is then the state field, which makes 11 and 12 the utime and stime fields.
		String[] fields = stat.substring(stat.lastIndexOf(')') + 2)
		    .split(" ");
		long ticks;
		try {
			// utime + stime
			ticks = Long.parseLong(fields[11]) +
			    Long.parseLong(fields[12]);
		} catch (RuntimeException error) {
			return null;
		}
		long now = SystemClock.elapsedRealtime();
		Integer result = null;
		// This assumes 100 ticks per second. Example: 50 ticks over 1000 ms on 4 cores gives
		// 100·50/(1·100·4) = 12.5, rounded to 13. The now > lastCpuTime test avoids dividing by
		// zero for two calls in the same millisecond.
		if(cpuTicks >= 0 && now > lastCpuTime)
			result = (int)Math.round(100.0 *
			    (ticks - cpuTicks) /
			    ((now - lastCpuTime) / 1000.0 * 100.0 * cores));
		cpuTicks = ticks;
		lastCpuTime = now;
		return result;
	}

	/** @return GPU busy percentage from the first readable
	            percentage node, else from the busy and total
	            counters, or null when neither can be read */
	private static Integer gpuPercent()
	{
		// Removing "%" lets both "37" and "37%" parse as 37.
		for (String path : GPU_BUSY_PERCENT) {
			String value = read(new File(path));
			if(value == null)
				continue;
			try {
				return Integer.parseInt(
				    value.replace("%", "").trim());
			} catch (NumberFormatException error) {
				// try the next node
			}
		}
		String counters = read(new File(GPU_BUSY_COUNTERS));
		if(counters == null)
			return null;
		// Example: "300 1000" gives 30. A total of 0 gives null. A missing second field throws and
		// is caught as a RuntimeException.
		String[] fields = counters.trim().split("\\s+");
		try {
			long busy = Long.parseLong(fields[0]);
			long total = Long.parseLong(fields[1]);
			return total > 0 ?
			    (int)Math.round(100.0 * busy / total) : null;
		} catch (RuntimeException error) {
			return null;
		}
	}

	private static Float hottest(List<File> zones)
	{
		Float result = null;
		for (File zone : zones) {
			Float value = readTemperature(zone);
			if(value != null && (result == null ||
			  value > result))
				result = value;
		}
		return result;
	}

	/** @return the zone temperature in degrees Celsius; values
	            above 1000 are millidegrees by convention */
	private static Float readTemperature(File zone)
	{
		String value = read(zone);
		if(value == null)
			return null;
		try {
			float result = Float.parseFloat(value.trim());
			// Example: 45000 becomes 45.0, while 45 is kept as is. A result outside the open range
			// 0 to 150 is treated as unreadable.
			if(result > 1000)
				result /= 1000;
			return result > 0 && result < 150 ? result : null;
		} catch (NumberFormatException error) {
			return null;
		}
	}

	private Float batteryTemperature()
	{
		// Registering a null receiver does not subscribe; it only returns the last sticky battery
		// intent.
		Intent intent = context.registerReceiver(null,
		    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if(intent == null)
			return null;
		int tenths = intent.getIntExtra(
		    BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
		// The extra is in tenths of a degree, so 312 becomes 31.2. MIN_VALUE marks an intent
		// without the extra.
		return tenths == Integer.MIN_VALUE ? null : tenths / 10.0f;
	}

	private static String read(File file)
	{
		try {
			// Trimming drops the trailing newline that sysfs values usually carry. Any failure,
			// including a missing node or a denied read, returns null.
			return new String(Files.readAllBytes(file.toPath()),
			    StandardCharsets.UTF_8).trim();
		} catch (Exception error) {
			return null;
		}
	}
}
