// Stand-in for the payment server at https://www.igpayment.com and https://staging.igpayment.com
// (not the project's code): a small HTTPS server on this machine's port 443, with the sessions in
// memory. stubs/hosts points both names here, and stubs/payment-server.p12 holds its certificate.
package paymentserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * POST /api/sessions creates a session; GET and PUT /api/sessions/{id} read it and set its status,
 * with its token in the Token header; POST /provider/notifications/{provider} takes a receipt and
 * marks the session it belongs to "done".
 */
public final class PaymentServer implements AutoCloseable {
    private static final String KEY_STORE = "stubs/payment-server.p12";
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

    private final Map<Integer, JsonObject> sessions = new HashMap<>();
    private final HttpsServer server;
    private final AtomicInteger nextFailure = new AtomicInteger();
    private int lastSessionId;

    private PaymentServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    /** Starts the server on port 443 of this machine. */
    public static PaymentServer start() throws Exception {
        PaymentServer paymentServer = new PaymentServer();
        paymentServer.server.start();
        return paymentServer;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * For tests: the next request is answered with the status and no body, as a gateway in front
     * of a server that is down does.
     */
    public void failNextRequest(int status) {
        nextFailure.set(status);
    }

    /** @return The status of the session, or null when there is none with the id. */
    public synchronized String getStatus(int sessionId) {
        JsonObject session = sessions.get(sessionId);
        return session == null ? null : session.get("status").getAsString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        int failure = nextFailure.getAndSet(0);
        try {
            if (failure != 0) {
                exchange.sendResponseHeaders(failure, -1);
                exchange.close();
            } else if (!"6.0.0".equals(exchange.getRequestHeaders().getFirst("Api-Version"))) {
                respond(exchange, 400, error("Unsupported Api-Version"));
            } else if (path.length == 3 && path[1].equals("api") && path[2].equals("sessions") && method.equals("POST")) {
                respond(exchange, 201, create(readJson(exchange), exchange.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.length == 4 && path[1].equals("api") && path[2].equals("sessions")) {
                int id = Integer.parseInt(path[3]);
                String token = exchange.getRequestHeaders().getFirst("Token");
                if (method.equals("GET")) {
                    answerSession(exchange, id, token, null);
                } else if (method.equals("PUT")) {
                    answerSession(exchange, id, token, readJson(exchange).get("status").getAsString());
                } else {
                    respond(exchange, 405, error("Method not allowed"));
                }
            } else if (path.length == 4 && path[1].equals("provider") && path[2].equals("notifications") && method.equals("POST")) {
                takeReceipt(exchange, readJson(exchange), exchange.getRequestHeaders().getFirst("Token"));
            } else {
                respond(exchange, 404, error("No such resource"));
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, error("Bad request: " + e));
        }
    }

    private synchronized JsonObject create(JsonObject request, String ipAddress) {
        String now = Instant.now().toString();
        JsonObject session = request.deepCopy();
        session.addProperty("sessionId", ++lastSessionId);
        session.addProperty("token", UUID.randomUUID().toString());
        session.addProperty("status", "open");
        session.addProperty("created", now);
        session.addProperty("updated", now);
        session.addProperty("country", Locale.getDefault().getCountry());
        session.addProperty("ipAddress", ipAddress);
        sessions.put(lastSessionId, session);
        return session;
    }

    /** Answers the session, after setting its status when one is given. */
    private synchronized void answerSession(HttpExchange exchange, int id, String token, String status) throws IOException {
        JsonObject session = sessions.get(id);
        if (session == null) {
            respond(exchange, 404, error("Unknown session " + id));
        } else if (!session.get("token").getAsString().equals(token)) {
            respond(exchange, 401, error("Wrong token for session " + id));
        } else {
            if (status != null) {
                setStatus(session, status);
            }
            respond(exchange, 200, session);
        }
    }

    /**
     * The receipt names its session by id, or by the fourth field of its obfuscated account id
     * ("game,market,playerId,sessionId"). It must name the session's product and carry a purchase
     * token; a Token header, when sent, must be the session's.
     */
    private synchronized void takeReceipt(HttpExchange exchange, JsonObject receipt, String token) throws IOException {
        int id = receipt.has("sessionId") ? receipt.get("sessionId").getAsInt() : 0;
        String[] accountId = receipt.has("obfuscatedAccountId") ? receipt.get("obfuscatedAccountId").getAsString().split(",") : new String[0];
        if (id <= 0 && accountId.length >= 4) {
            id = Integer.parseInt(accountId[3]);
        }
        JsonObject session = sessions.get(id);
        if (session == null) {
            respond(exchange, 404, error("Unknown session " + id));
        } else if (token != null && !session.get("token").getAsString().equals(token)) {
            respond(exchange, 401, error("Wrong token for session " + id));
        } else if (!session.get("productId").equals(receipt.get("productId"))
                || !receipt.has("purchaseToken") || receipt.get("purchaseToken").getAsString().isEmpty()) {
            respond(exchange, 400, error("Receipt does not match session " + id));
        } else {
            setStatus(session, "done");
            respond(exchange, 200, session);
        }
    }

    private static void setStatus(JsonObject session, String status) {
        session.addProperty("status", status);
        session.addProperty("updated", Instant.now().toString());
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JsonElement body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return body.getAsJsonObject();
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
