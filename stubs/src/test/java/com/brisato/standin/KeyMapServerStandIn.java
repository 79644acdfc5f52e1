// Stands in for the controller web server that the SDK asks for key maps (ServerUrls' web
// server): the update check answers the key map's time, the download answers the key map file.
// A run starts it on 127.0.0.1 and points ServerUrls at its url.
package com.brisato.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapServerStandIn implements AutoCloseable {
    public final String url;
    /** the path of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public KeyMapServerStandIn(long time, String keyMap) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Platform/app/CheckControllerKeyMapUpdateTimeAction",
                e -> reply(e, "{\"controllerKeyMapTime\":" + time + "}"));
        server.createContext("/Platform/app/loadControllerKeyMap", e -> reply(e, keyMap));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void reply(HttpExchange exchange, String body) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
