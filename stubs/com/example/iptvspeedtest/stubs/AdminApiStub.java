/*
 * Stand-in for the operator's admin panel API (the app's adminApiUrl): ?action=get_dns answers the
 * DNS list it was given, ?action=save_test keeps each posted JSON body for its caller to read.
 */
package com.example.iptvspeedtest.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdminApiStub extends LocalServer {
    public final List<String> savedTests = new CopyOnWriteArrayList<>();

    /** dnsList: the JSON array of {"name", "url"} that get_dns answers. */
    public AdminApiStub(String dnsList) throws IOException {
        server.createContext("/api.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("action=save_test".equals(exchange.getRequestURI().getQuery())) {
                savedTests.add(body);
                answer(exchange, "");
            } else {
                answer(exchange, dnsList);
            }
        });
        server.start();
    }
}
