/*
 * start is idempotent per port: a repeated call gets the same list back without binding again.
 * decode keeps field order, gives a key with no = an empty value, and lets a later duplicate key
 * overwrite an earlier one.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the alarm/CMS message gateway (alarm.requestUrl, cms.requestUrl), which no package
 * provides: an HTTP server on 127.0.0.1 that records every POST it receives (path and decoded
 * form fields), prints it, and answers 200 "ok". Any path is accepted.
 *
 * <pre>java stubs/java/stubs/AlarmGateway.java [port]    (default 8088; or stubs/alarm-gateway.sh)</pre>
 * Tests call {@link #start(int)} in-process and read the returned list.
 */
public class AlarmGateway {

    /** One received POST. */
    public static class Post {
        public final String path;
        public final Map<String, String> fields;

        Post(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return "POST " + path + " " + fields;
        }
    }

    private static final Map<Integer, List<Post>> STARTED = new HashMap<>();

    /**
     * Starts the gateway on port once per JVM; returns the (synchronized) list the POSTs go to.
     */
    public static synchronized List<Post> start(int port) throws IOException {
        if (STARTED.containsKey(port)) {
            return STARTED.get(port);
        }
        List<Post> posts = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Post post = new Post(exchange.getRequestURI().getPath(), decode(body));
                posts.add(post);
                System.out.println(post);
            }
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        STARTED.put(port, posts);
        return posts;
    }

    static Map<String, String> decode(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("alarm gateway stand-in listening on 127.0.0.1:" + port);
    }
}
