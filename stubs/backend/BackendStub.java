/*
 * Stand-in for the app's backend (app.example, app-server.example, portal.example), which can't be
 * reached here: a small HTTPS server on 127.0.0.1:443 for the tests and the start. It hands out the
 * WeChat app id of settings.properties, turns sign-in codes into openids, opens orders for the
 * products of products.tsv and marks them paid; a test may have it answer with an HTML page instead.
 * Not the real service.
 */
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
    public static final Properties settings = new Properties();
    private static final Map<String, String[]> products = new HashMap<>();
    private static final Map<String, String> openids = new ConcurrentHashMap<>();
    /** order id to the pay fields handed out, and "paid" once syncNotify says so */
    public static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private static final AtomicLong orderNo = new AtomicLong(System.currentTimeMillis());
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;
    /** When set, every request gets this HTML page with status 200, as a proxy in the way would answer. */
    public static volatile String htmlPage;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        try (FileInputStream in = new FileInputStream("stubs/settings.properties")) {
            settings.load(in);
        }
        for (String line : Files.readAllLines(Paths.get("stubs/products.tsv"))) {
            if (!line.startsWith("#")) {
                String[] p = line.split("\t");
                products.put(p[0], p);
            }
        }
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/wechat/", BackendStub::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (htmlPage != null) {
            answer = htmlPage;
        } else if (path.endsWith("/getAppConfig")) {
            JsonObject json = new JsonObject();
            json.addProperty("appid", settings.getProperty("appid"));
            answer = json.toString();
        } else if (path.endsWith("/verificationApp")) {
            answer = verify(q.getOrDefault("code", ""));
        } else if (path.endsWith("/getWechatPayConfigForApp")) {
            answer = order(q.getOrDefault("openid", ""), q.get("product_id"));
        } else if (path.endsWith("/syncNotify")) {
            JsonObject order = orders.get(q.getOrDefault("orderNo", ""));
            if (order != null) {
                order.addProperty("paid", "Y".equals(q.get("mark")));
            }
            answer = order != null ? "ok" : "error";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // UTF-8 with no charset named, as the app expects
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A code not seen before gets an openid made from it; an empty or reused code gets "error". */
    private static String verify(String code) {
        if (code.isEmpty() || openids.putIfAbsent(code, "o" + hex(digest("SHA-256", code)).substring(0, 27)) != null) {
            return "error";
        }
        JsonObject json = new JsonObject();
        json.addProperty("openid", openids.get(code));
        return json.toString();
    }

    private static String order(String openid, String productId) {
        String[] product = products.get(productId);
        JsonObject json = new JsonObject();
        if (openid.isEmpty() || product == null) {
            json.addProperty("message", "unknown product or user");
            return json.toString();
        }
        String orderId = String.valueOf(orderNo.incrementAndGet());
        Map<String, String> pay = new TreeMap<>();
        pay.put("appid", settings.getProperty("appid"));
        pay.put("partnerid", settings.getProperty("mch_id"));
        pay.put("prepayid", "wx" + hex(digest("SHA-256", orderId + random.nextLong())).substring(0, 30));
        pay.put("noncestr", new BigInteger(64, random).toString(16));
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        pay.forEach((k, v) -> signed.append(k).append('=').append(v).append('&'));
        signed.append("key=").append(settings.getProperty("key"));
        json.addProperty("body", product[1]);
        json.addProperty("total_fee", Integer.parseInt(product[2]));
        json.addProperty("order_id", orderId);
        json.addProperty("mch_id", pay.get("partnerid"));
        json.addProperty("prepay_id", pay.get("prepayid"));
        json.addProperty("nonce_str", pay.get("noncestr"));
        json.addProperty("timestamp", pay.get("timestamp"));
        json.addProperty("paySign", hex(digest("MD5", signed.toString())).toUpperCase());
        String answer = json.toString();
        orders.put(orderId, json);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
