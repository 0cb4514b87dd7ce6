/*
 * Tests AsyncHttpStreamTransfer against a local TestHttpServer that serves 2500 zero bytes at
 * /data. Each transfer comes from transfer(), whose subclass appends every onTransferCompleted
 * result to the shared completed list. The order the code needs is connect, then transfer, then
 * pumping the main looper through idleUntilCompleted so that callbacks posted to the main thread
 * run. The tests check that a started transfer cannot be restarted, that progress and completion
 * arrive on the main thread, and that a transfer with no connect() reports failure without sending
 * a request.
 */
package com.brarobex.android.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Looper;

import com.brarobex.android.utils.TestHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncHttpStreamTransferTest {

    /**
     * Completion results in call order. List.of(true) therefore means exactly one completion
     * callback, and that it reported success.
     */
    private final List<Boolean> completed = new ArrayList<Boolean>();
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        // The body is all zeros, so the check at 81 compares it with a fresh new byte[2500].
        server.bodies.put("/data", new byte[2500]);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AsyncHttpStreamTransfer transfer() {
        return new AsyncHttpStreamTransfer(server.url("/data")) {
            @Override
            public void onTransferCompleted(boolean success) {
                completed.add(success);
            }
        };
    }

    /**
     * Runs the Robolectric main looper so posted callbacks are delivered, sleeping 20 ms between
     * rounds. It stops at the first completion or after 500 rounds (about 10 s), and then the
     * assertions fail instead of the test hanging.
     */
    private void idleUntilCompleted() throws InterruptedException {
        for (int i = 0; i < 500 && completed.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void transfersInTheBackgroundAndReportsOnTheMainThread() throws Exception {
        List<Long> updates = new ArrayList<Long>();
        AsyncHttpStreamTransfer transfer = transfer();
        transfer.setOnTransferListener(current -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            updates.add(current);
        });
        transfer.connect();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // True means the transfer started in the background; the call returns before the body
        // arrives.
        assertTrue(transfer.transfer(out));
        try {
            // A second call while the first is still running must throw
            // UnsupportedOperationException.
            transfer.transfer(new ByteArrayOutputStream());
            fail("a second transfer started while one was running");
        } catch (UnsupportedOperationException expected) {
        }
        idleUntilCompleted();

        assertEquals(List.of(true), completed);
        assertArrayEquals(new byte[2500], out.toByteArray());
        // The last progress value is the running byte count, so it must equal the whole body of
        // 2500.
        assertEquals(Long.valueOf(2500), updates.get(updates.size() - 1));
    }

    @Test
    public void transferWithoutConnectionCompletesWithFailure() throws Exception {
        // connect() is never called, yet transfer still returns true; the failure only arrives
        // later through the callback.
        assertTrue(transfer().transfer(new ByteArrayOutputStream()));
        idleUntilCompleted();

        assertEquals(List.of(false), completed);
        assertFalse(server.requests.contains("/data"));
    }
}
