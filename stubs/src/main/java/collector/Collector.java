package collector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics collector: a small HTTP server on 127.0.0.1 and a free port. It answers /data
 * with its own address as the view host, a view code it generates and the ping time; /configuration with the
 * enabledLogs value it was started with; 200 to every other path. It keeps every request it received.
 * Run on its own (main), it prints each request.
 */
public class Collector {

    /** One request received: its path and query parameters. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final boolean enabledLogs;
    private final int pingTime;
    private int views;

    public Collector(boolean enabledLogs) throws IOException {
        this(enabledLogs, 5);
    }

    public Collector(boolean enabledLogs, int pingTime) throws IOException {
        this.enabledLogs = enabledLogs;
        this.pingTime = pingTime;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Received request = new Received(exchange.getRequestURI().getPath(), parse(exchange.getRequestURI().getRawQuery()));
            String body = answer(request.path);
            synchronized (this) {
                received.add(request);
                notifyAll();
            }
            onReceived(request);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Called for each request received; prints nothing unless overridden. */
    protected void onReceived(Received request) {
    }

    private synchronized String answer(String path) {
        if (path.equals("/data")) {
            return "{\"q\":{\"h\":\"" + getHost() + "\",\"c\":\"V" + (++views) + "\",\"pt\":" + pingTime + "}}";
        }
        if (path.equals("/configuration")) return "{\"enabledLogs\":" + enabledLogs + "}";
        return "";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** "127.0.0.1:port". */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, in order. */
    public synchronized List<Received> requests() {
        return new ArrayList<>(received);
    }

    /** The first request to {@code path}, waiting up to 5 s for it; null if none came. */
    public Received waitFor(String path) {
        return waitFor(path, 1);
    }

    /** The n-th request (from 1) to {@code path}, waiting up to 5 s for it; null if none came. */
    public synchronized Received waitFor(String path, int n) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            int seen = 0;
            for (Received request : received) {
                if (request.path.equals(path) && ++seen == n) return request;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the collector until killed, printing each request; args: [enabledLogs]. */
    public static void main(String[] args) throws IOException {
        Collector collector = new Collector(args.length > 0 && Boolean.parseBoolean(args[0])) {
            @Override
            protected void onReceived(Received request) {
                System.out.println(request);
            }
        };
        System.out.println("Collector listening on " + collector.getHost());
    }
}
