/*
 * Stand-in for ip-api's /json/ lookup: one line of JSON whose "query" is the caller's address and
 * "isp" that address's host name.
 */
package com.example.iptvspeedtest.stubs;

import java.io.IOException;
import java.net.InetAddress;

public class IpApiStub extends LocalServer {
    public IpApiStub() throws IOException {
        server.createContext("/json/", exchange -> {
            InetAddress caller = exchange.getRemoteAddress().getAddress();
            answer(exchange, "{\"query\":\"" + caller.getHostAddress() + "\",\"isp\":\""
                    + caller.getCanonicalHostName() + "\"}");
        });
        server.start();
    }
}
