/*
 * Runs under Robolectric with native graphics, so Bitmap scaling, pixels and PNG compression
 * behave as on a device. JUnit builds a new instance for each test, so each test gets its own
 * FileCache object. put writes zero-filled files at the cache's path for a URL. Those files give
 * the trims known sizes, and their modification times can be set.
 */
package com.brarobex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brarobex.android.utils.bitmap.BitmapUtil;
import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.io.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** BitmapUtil, FileUtil and FileCache's trims. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    private final FileCache cache = new FileCache(RuntimeEnvironment.getApplication(), true);

    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * The bytes are zeros, because only the length and the modification time matter to these
     * tests.
     */
    private File put(String url, int size) throws IOException {
        File file = cache.getFile(url);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void scaleKeepsTheAspectRatioWithinTheBounds() {
        Bitmap source = bitmap(400, 200);
        // Here 400x200 is fitted into 100x100: the factor is min(100/400, 100/200) = 0.25, which
        // gives 100x50.
        Bitmap scaled = BitmapUtil.scale(source, 100, 100);

        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
        // scale recycles the source bitmap it is given.
        assertTrue(source.isRecycled());
    }

    @Test
    public void scaleDecodesAStreamThatCannotRewind() throws IOException {
        // FileInputStream cannot mark or reset, so scale has to read the size and decode without
        // rewinding the stream.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap(400, 200).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The size is 0 only to get the cache path; the real PNG bytes are written on the next
        // line.
        File file = put("image", 0);
        Files.write(file.toPath(), png.toByteArray());

        try (InputStream input = new FileInputStream(file)) {
            Bitmap scaled = BitmapUtil.scale(input, 100, 100);
            assertEquals(100, scaled.getWidth());
            assertEquals(50, scaled.getHeight());
        }
    }

    @Test
    public void roundCornersLeavesTheCornersTransparent() {
        Bitmap round = BitmapUtil.roundCorners(bitmap(40, 40), 10);

        // Pixel (0,0) lies outside the radius-10 arc, so its alpha is 0. The centre (20,20) keeps
        // the fill colour.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(20, 20));
    }

    @Test
    public void moveFileMovesIntoTheFolderAndFailedCopyIsReported() throws IOException {
        File src = put("src", 10);
        File folder = Files.createTempDirectory("dst").toFile();

        FileUtil.moveFile(src, folder);

        assertFalse(src.exists());
        // The moved file keeps its name and all 10 bytes.
        assertEquals(10, new File(folder, src.getName()).length());
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        // copyStream reports a failed read by returning false rather than throwing.
        assertFalse(FileUtil.copyStream(broken, new ByteArrayOutputStream()));
        // /dev/full takes no byte, as a full disk: the move throws and the source stays.
        File full = new File(folder, "full");
        Files.write(full.toPath(), new byte[10]);
        assertThrows(IOException.class, () -> FileUtil.moveFile(full, new File("/dev")));
        assertTrue(full.exists());
    }

    @Test
    public void trimToSizeDeletesTheBiggestFilesUntilUnderTheSize() throws IOException {
        File big = put("big", 300);
        File middle = put("middle", 200);
        File small = put("small", 100);

        // The files total 600 bytes. Deleting the 300-byte file leaves 300, which is under 350, so
        // the other two remain.
        cache.trimToSize(350);

        assertFalse(big.exists());
        assertTrue(middle.exists());
        assertTrue(small.exists());
    }

    @Test
    public void trimToAgeDeletesOnlyOldFiles() throws IOException {
        File old = put("old", 1);
        File fresh = put("fresh", 1);
        // The file is two hours old, against a maximum age of one hour.
        old.setLastModified(System.currentTimeMillis() - 2 * 3600000L);

        cache.trimToAge(3600000L);

        // The fresh file was written just now, well within the hour.
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
