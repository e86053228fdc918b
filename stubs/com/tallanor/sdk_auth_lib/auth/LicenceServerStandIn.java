// Stands in for the licence server (not here): answers GetSDKInfoBySN on loopback and always refuses.
package com.tallanor.sdk_auth_lib.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A licence server on 127.0.0.1 (any free port) that refuses every machine: the answer to
 * {@code /DeviceManage/GetSDKInfoBySN?SN=...} has {@code data.sdkStatus} false.
 */
public class LicenceServerStandIn {

    private static final String PATH = "/DeviceManage/GetSDKInfoBySN";

    private HttpServer server;
    private volatile String lastSerial;

    /** Starts listening; returns the base URL, "http://127.0.0.1:PORT". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SN of the last request received, or null before any. */
    public String getLastSerial() {
        return lastSerial;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("SN=")) {
                    lastSerial = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
                }
            }
        }
        byte[] body = "{\"data\":{\"sdkStatus\":false}}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
