package com.Sky.AR;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A back end on loopback that gives every request the same 200 answer, such as an error payload; the app is pointed at it. */
class OneAnswerServer {
    private final HttpServer server;

    OneAnswerServer(String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty("sky.api.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    void stop() {
        server.stop(0);
    }
}
