/*
 * Exercises Loader, ByteReadLoader, PriorityLoader and Batch against a TestHttpServer and a
 * FileCache. The serving paths each return their own path as bytes, so /a serves the two bytes
 * "/a". Each task is a Download whose completion listener puts "path:success" into the blocking
 * queue done from the loader's thread. next(count) takes those results on the test thread in the
 * order they finished. Progress updates go to the progress list as {total, read} pairs. The tests
 * cover reuse of cached files, the overwrite flag, failure partway through a transfer, the two
 * batch modes and newest-first ordering.
 */
package com.brarobex.android.utils.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brarobex.android.utils.TestHttpServer;
import com.brarobex.android.utils.cache.FileCache;
import com.brarobex.android.utils.http.HttpStreamTransfer;
import com.brarobex.android.utils.loader.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoaderTest {

    /** Reports "path:success" to {@link #done} and each progress update to {@link #progress}. */
    private class Download extends ByteReadLoader.ByteTask {

        /**
         * Path on the test server. getURL turns it into a full URL, which is also the key the test
         * uses to find the file in the cache.
         */
        final String path;
        final boolean overwrite;

        Download(String path, boolean overwrite) {
            this.path = path;
            this.overwrite = overwrite;
        }

        @Override
        public ByteReadLoader.ByteReadListener getOnByteReadListener() {
            // Records each update as {total, read}. The first test reads the last pair to see the
            // whole body counted.
            return (total, read) -> progress.add(new long[] {total, read});
        }

        @Override
        public Task.OnTaskCompleteListener<Download> getListener() {
            return (task, success) -> done.add(task.path + ":" + success);
        }

        @Override
        public String getURL() {
            return server.url(path);
        }

        @Override
        public boolean shouldOverwrite() {
            return overwrite;
        }
    }

    /**
     * Written by loader threads and read by the test thread through next(), which waits for each
     * entry.
     */
    private final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
    private final List<long[]> progress = new ArrayList<long[]>();
    private TestHttpServer server;
    private FileCache cache;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        for (String path : Arrays.asList("/a", "/b", "/held/1", "/2", "/3", "/4")) {
            // A path with no body here, such as /missing, gives a failed download.
            server.bodies.put(path, path.getBytes("UTF-8"));
        }
        cache = new FileCache(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Each poll waits up to 10 seconds and yields null on timeout. A missing result therefore
     * appears as null in the list and fails the comparison instead of blocking.
     */
    private List<String> next(int count) throws InterruptedException {
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String event = done.poll(10, TimeUnit.SECONDS);
            events.add(event);
        }
        return events;
    }

    @Test
    public void byteReadLoaderDownloadsIntoTheCacheAndReportsProgress() throws Exception {
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 7);
        server.bodies.put("/data", body);
        ByteReadLoader loader = new ByteReadLoader(cache);

        loader.queueDownload(new Download("/data", false));

        assertEquals(Arrays.asList("/data:true"), next(1));
        // The downloaded file sits in the cache under the URL, and its content is exactly the 3000
        // bytes of value 7.
        assertArrayEquals(body, Files.readAllBytes(cache.getFile(server.url("/data")).toPath()));
        long[] last = progress.get(progress.size() - 1);
        assertEquals(3000, last[0]);
        assertEquals(3000, last[1]);
        // More than one update shows the 3000 bytes were reported in steps rather than once at the
        // end.
        assertTrue(progress.size() > 1);
    }

    @Test
    public void cachedFileIsReusedUnlessOverwriteAndFailureIsReported() throws Exception {
        Loader<Download> loader = new Loader<Download>(cache);

        // Four tasks: /a downloads, the second /a reuses the cached file, the third forces a new
        // download, and /missing has no body.
        loader.queueDownload(new Download("/a", false), new Download("/a", false),
                new Download("/a", true), new Download("/missing", false));

        assertEquals(Arrays.asList("/a:true", "/a:true", "/a:true", "/missing:false"), next(4));
        // Exactly two requests for /a show that only the overwrite task went back to the server.
        assertEquals(Arrays.asList("/a", "/a", "/missing"), server.requests);
    }

    @Test
    public void transferFailingPartwayLeavesNoFileThatPassesAsCached() throws Exception {
        new Loader<Download>(cache) {
            @Override
            protected TaskLoader getDefaultTaskLoader(Download task) {
                // Swaps in a TaskLoader whose transfer writes one byte ('/') and then throws. This
                // simulates a connection that drops midway.
                return new TaskLoader(task) {
                    @Override
                    public HttpStreamTransfer getStreamTransfer() {
                        // The connection drops after the first byte of the body.
                        return new HttpStreamTransfer(task.getURL()) {
                            @Override
                            public boolean transfer(OutputStream output) throws IOException {
                                output.write('/');
                                throw new IOException("connection reset");
                            }
                        };
                    }
                };
            }
        }.queueDownload(new Download("/a", false));
        assertEquals(Arrays.asList("/a:false"), next(1));

        // A fresh loader without overwrite must not take the one-byte remainder as a cached file.
        // It downloads again and gets the full "/a".
        new Loader<Download>(cache).queueDownload(new Download("/a", false));

        assertEquals(Arrays.asList("/a:true"), next(1));
        assertArrayEquals("/a".getBytes("UTF-8"),
                Files.readAllBytes(cache.getFile(server.url("/a")).toPath()));
    }

    @Test
    public void batchCallsTaskListenersWithResultSoFarThenItsOwn() throws Exception {
        Loader<Download> loader = new Loader<Download>(cache);
        Batch<Download> batch = new Batch<Download>(success -> done.add("batch:" + success));
        batch.add(new Download("/a", false));
        batch.add(new Download("/missing", false));
        batch.add(new Download("/b", false));

        loader.queueBatch(batch);

        // Once /missing fails, /b's listener is also told false even though /b exists. The batch
        // listener runs last with the overall false.
        assertEquals(Arrays.asList("/a:true", "/missing:false", "/b:false", "batch:false"), next(4));
        try {
            // A batch that has been queued refuses new tasks with UnsupportedOperationException.
            batch.add(new Download("/2", false));
            fail("a queued batch took a task");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void cancelOnFailedBatchStopsAtTheFailure() throws Exception {
        Loader<Download> loader = new Loader<Download>(cache);
        Batch<Download> batch = new Batch<Download>(success -> done.add("batch:" + success),
                Batch.Mode.CANCEL_ON_FAILED);
        batch.add(new Download("/a", false));
        batch.add(new Download("/missing", false));
        batch.add(new Download("/b", false));

        loader.queueBatch(batch);

        // In CANCEL_ON_FAILED mode only /a's success and the batch's failure arrive; the failing
        // /missing task's own listener is not in the list.
        assertEquals(Arrays.asList("/a:true", "batch:false"), next(2));
        assertNull(done.poll(200, TimeUnit.MILLISECONDS));
        assertFalse(server.requests.contains("/b"));
    }

    @Test
    public void priorityLoaderRunsTheLastQueuedTaskFirst() throws Exception {
        Loader<Download> loader = new PriorityLoader<Download>(cache);

        // The first task holds the only thread until the others are queued.
        loader.queueDownload(new Download("/held/1", false));
        loader.queueDownload(new Download("/2", false));
        loader.queueDownload(new Download("/3", false));
        loader.queueDownload(new Download("/4", false));
        // The three later tasks have been queued behind the held one by now, so releasing it lets
        // them run newest first: /4, /3, /2.
        server.release();

        assertEquals(Arrays.asList("/held/1:true", "/4:true", "/3:true", "/2:true"), next(4));
    }
}
