/*
 * Serves fixed HTTP answers on a free loopback port for tests that download playlists and
 * ringtones. The constructor starts the server at once, so serve() adds paths to a server that is
 * already running, and url() builds links from the port that was actually bound. A path that was
 * never served gets the JDK server's 404, which the tests use to make a fetch fail. close() stops
 * the server without waiting, so it can be used with try-with-resources.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A small HTTP server on 127.0.0.1 for the tests: each path answers the body and type it is given.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length is sent in advance, so the body must be written in full.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
