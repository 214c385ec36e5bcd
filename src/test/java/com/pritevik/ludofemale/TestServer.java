/*
 * Test HTTP fixture used by JobFunctionTest and NotificationJobServiceTest. Tests fill answers by
 * path before calling the code and read requests afterwards. Each request is recorded as method,
 * URI with its query, and body, joined by single spaces.
 */
package com.pritevik.ludofemale;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local HTTP server on a free port: answers each path with the bytes set for it (404 when none) and keeps each request. */
class TestServer {
    /**
     * Concurrent collections, since the handler runs on the server's thread while the test thread
     * reads them.
     */
    final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // Answers are matched on the path alone, so "/beacon?x=1" finds the answer set for
            // "/beacon".
            byte[] answer = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which 404 replies need.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
