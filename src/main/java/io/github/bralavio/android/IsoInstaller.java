package io.github.bralavio.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Copies the files of an Xbox 360 disc image into a game folder.
 * <p>
 * The game partition is found by its volume descriptor magic, its directory
 * tables are walked with positional {@link FileChannel} reads, and every file
 * except {@code default.xex} is copied out first. {@code default.xex} is
 * checked by size before and by hash while it is copied.
 */
final class IsoInstaller {
	private static final int SECTOR = 2048;
	private static final long[] PARTITION_OFFSETS = {
		0L, 0x0FD9_0000L, 0x0208_0000L, 0x1830_0000L
	};
	private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
	private static final int ATTRIBUTE_DIRECTORY = 0x10;
	private static final int MAX_DEPTH = 32;

	/** Size of the expected default.xex; any other size is another game or release. */
	private static final long EXPECTED_XEX_SIZE = 16_887_808L;

	/** FNV-1a 64 hash of the expected default.xex. */
	private static final long EXPECTED_XEX_FNV1A = 7090670576069960117L;

	/** Bytes written so far. */
	final AtomicLong bytesDone = new AtomicLong();
	/** Sum of the file sizes, so a percentage is possible. */
	final AtomicLong bytesTotal = new AtomicLong();
	/** Set to stop the copy. */
	final AtomicBoolean cancel = new AtomicBoolean();

	void install(FileChannel image, File gameRoot) throws IOException {
		long partition = findPartition(image);
		// The root directory's sector and size follow the magic of the volume
		// descriptor.
		ByteBuffer record = read(image, partition + 32L * SECTOR + MAGIC.length, 8);
		List<Entry> all = new ArrayList<>();
		listDirectory(image, partition,
			Integer.toUnsignedLong(record.getInt(0)),
			Integer.toUnsignedLong(record.getInt(4)),
			"", 0, all);

		List<Entry> files = new ArrayList<>();
		Entry defaultXex = null;
		long total = 0;
		for (Entry e : all) {
			if (e.path.toLowerCase().startsWith("$systemupdate/")) {
				continue; // A delivered update, not part of the play disc.
			}
			if (e.path.equalsIgnoreCase("default.xex")) {
				defaultXex = e; // Verified below, written last.
			} else {
				files.add(e);
			}
			total += e.size;
		}
		if (defaultXex == null) {
			throw new IOException("The disc image has no default.xex, so it is not a game disc.");
		}
		if (defaultXex.size != EXPECTED_XEX_SIZE) {
			throw new IOException("This disc image is a different game or a different release. " +
				"This port needs Fight Night Champion (USA, Europe) for Xbox 360.");
		}
		bytesTotal.set(total);
		bytesDone.set(0);

		if (!gameRoot.isDirectory() && !gameRoot.mkdirs()) {
			throw new IOException("Could not create " + gameRoot + ".");
		}
		// Check the free space before any file is written.
		if (gameRoot.getUsableSpace() < total) {
			throw new IOException("Not enough free space: the game needs " +
				(total >> 20) + " MB in " + gameRoot + ".");
		}

		for (Entry e : files) {
			copyOut(image, e, new File(gameRoot, e.path), false);
		}
		// default.xex is last and on its own, under a temporary name until its
		// hash matches. The bytes are hashed as they come out of the disc
		// instead of being read a second time.
		File partialXex = new File(gameRoot, "default.xex.partial");
		long xexHash = copyOut(image, defaultXex, partialXex, true);
		if (xexHash != EXPECTED_XEX_FNV1A) {
			partialXex.delete();
			throw new IOException("This disc image is a different release of the game. " +
				"This port needs Fight Night Champion (USA, Europe) for Xbox 360.");
		}
		if (!partialXex.renameTo(new File(gameRoot, "default.xex"))) {
			throw new IOException("Could not finish the installation in " + gameRoot + ".");
		}
	}

