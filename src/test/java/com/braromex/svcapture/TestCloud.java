/*
 * Runs a JDK HttpServer on a free local port. answer stores a status and a body for each path, and
 * the single handler looks up the request path, records the exchange under that path and replies
 * with JSON. A path with no answer gets 404 with a fixed message. Tests read requests after a call
 * to check its headers and query, and a later request to the same path replaces the earlier one.
 */
package com.braromex.svcapture;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cloud served by the test itself on 127.0.0.1, for answers the stand-in's data cannot give:
 * each path answers with the status and JSON body set for it, and keeps its last request.
 */
public final class TestCloud implements AutoCloseable {

    public final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    public final Map<String, HttpExchange> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.put(path, exchange);
            // Only the path is matched, so the query parameters never change which answer is
            // chosen.
            Object[] answer = answers.getOrDefault(path, new Object[] {404, "{\"message\":\"No route\"}"});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public TestCloud answer(String path, int status, String json) {
        answers.put(path, new Object[] {status, json});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
