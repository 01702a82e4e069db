/*
 * Stands in for the app's backend (written for this project's tests and start command): HTTP on
 * 127.0.0.1:31000, answering plain and proxy-form requests for the app's fixed addresses alike,
 * and an embedded MQTT broker on 127.0.0.1:1883 for the pushes. Start and stop, parameters,
 * the JSON envelope, routing and uploads are here; the endpoints are in Users, Posts and Shop.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacementServer {
    /** The address the app's proxy setting points at (127.0.0.1 unless the build says otherwise). */
    static final String HOST = System.getProperty("http.proxyHost", "127.0.0.1");
    private static ReplacementServer instance;

    private final Store store = new Store();
    private final Server broker = new Server();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;

    private ReplacementServer() throws IOException {
        Properties props = new Properties();
        props.setProperty("host", HOST);
        props.setProperty("port", "1883");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("data_path", Files.createTempDirectory("replacement-broker").toString());
        broker.startServer(new MemoryConfig(props));
        http = HttpServer.create(new InetSocketAddress(HOST, 31000), 50);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized ReplacementServer start() {
        if (instance == null) {
            try {
                instance = new ReplacementServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** The running server, or null. */
    public static synchronized ReplacementServer get() {
        return instance;
    }

    public Store store() {
        return store;
    }

    /** Clears all state back to the seed. */
    public void reset() {
        store.reset();
    }

    public void stop() {
        synchronized (ReplacementServer.class) {
            http.stop(0);
            broker.stopServer();
            pool.shutdownNow();
            instance = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Replacement server: HTTP " + HOST + ":31000, MQTT " + HOST + ":1883");
        Thread.currentThread().join();
    }

    /** A logical failure: answered as {"type":"error","code":..,"msg":..} with HTTP 200. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The request's parameters, merged from the query, an urlencoded body and multipart parts. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req() {
        }

        Req(HttpExchange ex) throws IOException {
            form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = Pattern.compile("(?i)multipart/form-data.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (m.find()) {
                multipart(body, m.group(1));
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null || s.trim().isEmpty()) {
                return;
            }
            for (String pair : s.trim().split("&")) {
                int i = pair.indexOf('=');
                p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                return s;
            }
        }

        private void multipart(byte[] b, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] gap = {'\r', '\n', '\r', '\n'};
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;
                int next = indexOf(b, delim, start);
                int headEnd = indexOf(b, gap, start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    return;
                }
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = attr(head, "name");
                String file = attr(head, "filename");
                if (name != null && file != null) {
                    files.put(name, content);
                } else if (name != null) {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] b, byte[] x, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= b.length - x.length; i++) {
                for (int j = 0; j < x.length; j++) {
                    if (b[i + j] != x[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** A coordinate or other number; ',' is accepted as the decimal separator. */
        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean has(String k) {
            return p.containsKey(k);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req(ex);
            if (path.startsWith("/upload/")) {
                byte[] img = store.uploaded(path);
                send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
                return;
            }
            Object out = answer(path, r);
            if (out == null) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Answers a JSON endpoint in-process, as over HTTP: the envelope (pushes are published too). */
    public JSONObject post(String path, String... kv) {
        Req r = new Req();
        for (int i = 0; i < kv.length; i += 2) {
            r.p.put(kv[i], kv[i + 1]);
        }
        return (JSONObject) answer(path, r);
    }

    /** The JSON envelope, the HTML of a web page, or null for an unknown path. */
    private Object answer(String path, Req r) {
        JSONObject env = new JSONObject();
        Object out;
        List<String[]> pushes;
        synchronized (store) {
            try {
                if (path.startsWith("/webview/")) {
                    out = Shop.page(store, path, r);
                } else {
                    out = Users.route(store, path, r);
                    if (out == null) {
                        out = Posts.route(store, path, r);
                    }
                    if (out == null) {
                        out = Shop.route(store, path, r);
                    }
                    if (out != null) {
                        out = Store.add(env, "type", "ok", "data", out);
                    }
                    if (path.startsWith("/user/clear_")) {
                        // these callers read the counts at the top level
                        JSONObject counts = env.optJSONObject("data");
                        Store.add(env, "cnt_user", counts.opt("cnt_user"), "cnt_msg", counts.opt("cnt_msg"),
                                "cnt_alarm", counts.opt("cnt_alarm"));
                    }
                }
            } catch (Fail f) {
                out = Store.add(env, "type", "error", "code", f.code, "msg", f.getMessage());
            }
            pushes = store.drainOutbox();
        }
        for (String[] push : pushes) {
            publish("dongnaemon/push/" + push[0], push[1]);
        }
        return out;
    }

    private void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), "replacement-server");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
