/*
 * The constructor starts the server on a free loopback port. Each request's path is recorded
 * first. A path under /held/ then waits on a one-shot latch for up to 10 seconds, and every
 * request is answered from bodies. Tests fill bodies, build addresses with url(), and call
 * release() to let held requests finish.
 */
package com.brarobex.android.utils;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: an HTTP server on 127.0.0.1 that serves the bodies put under a path, answers 404
 * for any other path, and holds requests under /held/ until release() is called.
 */
public final class TestHttpServer implements AutoCloseable {

    /**
     * Keyed by the path alone, without the query string. It is a concurrent map because handlers
     * run on pool threads.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    /** Paths requested, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Has a single count, so one release frees every held request, present and future, and the
     * gate cannot be closed again.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    public TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads back the real one. A backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool means a held request does not delay the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                if (path.startsWith("/held/")) {
                    // The result of the wait is ignored, so after 10 seconds the request is
                    // answered anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 means no body is sent.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void release() {
        gate.countDown();
    }

    @Override
    public void close() {
        release();
        // close() releases the gate first, so no handler is left waiting once the server stops.
        server.stop(0);
    }
}
