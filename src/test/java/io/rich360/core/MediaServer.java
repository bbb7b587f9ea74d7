/*
 * Runs a local HTTP server for the tests, and provides helpers that drive Robolectric's main
 * looper. Each request's path, without its leading slash, is recorded in requests, and a POST body
 * is also kept in posts. The server answers from files if the test put that name there, else from
 * the stubs/media directory, else with 404. url gives a name's address on the chosen port. await
 * spins the main looper until a condition holds, and idleFor advances it by a set time. Callers
 * must call stop when done.
 */
package io.rich360.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Serves stubs/media and the files a test puts, on 127.0.0.1; records each request. */
public class MediaServer {
    /**
     * Checked before stubs/media, so a test can shadow a disk file. It is a concurrent map because
     * the handler runs on the server's thread while the test thread writes.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Duplicates are kept in arrival order, so count can tell how often one name was fetched.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MediaServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(new String(exchange.getRequestBody().readAllBytes()));
            }
            Path file = Paths.get("stubs/media", name);
            byte[] body = files.containsKey(name) ? files.get(name)
                    : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells HttpServer that no body follows the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public int count(String name) {
        int n = 0;
        for (String r : requests) {
            if (r.equals(name)) n++;
        }
        return n;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock, not looper time, because responses come over a real socket
        // on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the server and network threads time to run between idles.
            Thread.sleep(5);
        }
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
