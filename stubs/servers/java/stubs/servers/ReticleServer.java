/*
 * Stand-in for the reticle library server (ReticleManager's https://api.vendor.example/ and its CDN
 * https://cdn.vendor.example): a small HTTP server on 127.0.0.1 answering
 * /api/reticlerelease/hasUpdate and /api/reticlerelease with a release of a few reticles, and
 * serving the release zip at /<LinkURL>. The zip holds reticle_<id>.png and
 * reticle_select_<id>.png for each reticle, plain placeholder images built here at start.
 * Tests point the app's RETICLE_API_URL and RETICLE_CDN_URL settings at it.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReticleServer implements AutoCloseable {
    public static final int FILE_VERSION = 3;
    public static final String LINK = "releases/reticles-3.zip";

    /** One reticle of the release: id, brand, scope, reticle name. */
    public static final class Entry {
        public final int id;
        public final String brand, scope, name;

        Entry(int id, String brand, String scope, String name) {
            this.id = id;
            this.brand = brand;
            this.scope = scope;
            this.name = name;
        }
    }

    public static final List<Entry> RETICLES = List.of(
            new Entry(101, "Acme Optics", "Ranger 3-12x", "Mil Grid"),
            new Entry(102, "Acme Optics", "Ranger 3-12x", "MOA Tree"),
            new Entry(201, "Basin Glass", "Falcon 5-25x", "Christmas Tree"));

    private final HttpServer server;
    private final byte[] zip;

    public ReticleServer() throws IOException {
        zip = buildZip();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The app joins base URL and path with a slash of its own, so doubled slashes are folded.
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.equals("/api/reticlerelease/hasUpdate")) {
            send(exchange, 200, "application/json", ("{\"success\":1,\"FileVersion\":" + FILE_VERSION + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/reticlerelease")) {
            send(exchange, 200, "application/json", releaseJson().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/" + LINK)) {
            send(exchange, 200, "application/zip", zip);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String releaseJson() {
        StringBuilder json = new StringBuilder();
        json.append("{\"success\":1,\"FileVersion\":").append(FILE_VERSION)
                .append(",\"ReleaseDate\":\"2026-01-01 00:00:00\",\"LinkURL\":\"").append(LINK).append("\",\"reticles\":[");
        for (int i = 0; i < RETICLES.size(); i++) {
            Entry e = RETICLES.get(i);
            if (i > 0) json.append(',');
            json.append("{\"id\":").append(e.id).append(",\"revision\":1,\"name\":\"").append(e.name)
                    .append("\",\"brand\":\"").append(e.brand).append("\",\"scope\":\"").append(e.scope)
                    .append("\",\"centerx\":\"32\",\"centery\":\"32\",\"dropData\":\"0.5,1.0,1.5\",\"ppm\":\"10\"")
                    .append(",\"min_zoom\":\"3\",\"max_zoom\":\"12\",\"base_zoom\":\"12\",\"tags\":\"\",\"active\":1")
                    .append(",\"reticle\":\"").append(e.name).append("\",\"scopeunits\":1,\"isSecondFocalPlane\":0}");
        }
        return json.append("]}").toString();
    }

    private static byte[] buildZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Entry e : RETICLES) {
                for (String name : new String[]{"reticle_" + e.id + ".png", "reticle_select_" + e.id + ".png"}) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(png());
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** A plain 64x64 placeholder: white with a black cross. */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        g.fillRect(31, 0, 2, 64);
        g.fillRect(0, 31, 64, 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The URL to put in the app's RETICLE_API_URL and RETICLE_CDN_URL settings. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
