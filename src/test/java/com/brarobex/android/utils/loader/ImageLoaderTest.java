/*
 * Checks ImageLoader end to end against a TestHttpServer that serves solid-colour 40x40 PNGs. Each
 * loader is built the way newLoader sets it up: a FileCache, RGB_565 decoding and a bitmap memory
 * cache. setScaledImage returns true when it can show the image at once and false when it starts a
 * download. A download's result is only visible after the main looper has run, which
 * idleUntilShown does. The tests cover three cases: a download followed by cache hits from memory
 * and from file, a reused view that must not be overwritten by a late download, and an undecodable
 * body that must still call the finish callback.
 */
package com.brarobex.android.utils.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brarobex.android.utils.TestHttpServer;
import com.brarobex.android.utils.cache.FileCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestHttpServer server;

    /**
     * Draws a 40x40 bitmap in one colour and encodes it as PNG, so any pixel read after decoding
     * and scaling can be compared with that colour.
     */
    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        server.bodies.put("/getaa", png(Color.RED));
        // The recycled-row test relies on this /held path answering only after server.release(),
        // so the green download is still running when the row is reused.
        server.bodies.put("/held/getaa", png(Color.GREEN));
        server.bodies.put("/blue", png(Color.BLUE));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** As QueueActivity sets one up. */
    private ImageLoader newLoader() {
        // Every loader gets a new FileCache on the same application. The test at 188 relies on a
        // second loader finding the first loader's file there.
        ImageLoader loader = new ImageLoader(new FileCache(app, true), false);
        loader.getOptions().bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        loader.setBitmapMemoryCache(true);
        return loader;
    }

    private static Bitmap shown(ImageView view) {
        // Returns null while the view has no drawable; otherwise it assumes the loader set a
        // BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Same polling as in the other tests: 500 rounds of looper idling and 20 ms sleeps, stopping
     * once the view shows a bitmap.
     */
    private static void idleUntilShown(ImageView view) throws InterruptedException {
        for (int i = 0; i < 500 && shown(view) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void setsTheDownloadedImageThenTheCachedOne() throws Exception {
        ImageLoader loader = newLoader();
        String url = server.url("/getaa?s=1&u=track-1");
        ImageView row = new ImageView(app);

        assertFalse(loader.setScaledImage(row, null, url, true, 20, 20));
        idleUntilShown(row);

        assertEquals(20, shown(row).getWidth());
        assertEquals(Color.RED, shown(row).getPixel(10, 10));

        ImageView again = new ImageView(app);
        // The same URL with a new view is answered from the memory cache, so the bitmap is set
        // before the call returns.
        assertTrue(loader.setScaledImage(again, null, url, true, 20, 20));
        assertEquals(Color.RED, shown(again).getPixel(10, 10));
        // A new loader, as a new screen has, finds the file in the cache.
        ImageView fromFile = new ImageView(app);
        assertTrue(newLoader().setScaledImage(fromFile, null, url, true, 20, 20));
        assertEquals(Color.RED, shown(fromFile).getPixel(10, 10));
        // The download, the memory hit and the file hit together cost only one HTTP request.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void recycledRowKeepsItsNewImage() throws Exception {
        ImageLoader loader = newLoader();
        ImageView row = new ImageView(app);
        ImageView other = new ImageView(app);
        String blue = server.url("/blue");
        loader.setScaledImage(other, null, blue, true, 20, 20);
        idleUntilShown(other);

        // The row asks for an image still downloading, then is reused for a cached one.
        loader.setScaledImage(row, null, server.url("/held/getaa"), true, 20, 20);
        // The row now asks for blue, which is already cached, so it gets blue at once while its
        // green request is still held.
        assertTrue(loader.setScaledImage(row, null, blue, true, 20, 20));
        ImageView later = new ImageView(app);
        loader.setScaledImage(later, null, server.url("/getaa"), true, 20, 20);
        // Releasing the held response lets the green download finish. Waiting for the later view
        // gives that result time to reach the main thread before the row is checked.
        server.release();
        idleUntilShown(later);

        // The row must still show blue: the late green result, requested for the row's earlier
        // URL, must not replace it.
        assertEquals(Color.BLUE, shown(row).getPixel(10, 10));
    }

    @Test
    public void undecodableDownloadStillFinishesWhenScaledImagesAreSaved() throws Exception {
        server.bodies.put("/broken", "not an image".getBytes("UTF-8"));
        ImageLoader loader = newLoader();
        // Turns on saving of scaled images, the path the undecodable body has to go through.
        loader.getOptions().saveScaledImages = true;
        AtomicBoolean finished = new AtomicBoolean();

        // The second argument is the callback run when loading finishes. The loop below waits up
        // to 250 rounds of about 20 ms for it.
        loader.setScaledImage(new ImageView(app), () -> finished.set(true), server.url("/broken"),
                true, 20, 20);
        for (int i = 0; i < 250 && !finished.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertTrue(finished.get());
    }
}