	private static ByteBuffer read(FileChannel ch, long offset, int length) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		while (b.hasRemaining()) {
			int n = ch.read(b, offset + b.position());
			if (n < 0) {
				throw new IOException("The disc image ends unexpectedly (it may be incomplete).");
			}
		}
		((Buffer) b).flip();
		return b;
	}

	private static long findPartition(FileChannel image) throws IOException {
		for (long offset : PARTITION_OFFSETS) {
			long at = 32L * SECTOR + offset;
			if (at + MAGIC.length <= image.size() &&
					read(image, at, MAGIC.length).equals(ByteBuffer.wrap(MAGIC))) {
				return offset;
			}
		}
		throw new IOException("This file is not an Xbox 360 disc image (no game partition found).");
	}

	private static void listDirectory(FileChannel image, long partition, long lbaValue,
			long lengthValue, String prefix, int depth, List<Entry> out) throws IOException {
		if (lengthValue == 0) {
			return;
		}
		if (depth > MAX_DEPTH || lengthValue > 64 * 1024 * 1024) {
			throw new IOException("The disc image has a damaged directory structure.");
		}
		ByteBuffer dir = read(image, partition + lbaValue * SECTOR, (int) lengthValue);

		// A malformed disc can link a tree node back to one already seen; each
		// record is visited at most once so the walk always ends.
		boolean[] visited = new boolean[(int) (lengthValue / 4) + 1];
		ArrayDeque<Integer> stack = new ArrayDeque<>();
		stack.push(0);
		while (!stack.isEmpty()) {
			int record = stack.pop();
			if (record + 14 > lengthValue) {
				continue;
			}
			int slot = record / 4;
			if (visited[slot]) {
				continue;
			}
			visited[slot] = true;

			// Record layout: left and right subtree offsets in 4-byte units,
			// start sector, size, attributes, name length, name.
			int left = Short.toUnsignedInt(dir.getShort(record));
			int right = Short.toUnsignedInt(dir.getShort(record + 2));
			if (left == 0xFFFF) {
				continue;
			}
			long lba = Integer.toUnsignedLong(dir.getInt(record + 4));
			long length = Integer.toUnsignedLong(dir.getInt(record + 8));
			int flags = dir.get(record + 12);
			int nameLength = dir.get(record + 13) & 0xFF;
			if (record + 14 + nameLength > lengthValue) {
				continue;
			}
			byte[] nameBytes = new byte[nameLength];
			for (int i = 0; i < nameLength; i++) {
				nameBytes[i] = dir.get(record + 14 + i);
			}
			String name = new String(nameBytes, StandardCharsets.ISO_8859_1);

			if (left != 0) {
				stack.push(left * 4);
			}
			if (right != 0) {
				stack.push(right * 4);
			}

			if (name.isEmpty() || name.equals(".") || name.equals("..") ||
					name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
				// Traversal. Refuse rather than write outside the game folder.
				throw new IOException("The disc image contains an unsafe file name.");
			}
			String path = prefix + name;
			if ((flags & ATTRIBUTE_DIRECTORY) != 0) {
				listDirectory(image, partition, lba, length, path + "/", depth + 1, out);
			} else {
				out.add(new Entry(path, partition + lba * SECTOR, length));
			}
		}
	}

	private static final class Entry {
		final String path;
		final long offset;
		final long size;

		Entry(String path, long offset, long size) {
			this.path = path;
			this.offset = offset;
			this.size = size;
		}
	}

	/**
	 * @return when {@code hash} is set, an FNV-1a 64 hash computed from the same
	 *         bytes as {@link FileChannel#write}, so default.xex is checked
	 *         without another full read.
	 */
	private long copyOut(FileChannel image, Entry entry, File dest, boolean hash) throws IOException {
		File parent = dest.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Could not create " + parent + ".");
		}
		ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
		long h = 0xCBF29CE484222325L;
		try (FileOutputStream fos = new FileOutputStream(dest)) {
			FileChannel out = fos.getChannel();
			long remaining = entry.size;
			long offset = entry.offset;
			while (remaining > 0) {
				if (cancel.get()) {
					throw new IOException("Installation cancelled.");
				}
				((Buffer) buffer).clear();
				((Buffer) buffer).limit((int) Math.min(remaining, buffer.capacity()));
				int n = image.read(buffer, offset);
				if (n <= 0) {
					throw new IOException("The disc image ends unexpectedly (it may be incomplete).");
				}
				((Buffer) buffer).flip();
				if (hash) {
					byte[] chunk = buffer.array();
					for (int i = 0; i < n; i++) {
						h ^= chunk[i] & 0xFF;
						h *= 0x00000100000001B3L;
					}
				}
				while (buffer.hasRemaining()) {
					out.write(buffer);
				}
				offset += n;
				remaining -= n;
				bytesDone.addAndGet(n);
			}
		}
		return h;
	}
}
