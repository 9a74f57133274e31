/*
 * Keeps a single user-supplied Windows DLL at a fixed path inside the app's private files. dll
 * gives that path, and hasDll and remove act on it. importDll copies from a content Uri into a
 * temporary file, refusing data that lacks the "MZ" signature or exceeds MAX_DLL_BYTES, then
 * renames the file into place.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages the user-provided `Lossless.dll`, the Windows DLL from a
 * Lossless Scaling install, used for frame generation.
 */
final class FrameGeneration
{
	/// the largest plausible frame-generation DLL, larger
	/// files are refused
	private static final long MAX_DLL_BYTES = 256L << 20;

	/**
	 * Only static members exist, so no instances are made.
	 */
	private FrameGeneration()
	{
	}

	/** @return the path of the imported `Lossless.dll`, whether
	            or not the file is present */
	static File dll(Context context)
	{
		return new File(new File(context.getFilesDir(), "lsfg"),
		    "Lossless.dll");
	}

	/** @return whether a `Lossless.dll` is installed */
	static boolean hasDll(Context context)
	{
		return dll(context).isFile();
	}

	/** Copies a user-selected `Lossless.dll` into the app's
	    private storage. */
	static void importDll(Context context, Uri source)
	    throws IOException
	{
		File destination = dll(context);
		File folder = destination.getParentFile();
		if(folder != null && !folder.isDirectory() &&
		  !folder.mkdirs())
			throw new IOException("Could not create " + folder + ".");
		// write under a temporary name first, so hasDll never
		// sees a half-copied file
		File temporary = new File(folder, "Lossless.dll.partial");
		// FileOutputStream creates the temporary file, or truncates one left by an earlier
		// attempt.
		try (InputStream input = context.getContentResolver()
		     .openInputStream(source);
		     OutputStream output = new FileOutputStream(temporary)) {
			if(input == null)
				throw new IOException("Could not open the selected file.");
			byte[] buffer = new byte[64 << 10];
			long total = 0;
			int length;
			boolean first = true;
			while((length = input.read(buffer)) > 0) {
				// a Windows DLL starts with the "MZ"
				// signature
				if(first) {
					// A first read shorter than 2 bytes is refused as well.
					if(length < 2 || buffer[0] != 'M' ||
					  buffer[1] != 'Z')
						throw new IOException("That file " +
						    "is not a Windows DLL. Pick " +
						    "Lossless.dll from your " +
						    "Lossless Scaling folder.");
					first = false;
				}
				// The size is checked before each write, so at most MAX_DLL_BYTES (256 MiB) reach
				// disk. A file of exactly 256 MiB passes, and one byte more is refused.
				total += length;
				if(total > MAX_DLL_BYTES)
					throw new IOException("That file is " +
					    "too large to be Lossless.dll.");
				output.write(buffer, 0, length);
			}
		} catch (IOException error) {
			// Any failure, including a refused signature or size, removes the partial file before
			// the error is passed on.
			temporary.delete();
			throw error;
		}
		// Only a successful rename makes hasDll report the DLL as present.
		if(!temporary.renameTo(destination)) {
			temporary.delete();
			throw new IOException("Could not save Lossless.dll.");
		}
	}

	/** Removes the imported DLL. */
	static void remove(Context context)
	{
		// The result of delete is ignored, so removing a DLL that is not there does nothing.
		dll(context).delete();
	}
}
