/*
 * Stand-in for the speed-test server: __down?bytes=N sends N bytes, __up reads the whole body.
 */
package com.example.iptvspeedtest.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedTestStub extends LocalServer {
    private static final Pattern BYTES = Pattern.compile("(?:^|&)bytes=(\\d+)");

    public SpeedTestStub() throws IOException {
        server.createContext("/__down", exchange -> {
            Matcher m = BYTES.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            long left = m.find() ? Long.parseLong(m.group(1)) : 0;
            exchange.sendResponseHeaders(200, left == 0 ? -1 : left);
            byte[] chunk = new byte[16384];
            try (OutputStream out = exchange.getResponseBody()) {
                while (left > 0) {
                    int n = (int) Math.min(chunk.length, left);
                    out.write(chunk, 0, n);
                    left -= n;
                }
            }
        });
        server.createContext("/__up", exchange -> {
            exchange.getRequestBody().readAllBytes();
            answer(exchange, "");
        });
        server.start();
    }
}
