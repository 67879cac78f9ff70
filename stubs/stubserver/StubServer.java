/*
 * Stand-in for the app's servers: the app store API (api.kidstore.example), the game catalogue
 * (api.gamecatalog.example), the auto-category files (appstore.example) and the promotion server
 * (promotion.example). It serves files from stubs/server/<host>/<path> on 127.0.0.1 and sends the
 * code's fixed ".example" addresses to itself, so the code's URLs stay as written. Used by tests
 * and by the app's start command, not by the app code.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One server per JVM. Robolectric loads this class once per sandbox class loader, so the state
 * that all copies share (port, failures, requests) is a map kept in System.getProperties() under
 * STATE_KEY, holding JDK types only.
 */
public class StubServer {

    private static final String STATE_KEY = "stubserver.state";
    private static final String KEY_FAILURES = "failures";
    private static final String KEY_REQUESTS = "requests";

    private static final File ROOT = new File("stubs/server").getAbsoluteFile();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private StubServer() {
    }

    /**
     * Starts the server and sends ".example" hosts to it, once per JVM; later calls, from any
     * sandbox, find it running.
     */
    public static void start() {
        Properties props = System.getProperties();
        synchronized (props) {
            if (state() == null) {
                Map<String, Object> state = new ConcurrentHashMap<>();
                state.put(KEY_FAILURES, new ConcurrentHashMap<String, Integer>());
                state.put(KEY_REQUESTS, Collections.synchronizedList(new ArrayList<String>()));
                installUrlHandlers(startHttpServer(state));
                props.put(STATE_KEY, state);
            }
        }
    }

    /** Requests whose "/<host><path>" starts with the prefix answer with the status and no body. */
    @SuppressWarnings("unchecked")
    public static void failPath(String hostAndPath, int status) {
        ((Map<String, Integer>) shared(KEY_FAILURES)).put(hostAndPath, status);
    }

    @SuppressWarnings("unchecked")
    public static void clearFailures() {
        ((Map<String, Integer>) shared(KEY_FAILURES)).clear();
    }

    /** The "/<host><path>[?<query>]" of each request received, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        List<String> requests = (List<String>) shared(KEY_REQUESTS);
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @SuppressWarnings("unchecked")
    public static void clearRequests() {
        ((List<String>) shared(KEY_REQUESTS)).clear();
    }

    private static Object shared(String key) {
        start();
        return state().get(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().get(STATE_KEY);
    }

    private static int startHttpServer(final Map<String, Object> state) {
        final HttpServer[] server = new HttpServer[1];
        final IOException[] failure = new IOException[1];
        // Created and started on a daemon thread, so that the server's own threads are daemons
        // too and never keep the JVM alive.
        Thread starter = new Thread() {
            @Override
            public void run() {
                try {
                    server[0] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    server[0].createContext("/", new FileHandler(state));
                    server[0].setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "StubServer");
                        t.setDaemon(true);
                        return t;
                    }));
                    server[0].start();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        };
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) throw new IllegalStateException(failure[0]);
        return server[0].getAddress().getPort();
    }

    private static void installUrlHandlers(int port) {
        try {
            // URLs made before the factory is set keep the JDK's own handlers; new URLs built
            // against them inherit those handlers.
            final URL httpContext = new URL("http://127.0.0.1/");
            final URL httpsContext = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if ("http".equalsIgnoreCase(protocol)) return new RedirectingHandler(httpContext, 80, port);
                    if ("https".equalsIgnoreCase(protocol)) return new RedirectingHandler(httpsContext, 443, port);
                    return null;
                }
            });
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error e) {
            // A factory is already set in this JVM: the first start installed it.
        }
    }

    /** Opens ".example" URLs on the stub server and any other URL as the JDK would. */
    private static class RedirectingHandler extends URLStreamHandler {
        private final URL mDefaultContext;
        private final int mDefaultPort;
        private final int mServerPort;

        RedirectingHandler(URL defaultContext, int defaultPort, int serverPort) {
            mDefaultContext = defaultContext;
            mDefaultPort = defaultPort;
            mServerPort = serverPort;
        }

        @Override
        protected int getDefaultPort() {
            return mDefaultPort;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            String host = u.getHost();
            if (host != null && host.toLowerCase().endsWith(".example")) {
                String target = "http://127.0.0.1:" + mServerPort + "/" + host + u.getPath()
                        + (u.getQuery() != null ? "?" + u.getQuery() : "");
                return new URL(mDefaultContext, target).openConnection(Proxy.NO_PROXY);
            }
            URL url = new URL(mDefaultContext, u.toExternalForm());
            return p != null ? url.openConnection(p) : url.openConnection();
        }
    }

    /** Answers "/<host>/<path>" with the file stubs/server/<host>/<path>. */
    private static class FileHandler implements HttpHandler {
        private final Map<String, Object> mState;

        FileHandler(Map<String, Object> state) {
            mState = state;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String rawPath = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                ((List<String>) mState.get(KEY_REQUESTS)).add(rawPath + (query != null ? "?" + query : ""));

                for (Map.Entry<String, Integer> failure : ((Map<String, Integer>) mState.get(KEY_FAILURES)).entrySet()) {
                    if (rawPath.startsWith(failure.getKey())) {
                        exchange.sendResponseHeaders(failure.getValue(), -1);
                        return;
                    }
                }

                File file = new File(ROOT, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                serveFile(exchange, file);
            } finally {
                exchange.close();
            }
        }

        private void serveFile(HttpExchange exchange, File file) throws IOException {
            long length = file.length();
            long start = 0;
            int status = 200;
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");

            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                if (m.matches()) {
                    start = Long.parseLong(m.group(1));
                    long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
                    if (start >= length || end < start) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                        exchange.sendResponseHeaders(416, -1);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                    length = end - start + 1;
                    status = 206;
                }
            }

            // A length of 0 would mean a chunked body to HttpServer; -1 means none.
            exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
            if (length == 0) return;
            try (RandomAccessFile in = new RandomAccessFile(file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                long left = length;
                while (left > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }

        private static String contentType(String name) {
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
            switch (ext) {
                case "":
                case "json":
                    return "application/json";
                case "zip":
                    return "application/zip";
                case "png":
                    return "image/png";
                case "jpg":
                case "jpeg":
                    return "image/jpeg";
                default:
                    return "application/octet-stream";
            }
        }
    }
}
