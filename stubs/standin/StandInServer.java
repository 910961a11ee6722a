package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the tracks name, which can't be reached here: a podcast host (the RSS
 * feed /podcast.xml and its audio files, from data/ beside this class) and a Shoutcast v1 radio server
 * (the live stream /stream, an endless loop of data/radio.wav, and its status page /7.html). It listens
 * on loopback only, on the port of the system property standin.port (default 8089).
 */
public final class StandInServer {
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in Radio: Tone in C, 523 Hz";
    private static final int WAV_HEADER = 44;

    private final int port;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private byte[] radio;
    private HttpServer server;
    private ExecutorService threads;

    public StandInServer() {
        this(Integer.getInteger("standin.port", 8089));
    }

    /** Port 0 takes a free port; getPort() then tells it. */
    public StandInServer(int port) {
        this.port = port;
    }

    public StandInServer start() throws IOException {
        radio = read("radio.wav");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::file);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.start();
        return this;
    }

    public void stop() {
        threads.shutdownNow();
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(1);
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml" : null;
        byte[] body = type == null || name.contains("/") ? null : read(name);
        if (body == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (name.endsWith(".xml")) {
            String xml = new String(body, StandardCharsets.UTF_8).replace("${base}", "http://localhost:" + getPort());
            body = xml.getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, body);
    }

    /** Loops radio.wav in real time, after one header that claims endless data, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] header = Arrays.copyOf(radio, WAV_HEADER);
        Arrays.fill(header, 4, 8, (byte) 0xff);
        Arrays.fill(header, 40, 44, (byte) 0xff);
        int tenth = byteRate(radio) / 10;
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Sends a plain HTTP 200 with a chunked body, whereas a Shoutcast v1 server answers
            // stream clients with an ICY 200 OK status line.
            exchange.sendResponseHeaders(200, 0);
            out.write(header);
            for (int at = WAV_HEADER; ; at = at + tenth < radio.length ? at + tenth : WAV_HEADER) {
                out.write(radio, at, Math.min(tenth, radio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /** Shoutcast v1 status: current, status, peak, max, unique listeners, bitrate (kbps), song title. */
    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            // The second field, stream status, is always 1 in this stub; a Shoutcast v1 server
            // reports 0 there when no source is connected.
            line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + bitrate(radio) + "," + SONG_TITLE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, "text/html", body);
    }

    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16;
    }

    private static int bitrate(byte[] wav) {
        return byteRate(wav) * 8 / 1000;
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer().start();
        System.out.println("Stand-in server on http://localhost:" + server.getPort() + "/");
    }
}
