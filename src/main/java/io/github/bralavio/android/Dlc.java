/*
 * Stages Xbox 360 content packages and reports on them. queue copies a user-picked document into
 * the pending folder under the app's home, after checking that it starts with a LIVE, PIRS or CON
 * signature. installed reads title names from the header files in the offline user's content
 * folder. pendingAndFailed counts the pending folder by file suffix, and removeAll deletes the
 * package, header and pending folders.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline downloadable content: Xbox 360 content packages (LIVE,
 * PIRS or CON files) selected by the user are queued for
 * installation.
 */
final class Dlc
{
	/// content folder of the offline user
	private static final String CONTENT = "user/0000000000000000/45410915";

	/**
	 * Only static members exist, so no instances are made.
	 */
	private Dlc()
	{
	}

	/// the folder queued packages are copied to
	static File pendingFolder(Context context)
	{
		return new File(Storage.home(context), "dlc");
	}

	private static File packagesFolder(Context context)
	{
		return new File(Storage.home(context), CONTENT +
		    "/00000002");
	}

	private static File headersFolder(Context context)
	{
		return new File(Storage.home(context), CONTENT +
		    "/Headers/00000002");
	}

	/// Copies a selected package into the pending folder.
	static void queue(Context context, Uri source)
	    throws IOException
	{
		String name = displayName(context, source);
		// A name containing "/" is refused, so the copy stays directly inside the pending folder.
		if(name == null || name.isEmpty() || name.contains("/"))
			throw new IOException("Could not read the file's name.");
		Storage.prepare(context);
		File folder = pendingFolder(context);
		if(!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Could not create " + folder + ".");
		// write to a temporary name first, so a half-copied
		// file is never counted as pending
		File temporary = new File(folder, name + ".partial");
		// try-with-resources closes both streams before the rename below. FileOutputStream
		// truncates any .partial file left over under the same name.
		try (InputStream input = context.getContentResolver()
		     .openInputStream(source);
		     OutputStream output = new FileOutputStream(temporary)) {
			if(input == null)
				throw new IOException("Could not open the selected file.");
			// the first chunk must start with a package
			// signature
			byte[] buffer = new byte[1 << 20];
			int length;
			boolean first = true;
			while((length = input.read(buffer)) > 0) {
				if(first) {
					// Only the first chunk is checked. A first read shorter than 4 bytes yields
					// "", which matches no signature and is refused.
					String magic = length >= 4 ? new String(
					    buffer, 0, 4,
					    StandardCharsets.US_ASCII)
					    : "";
					if(!magic.equals("LIVE") &&
					  !magic.equals("PIRS") &&
					  !magic.equals("CON "))
						throw new IOException("That " +
						    "file is not an Xbox 360 " +
						    "content package (LIVE or " +
						    "PIRS file).");
					first = false;
				}
				output.write(buffer, 0, length);
			}
		} catch (IOException error) {
			// Any IOException, including a refused signature, removes the partial file before the
			// error is passed on.
			temporary.delete();
			throw error;
		}
		// The rename is the step that makes the file count as pending in pendingAndFailed.
		if(!temporary.renameTo(new File(folder, name))) {
			temporary.delete();
			throw new IOException("Could not save the package.");
		}
	}

	/// @return display names of the installed packages
	static List<String> installed(Context context)
	{
		List<String> result = new ArrayList<>();
		File[] headers = headersFolder(context).listFiles();
		if(headers == null)
			return result;
		for (File file : headers) {
			// Only ".header" files count. The order follows listFiles, which sets no order.
			if(!file.getName().endsWith(".header"))
				continue;
			result.add(headerDisplayName(file));
		}
		return result;
	}

	/// @return {pending, failed} package counts in the pending
	///         folder
	static int[] pendingAndFailed(Context context)
	{
		File[] files = pendingFolder(context).listFiles();
		if(files == null)
			return new int[] {0, 0};
		int pending = 0, failed = 0;
		for (File file : files) {
			// Example: "x.not-installed" counts as failed and "x" as pending. "x.partial" and any
			// subfolder count as neither.
			if(file.getName().endsWith(".not-installed"))
				failed++;
			else if(file.isFile() &&
			  !file.getName().endsWith(".partial"))
				pending++;
		}
		return new int[] {pending, failed};
	}

	/// Deletes every installed and queued package.
	static void removeAll(Context context)
	{
		deleteTree(packagesFolder(context));
		deleteTree(headersFolder(context));
		deleteTree(pendingFolder(context));
	}

	/// The title name inside a header: a big-endian UTF-16
	/// string at offset 8, zero terminated.
	private static String headerDisplayName(File header)
	{
		// The fallback is the file name without its suffix, so "ABC.header" becomes "ABC".
		String fallback = header.getName().substring(0,
		    header.getName().length() - ".header".length());
		try {
			byte[] data = Files.readAllBytes(
			    header.toPath() );
			// Offset 8 plus 256 bytes, which is 128 UTF-16 characters, must exist. Shorter files
			// use the fallback.
			if(data.length < 8 + 256)
				return fallback;
			String text = new String(data, 8, 256,
			    StandardCharsets.UTF_16BE);
			// The title ends at the first NUL character. Without one, all 128 characters are used.
			int end = text.indexOf(0);
			String name = (end >= 0 ? text.substring(0, end) : text)
			    .trim();
			return name.isEmpty() ? fallback : name;
		} catch (IOException error) {
			return fallback;
		}
	}

	static String displayName(Context context, Uri uri)
	{
		// The provider may return a null or empty cursor. The Uri's last path segment is then
		// used, and queue refuses it if it is null or empty.
		try (Cursor cursor = context.getContentResolver().query(
		     uri, new String[] {OpenableColumns.DISPLAY_NAME},
		     null, null, null)) {
			if(cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		}
		return uri.getLastPathSegment();
	}

	private static void deleteTree(File file)
	{
		// listFiles returns null for a plain file, which ends the recursion. Results of delete are
		// ignored, so anything that cannot be deleted is left silently.
		File[] children = file.listFiles();
		if(children != null) {
			for (File child : children)
				deleteTree(child);
		}
		file.delete();
	}
}
