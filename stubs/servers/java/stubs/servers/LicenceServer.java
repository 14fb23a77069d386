/*
 * Stand-in for the licence (provisioning) server (ProvisioningHttpClient.BASE_URL,
 * https://licensing.vendor.example/): a small HTTP server on 127.0.0.1 that records each request's
 * query (devID=...) and always refuses it, so no device licence is ever granted. The tests point
 * the app's PROVISIONING_URL setting at it.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer implements AutoCloseable {
    /** The query strings of the requests received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] reply = "refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The URL to put in the app's PROVISIONING_URL setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
