/*
 * Stand-in for the Gero shop's push endpoint (the server behind gero.server), which can't be had
 * here. It keeps the token list in memory: POST /?gero_push=register stores the body's token with
 * its app_version, device and os; /?gero_push=unregister removes the token. Both answer 200, a body
 * without a token answers 400, and any other path or query answers 404. One line is printed per
 * request. Runs alone with `java stubs/shop/ShopPushServer.java PORT`.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShopPushServer {

    private final HttpServer server;
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();

    private ShopPushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static ShopPushServer start(int port) throws IOException {
        return new ShopPushServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Registered tokens, each with its app_version, device and os. */
    public Map<String, Map<String, String>> tokens() {
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getQuery();
        boolean root = "/".equals(ex.getRequestURI().getPath()) && "POST".equals(ex.getRequestMethod());
        String token = field(body, "token");
        int code;
        if (!root || !("gero_push=register".equals(query) || "gero_push=unregister".equals(query))) {
            code = 404;
        } else if (token == null || token.isEmpty()) {
            code = 400;
        } else if (query.endsWith("=register")) {
            Map<String, String> device = new HashMap<>();
            for (String key : new String[]{"app_version", "device", "os"}) device.put(key, field(body, key));
            tokens.put(token, device);
            code = 200;
        } else {
            tokens.remove(token);
            code = 200;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " token=" + token + " -> " + code);
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    /** The string value of a top-level key in a flat JSON object, or null when it is absent. */
    static String field(String json, String key) {
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return null;
        i = json.indexOf(':', i + key.length() + 2);
        if (i < 0) return null;
        i++;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        StringBuilder out = new StringBuilder();
        for (i++; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') return out.toString();
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(++i);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                    default: out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        ShopPushServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop push endpoint on http://127.0.0.1:" + s.port() + "/");
    }
}
