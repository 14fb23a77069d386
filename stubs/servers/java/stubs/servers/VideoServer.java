/*
 * Stand-in for the video server (PodcastManager, https://videos.example/api/videos): a small HTTP
 * server on 127.0.0.1 with its own catalogue of four videos in two categories (one not released),
 * a placeholder PNG thumbnail per video, and a short HLS stream (a playlist of two tiny
 * MPEG-TS segments) per video. The stream link and the HLS files need the token the server is made with.
 * The tests point the app's VIDEOS_URL setting at listUrl().
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class VideoServer implements AutoCloseable {
    /** One catalogue entry: id, title, description, category, release date, duration, released. */
    private static final Object[][] VIDEOS = {
            {1, "Twist Rate Basics", "How barrel twist stabilises a bullet.", "Podcast", "2025-01-10 09:00:00", 1800, 1},
            {2, "Reading the Wind", "Mirage, flags and vegetation at range.", "Tutorial", "2025-03-02 18:30:00", 754, 1},
            {3, "Muzzle Velocity and Temperature", "Why powder temperature moves your dope.", "Podcast", "2025-02-14 12:00:00", 2400, 1},
            {4, "Coming Soon", "An episode not yet released.", "Tutorial", "2025-06-01 08:00:00", 600, 0},
    };
    private static final Pattern STREAM = Pattern.compile("/api/videos/(\\d+)/stream");
    private static final Pattern THUMB = Pattern.compile("/thumbs/(\\d+)\\.png");
    private static final Pattern HLS = Pattern.compile("/hls/(\\d+)/(index\\.m3u8|seg(\\d)\\.ts)");

    /** The paths of every request answered with 200, in order. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpServer server;
    private volatile CountDownLatch linkGate;

    public VideoServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to put in the app's VIDEOS_URL setting. */
    public String listUrl() {
        return base() + "/api/videos";
    }

    /** Holds the stream-link answers (up to 10 s each) until releaseStreamLinks, as a slow network would. */
    public void holdStreamLinks() {
        linkGate = new CountDownLatch(1);
    }

    public void releaseStreamLinks() {
        CountDownLatch gate = linkGate;
        if (gate != null) gate.countDown();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m;
        if (path.equals("/api/videos")) {
            reply(exchange, 200, "application/json", catalogue().getBytes(StandardCharsets.UTF_8));
        } else if ((m = STREAM.matcher(path)).matches()) {
            Object[] video = released(Integer.parseInt(m.group(1)));
            CountDownLatch gate = linkGate;
            if (gate != null) {
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-APP-TOKEN"))) {
                reply(exchange, 401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
            } else if (video == null) {
                reply(exchange, 404, "application/json", "{\"error\":\"no such video\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                String url = base() + "/hls/" + video[0] + "/index.m3u8";
                reply(exchange, 200, "application/json", ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
            }
        } else if ((m = THUMB.matcher(path)).matches() && find(Integer.parseInt(m.group(1))) != null) {
            int id = Integer.parseInt(m.group(1));
            reply(exchange, 200, "image/png", png(16, 9, 0x203040 + id * 0x301000));
        } else if ((m = HLS.matcher(path)).matches() && released(Integer.parseInt(m.group(1))) != null) {
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-App-Token"))) {
                reply(exchange, 401, "text/plain", "bad token".getBytes(StandardCharsets.UTF_8));
            } else if (m.group(3) == null) {
                reply(exchange, 200, "application/vnd.apple.mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
            } else if (m.group(3).equals("0") || m.group(3).equals("1")) {
                reply(exchange, 200, "video/mp2t", segment());
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (status == 200) served.add(exchange.getRequestURI().getPath());
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object[] find(int id) {
        for (Object[] video : VIDEOS) {
            if ((int) video[0] == id) return video;
        }
        return null;
    }

    private static Object[] released(int id) {
        Object[] video = find(id);
        return video != null && (int) video[6] == 1 ? video : null;
    }

    private String catalogue() {
        StringBuilder json = new StringBuilder("[");
        for (Object[] v : VIDEOS) {
            if (json.length() > 1) json.append(',');
            json.append(String.format(java.util.Locale.US,
                    "{\"id\":%d,\"title\":\"%s\",\"description\":\"%s\",\"category\":\"%s\",\"tags\":\"%s\","
                            + "\"createdDate\":\"%s\",\"released_at\":\"%s\",\"s3thumbnail\":\"%s/thumbs/%d.png\","
                            + "\"s3preview\":\"%s/hls/%d/index.m3u8\",\"duration\":%d,\"isReleased\":%d}",
                    v[0], v[1], v[2], v[3], v[3], v[4], v[4], base(), v[0], base(), v[0], v[5], v[6]));
        }
        return json.append(']').toString();
    }

    /** A VOD playlist of two one-minute segments. */
    private static String playlist() {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:60\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:60.0,\nseg0.ts\n#EXTINF:60.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
    }

    /** A tiny MPEG transport stream segment: a PAT and a PMT (program 1, no streams) and padding. */
    private static byte[] segment() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PAT: program 1 -> PMT on PID 0x1000
        out.writeBytes(tsPacket(0x0000, section(0x00, new byte[]{0x00, 0x01, (byte) 0xF0, 0x00})));
        // PMT: PCR PID none (0x1FFF), no program info, no elementary streams
        out.writeBytes(tsPacket(0x1000, section(0x02, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xF0, 0x00})));
        for (int i = 0; i < 3; i++) out.writeBytes(tsPacket(0x1FFF, new byte[0]));
        return out.toByteArray();
    }

    /** A PSI section (table id, id 1, version 0, current) with its MPEG CRC-32. */
    private static byte[] section(int tableId, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] s = new byte[3 + length];
        s[0] = (byte) tableId;
        s[1] = (byte) (0xB0 | (length >> 8));
        s[2] = (byte) length;
        s[3] = 0x00;
        s[4] = 0x01;
        s[5] = (byte) 0xC1;
        s[6] = 0x00;
        s[7] = 0x00;
        System.arraycopy(body, 0, s, 8, body.length);
        int crc = mpegCrc(s, s.length - 4);
        s[s.length - 4] = (byte) (crc >> 24);
        s[s.length - 3] = (byte) (crc >> 16);
        s[s.length - 2] = (byte) (crc >> 8);
        s[s.length - 1] = (byte) crc;
        return s;
    }

    private static byte[] tsPacket(int pid, byte[] section) {
        byte[] p = new byte[188];
        java.util.Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47;
        p[1] = (byte) ((section.length > 0 ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = 0x10;
        if (section.length > 0) {
            p[4] = 0x00; // pointer field
            System.arraycopy(section, 0, p, 5, section.length);
        }
        return p;
    }

    private static int mpegCrc(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int b = 0; b < 8; b++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    /** A solid-colour RGB PNG. */
    private static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        int n = deflater.deflate(buffer);
        deflater.end();
        byte[] idat = java.util.Arrays.copyOf(buffer, n);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(int32(data.length));
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
