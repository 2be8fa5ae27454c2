// Stand-in for the Houston store server (iap., dev. and uat.store-backend.example), a game's server
// that can't be had here. A small HTTPS server on 127.0.0.1:443 that answers what the client code
// sends, from the request itself and from what earlier requests left; each host keeps its own
// state, as separate environments would. The hosts file beside it points the three names here and
// the trust store beside it trusts its certificate (both given to the JVM in the pom's argLine).
package houston;

import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HoustonStandIn {
    private static final String DIR = "stubs/houston/";
    private static final char[] PASSWORD = "houston".toCharArray();
    // The game's Codashop key, which the client XORs with the Date header to encrypt with.
    private static final String CODASHOP_GAME_KEY = "Orion-Coda-2026!";
    private static final long SUBSCRIPTION_PERIOD_MILLISECONDS = 30L * 24 * 60 * 60 * 1000;

    private static HttpsServer server;
    private static final Map<String, Environment> environments = new HashMap<>();

    private static final class Environment {
        final Map<String, List<JSONObject>> validatedByDevice = new HashMap<>();
        final Map<String, Map<String, JSONObject>> codashopPendingByUser = new HashMap<>();
    }

    private HoustonStandIn() {
    }

    /** Starts the server once for this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", HoustonStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            Environment environment = environments.computeIfAbsent(host.substring(0, host.indexOf('.')), name -> new Environment());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

            if (path.startsWith("/store/v2/")) {
                body = dynamicStore(path.endsWith("packs.php") ? "packs" : "feed", query);
            } else if (path.equals("/partners/user_subscriptions.php")) {
                body = subscriptions(environment, query);
            } else {
                String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (path.equals("/partners/codashop/")) {
                    body = codashop(environment, query.get("action"), exchange.getRequestHeaders().getFirst("Date"), parseForm(requestBody));
                } else {
                    body = validation(environment, exchange, path, parseForm(requestBody));
                }
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "Bad Request";
        } catch (NotFound e) {
            status = 404;
            body = "Not Found";
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class NotFound extends Exception {
    }

    /** Form and query fields; a malformed escape throws IllegalArgumentException (400). */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // POST /partners/{google,amazon}/ and /partners/v2/

    private static String validation(Environment environment, HttpExchange exchange, String path, Map<String, String> form) throws Exception {
        String portal;
        String gameId = null;
        String deviceId;
        String receipt;
        String productName;
        if (path.equals("/partners/v2/")) {
            portal = form.get("receiptType");
            gameId = form.get("gameId");
            deviceId = form.get("deviceId");
            receipt = form.get("receiptData");
            productName = form.get("productName");
        } else if (path.equals("/partners/google/")) {
            portal = "google";
            deviceId = form.get("deviceid");
            receipt = form.get("receipt");
            productName = form.get("publickey");
        } else if (path.equals("/partners/amazon/")) {
            portal = "amazon";
            deviceId = form.get("device_id");
            receipt = form.get("receipt");
            productName = form.get("product");
        } else {
            throw new NotFound();
        }

        if (receipt == null || receipt.isEmpty() || receipt.equals("null")) {
            return new JSONObject().put("code", 1).put("code_str", "Missing receipt").toString();
        }

        // A Play receipt is the purchase's JSON; an Amazon one is its receipt id.
        JSONObject purchase;
        try {
            purchase = new JSONObject(receipt);
        } catch (JSONException e) {
            purchase = new JSONObject();
        }
        boolean autoRenewing = purchase.optBoolean("autoRenewing", false);
        long expires = purchase.optLong("purchaseTime", System.currentTimeMillis()) + SUBSCRIPTION_PERIOD_MILLISECONDS;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String transactionId = UUID.nameUUIDFromBytes(receipt.getBytes(StandardCharsets.UTF_8)).toString();

        JSONObject order = new JSONObject()
                .put("transaction_id", transactionId)
                .put("product_id", purchase.optString("productId", productName))
                .put("portal", portal)
                .put("expires_date", dateFormat.format(new Date(expires)))
                .put("expired", expires < System.currentTimeMillis() ? "yes" : "no")
                .put("autoRenewing", autoRenewing);
        if (gameId != null) {
            order.put("game_id", gameId);
        }
        environment.validatedByDevice.computeIfAbsent(deviceId, device -> new ArrayList<>()).add(order);

        exchange.getResponseHeaders().set(HoustonValidation.TRANSACTION_ID_HEADER, transactionId);
        return new JSONObject()
                .put("code", 0)
                .put("code_str", "OK")
                .put("orders", new JSONArray().put(order))
                .put("renewal_data", new JSONObject().put("status", autoRenewing ? "active" : "not_renewing"))
                .toString();
    }

    // GET /partners/user_subscriptions.php?deviceid&product&portal: a v1 validation names no game.

    private static String subscriptions(Environment environment, Map<String, String> query) throws Exception {
        JSONArray subscriptions = new JSONArray();
        for (JSONObject order : environment.validatedByDevice.getOrDefault(query.get("deviceid"), new ArrayList<>())) {
            if (order.getString("portal").equalsIgnoreCase(query.get("portal"))
                    && order.optString("game_id", query.get("product")).equals(query.get("product"))) {
                subscriptions.put(order);
            }
        }
        return new JSONObject().put("subscriptions", subscriptions).toString();
    }

    // GET /store/v2/packs.php?product&portal&language and /store/v2/?product&portal&language

    private static String dynamicStore(String kind, Map<String, String> query) throws Exception {
        JSONObject games = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "store.json")), StandardCharsets.UTF_8)).getJSONObject("games");
        String gameId = query.get("product");
        if (gameId == null || !games.has(gameId)) {
            throw new NotFound();
        }
        String portal = query.get("portal");
        String language = query.get("language");
        JSONArray entries = games.getJSONObject(gameId).getJSONArray(kind);
        JSONArray answer = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (entry.getJSONArray("portals").toString().contains("\"" + portal + "\"")) {
                JSONObject titles = entry.getJSONObject("title");
                JSONObject item = new JSONObject().put("id", entry.getString("id")).put("title", titles.optString(language, titles.getString("en")));
                if (entry.has("price")) {
                    item.put("price", entry.getString("price"));
                }
                answer.put(item);
            }
        }
        return new JSONObject().put("product", Integer.parseInt(gameId)).put("portal", portal).put("language", language).put(kind, answer).toString();
    }

    // POST /partners/codashop/?action=...: data is AES-CTR under the game key XOR the Date header.

    private static String codashop(Environment environment, String action, String date, Map<String, String> form) throws Exception {
        JSONObject request;
        try {
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < CODASHOP_GAME_KEY.length(); i++) {
                key.append((char) (CODASHOP_GAME_KEY.charAt(i) ^ date.charAt(i % date.length())));
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toString().getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Base64.getMimeDecoder().decode(form.get("iv"))));
            request = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(form.get("data"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return error(401, "Unreadable data");
        }

        Map<String, JSONObject> pending = environment.codashopPendingByUser.computeIfAbsent(
                request.optString("userIdType") + ":" + request.optString("userId"), user -> new LinkedHashMap<>());
        switch (action) {
            case "simulatePurchase":
                JSONObject transaction = new JSONObject()
                        .put("finTransactionId", UUID.randomUUID().toString())
                        .put("productId", request.getString("productId"))
                        .put("price", request.getString("price"))
                        .put("currency", request.getString("currency"));
                pending.put(transaction.getString("finTransactionId"), transaction);
                return new JSONObject().put("transaction", transaction).toString();
            case "transactions":
                return new JSONObject().put("transactions", new JSONArray(pending.values())).toString();
            case "consume":
                JSONObject consumed = pending.remove(request.getString("finTransactionId"));
                if (consumed == null) {
                    return error(404, "Transaction not found");
                }
                return new JSONObject().put("consumed", consumed).toString();
            default:
                return error(400, "Unknown action");
        }
    }

    private static String error(int code, String description) throws JSONException {
        return new JSONObject().put("code", code).put("code_str", description).toString();
    }
}
