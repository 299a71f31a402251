/*
 * Starts a JDK HttpServer as soon as it is constructed and answers every request with the matching
 * file under the server directory, resolved against the working directory, or with an empty 404.
 * It is meant for try-with-resources, and close stops it without waiting.
 */
package com.lanrenex.deen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the repo's server/ folder on localhost:8765, the address the track arrays name.
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    LocalServer() throws IOException {
        // Binding throws IOException if the port is already taken. A backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            // substring(1) drops the path's leading slash so that the file resolves inside the
            // server directory.
            Path file = Paths.get("server", exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells the exchange that no response body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body stream completes the exchange, and it is closed for 404 responses
            // as well.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
