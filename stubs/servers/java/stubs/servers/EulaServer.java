/*
 * Stand-in for the EULA server (EulaActivity.BASE_URL, https://appstats.example/eula/accept):
 * a small HTTP server on 127.0.0.1 that records each acceptance posted to /eula/accept.
 * The start (AppStart) and the tests point the app's EULA_URL setting at it.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EulaServer implements AutoCloseable {
    /** The JSON bodies of the acceptances received, in order. */
    public final List<String> acceptances = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EulaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/eula/accept", exchange -> {
            int status;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    status = body.contains("user_id") ? 200 : 400;
                    if (status == 200) acceptances.add(body);
                }
            } else {
                status = 405;
            }
            byte[] reply = (status == 200 ? "{\"status\":\"ok\"}" : "{\"status\":\"error\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The URL to put in the app's EULA_URL setting. */
    public String acceptUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/eula/accept";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
