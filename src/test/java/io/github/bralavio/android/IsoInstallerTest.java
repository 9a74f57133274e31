/*
 * Checks the disc image installer against small images built on the fly. The image helper writes a
 * header sector, one root directory sector and the file data at a chosen partition offset. The
 * install helper runs IsoInstaller on a read-only channel and hands back the refusal message. Each
 * test then checks the message, what the target folder holds afterwards, and the installer's
 * progress counters and cancel flag.
 */
package io.github.bralavio.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The disc image rules: partition search, default.xex checks and cancel. */
public class IsoInstallerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The default.xex size the installer expects; each test that wants to get past the size check
     * uses exactly this value, and one byte less must be refused.
     */
    private static final long EXPECTED_XEX_SIZE = 16_887_808L;

    /**
     * Writes a disc image with its game partition at {@code partition}: the root directory in
     * sector 34 holds one file record a name, chained through their right links; file data starts
     * at sector 40 and is filled with the byte 7.
     */
    static void image(File file, long partition, String[] names, long[] sizes) throws IOException {
        // The same file is rebuilt several times in one test, so setLength(0) first clears
        // anything left over from the image before.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.seek(partition + 32L * 2048);
            // Sector 32 of the partition holds the magic text followed by two little-endian ints:
            // the root directory's sector (34) and its size in bytes (2048).
            out.write("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
            out.write(le(34, 2048));
            ByteBuffer dir = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
            long sector = 40;
            for (int i = 0; i < names.length; i++) {
                int start = dir.position();
                byte[] name = names[i].getBytes(StandardCharsets.ISO_8859_1);
                // Each record is a 14-byte header plus the name, rounded up to a multiple of 4.
                // For "default.xex" (11 bytes) at offset 0 this gives (0 + 14 + 11 + 3) & ~3 = 28,
                // so the right link stored is 28 / 4 = 7. The last record stores 0, which ends the
                // chain.
                int next = (start + 14 + name.length + 3) & ~3;
                dir.putShort((short) 0).putShort((short) (i + 1 < names.length ? next / 4 : 0))
                        .putInt((int) sector).putInt((int) sizes[i]).put((byte) 0)
                        .put((byte) name.length).put(name);
                dir.position(next);
                // Each file takes whole sectors. With a 5000-byte data.bin at sector 40, (5000 +
                // 2047) / 2048 = 3, so the next file starts at sector 43.
                sector += (sizes[i] + 2047) / 2048;
            }
            out.seek(partition + 34L * 2048);
            out.write(dir.array());
            // The image ends at the end of the last file's sectors, so the installer can read
            // every byte that the directory points to.
            out.setLength(partition + sector * 2048);
            out.seek(partition + 40L * 2048);
            // Only the first file's leading bytes are written, at most 1 MiB. Any later file reads
            // back as zeros.
            byte[] fill = new byte[(int) Math.min(sizes[0], 1 << 20)];
            java.util.Arrays.fill(fill, (byte) 7);
            out.write(fill);
        }
    }

    /**
     * Packs two ints as eight little-endian bytes, in the order the header's sector and size
     * fields use.
     */
    private static byte[] le(int a, int b) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(a).putInt(b).array();
    }

    /**
     * Returns the IOException message from a refused image. An image that installs without an
     * exception fails the test.
     */
    private String install(File image, IsoInstaller installer, File target) {
        try (FileChannel channel = FileChannel.open(image.toPath(), StandardOpenOption.READ)) {
            installer.install(channel, target);
        } catch (IOException e) {
            return e.getMessage();
        }
        fail("The image was accepted");
        return null;
    }

    @Test
    public void refusesImagesThatAreNotTheGame() throws IOException {
        File target = new File(folder.getRoot(), "game");
        File image = folder.newFile();
        java.nio.file.Files.write(image.toPath(), new byte[100_000]);
        // 100,000 zero bytes hold no magic text at any offset the installer searches.
        assertTrue(install(image, new IsoInstaller(), target).contains("no game partition found"));

        image(image, 0, new String[]{"readme.txt"}, new long[]{10});
        assertTrue(install(image, new IsoInstaller(), target).contains("no default.xex"));

        // The partition is also found at the later offsets.
        image(image, 0x0208_0000L, new String[]{"default.xex"}, new long[]{EXPECTED_XEX_SIZE - 1});
        assertTrue(install(image, new IsoInstaller(), target).contains("different game or a different release"));

        image(image, 0, new String[]{"default.xex", "../escape"}, new long[]{EXPECTED_XEX_SIZE, 1});
        // The first file is acceptable, so the refusal comes from the second name. The target
        // folder must not have been created at all.
        assertTrue(install(image, new IsoInstaller(), target).contains("unsafe file name"));
        assertFalse(target.exists());
    }

    @Test
    public void wrongHashKeepsNoDefaultXex() throws IOException {
        File target = new File(folder.getRoot(), "game");
        File image = folder.newFile();
        // data.bin comes first in the chain, so it is copied before default.xex. default.xex has
        // the right size, but its data is all zeros, so its content check fails.
        image(image, 0, new String[]{"data.bin", "default.xex"}, new long[]{5000, EXPECTED_XEX_SIZE});
        IsoInstaller installer = new IsoInstaller();
        assertTrue(install(image, installer, target).contains("different release of the game"));
        // The other files are copied first, default.xex only under its temporary name.
        assertEquals(5000, new File(target, "data.bin").length());
        assertFalse(new File(target, "default.xex").exists());
        assertFalse(new File(target, "default.xex.partial").exists());
        // Progress reaches the total even though the install is refused, so the whole copy ran
        // before the check.
        assertEquals(installer.bytesTotal.get(), installer.bytesDone.get());
    }

    @Test
    public void cancelStopsTheCopy() throws IOException {
        File image = folder.newFile();
        image(image, 0, new String[]{"data.bin", "default.xex"}, new long[]{5000, EXPECTED_XEX_SIZE});
        IsoInstaller installer = new IsoInstaller();
        // With the flag set before the call, the installer stops before copying a single byte.
        installer.cancel.set(true);
        assertEquals("Installation cancelled.", install(image, installer, new File(folder.getRoot(), "game")));
        assertEquals(0, installer.bytesDone.get());
    }
}
