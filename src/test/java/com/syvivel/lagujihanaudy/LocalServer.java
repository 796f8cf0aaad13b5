/*
 * Serves canned HTTP answers on loopback port 18089 from a cached thread pool, so playlist and
 * track URLs in tests can point at it. answer() fills a path-keyed table that the one root handler
 * reads on every request, and unknown paths get an empty 404. Every request's Accept header is
 * appended to a list tests can read, as the text "null" when absent. hold() marks one path whose
 * body stops halfway until release() or close() opens a one-shot latch; after that the held path
 * is no longer delayed.
 */
package com.syvivel.lagujihanaudy;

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

/**
 * The loopback HTTP server the track data points at (http://127.0.0.1:18089/). Each path answers with
 * a status, a content type, a body and extra headers; a path can be held until release() so that a
 * test can act while a download is under way. Requests' Accept headers are recorded.
 */
final class LocalServer implements AutoCloseable {
    static final String BASE = "http://127.0.0.1:18089";

    private final HttpServer server;
    /**
     * Each value is {Integer status, String content type, byte[] body, String[] header pairs},
     * cast back in that order by the handler.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * One-shot: once counted down it stays open, so a later hold() cannot pause a response again.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private volatile String heldPath;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                answer = new Object[]{404, "text/plain", new byte[0], new String[0]};
            }
            byte[] body = (byte[]) answer[2];
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            String[] headers = (String[]) answer[3];
            // Pairs are read two at a time; a trailing name without a value is ignored, e.g. three
            // strings set only the first header.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
            }
            // The full body length is declared up front, so a held response arrives as a short
            // body until release(); for an empty body a length of 0 makes HttpServer use chunked
            // encoding.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().equals(heldPath)) {
                    // Half the body first, the rest once released
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    held.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away
            }
        });
        server.start();
    }

    /**
     * Answers path with status, content type, body and header name/value pairs.
     */
    LocalServer answer(String path, int status, String contentType, byte[] body, String... headers) {
        answers.put(path, new Object[]{status, contentType, body, headers});
        return this;
    }

    /**
     * Holds the answer to path after half its body until release().
     */
    void hold(String path) {
        heldPath = path;
    }

    void release() {
        held.countDown();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
    }
}
