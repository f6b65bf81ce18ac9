/*
 * Sends HTTPS requests to a backend at a fixed base URL and returns each response body as text
 * through a CompletableFuture. The session and receipt methods only choose a path and an HTTP
 * method, then all go through requestWithResponse. That method runs on the common fork-join pool:
 * it opens the connection, applies the headers and the timeout, writes a UTF-8 body when there is
 * one, and reads the reply with getBody. A status outside 200–399 becomes an IOException carrying
 * the error body, rethrown unchecked so the future completes exceptionally.
 */
package com.soldelin.core.frontend.payment.network;

import com.soldelin.core.frontend.payment.LocalLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("WeakerAccess")
public class PaymentNetworkClient {

    private static final LocalLogger log = new LocalLogger(PaymentNetworkClient.class.getSimpleName());

    /**
     * Endpoints start with "/" and are appended by plain concatenation, so a trailing slash here
     * would give a double slash in every URL.
     */
    protected final String baseUrl;
    /**
     * In milliseconds, used separately for the connect limit and the read limit; zero means wait
     * without limit.
     */
    protected final int timeoutInMs;

    public PaymentNetworkClient(String baseUrl, int timeoutInMs) {
        this.baseUrl = baseUrl;
        this.timeoutInMs = timeoutInMs;
    }

    public CompletableFuture<String> createSession(String requestBody, Map<String, String> headers) {
        return requestWithResponse(requestBody, "/api/sessions", headers, "POST");
    }

    public CompletableFuture<String> sendProviderReceipt(String requestBody, Map<String, String> headers,
                                                         String providerReceiptNotificationId) {
        // The id is appended to the path without escaping.
        return requestWithResponse(requestBody, "/provider/notifications/" + providerReceiptNotificationId, headers, "POST");
    }

    public CompletableFuture<String> updateSession(String requestBody, Map<String, String> headers,
                                                   int sessionId) {
        // For example, sessionId 42 targets "/api/sessions/42" with PUT.
        return requestWithResponse(requestBody, "/api/sessions/" + sessionId, headers, "PUT");
    }

    public CompletableFuture<String> getSession(Map<String, String> headers,
                                                   int sessionId) {
        // Passing an empty body means no output stream is opened, so the GET carries no body.
        return requestWithResponse("", "/api/sessions/" + sessionId, headers, "GET");
    }

    protected CompletableFuture<String> get(String endPoint, Map<String, String> headers) {
        return requestWithResponse("", endPoint, headers, "GET");
    }

    protected CompletableFuture<String> requestWithResponse(String data, String endPoint,
                                                               Map<String, String> headers, String method) {

        log.verbose(MessageFormat.format("HTTP call to url {0}{1} with data {2} and headers {3}",
                baseUrl, endPoint, data, headers));
        return CompletableFuture.supplyAsync(() -> {
            HttpsURLConnection connection = null;
            try {
                // Data must not be null; a null would throw inside the task and fail the future
                // rather than this call.
                final boolean isBodyEmpty = data.isEmpty();
                URL url = new URL(baseUrl + endPoint);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(!isBodyEmpty);

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
                connection.setReadTimeout(timeoutInMs);
                connection.setConnectTimeout(timeoutInMs);
                connection.setRequestMethod(method);
                // Headers, timeouts and method must be set before connect(), since the connection
                // rejects these changes once connected.
                connection.connect();

                if (!isBodyEmpty) {
                    try(DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream())) {
                        dataOutputStream.write(data.getBytes(StandardCharsets.UTF_8));
                        dataOutputStream.flush();
                    }
                }

                int responseCode = connection.getResponseCode();
                log.debug(MessageFormat.format("Response code {0} for call to {1}", responseCode, endPoint));

                // Only 200–399 count as success, so 204 returns its (possibly empty) body, while
                // 404 or 500 goes to the error path with the error stream's text.
                if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    String body = getBody(connection, true);
                    throw new IOException("Unexpected response code: " + responseCode + " with body: " + body);
                } else {
                    return getBody(connection, false);
                }

            } catch (IOException e) {
                log.error("IOException in requestWithResponse.", e);
                // The future then completes with a CompletionException whose cause is this wrapper
                // around the IOException.
                throw new RuntimeException(e);
            } finally {
                // Runs after the body has been fully read, on both the success and the error path.
                if (connection != null)
                    connection.disconnect();
            }
        });
    }

    protected String getBody(HttpURLConnection connection, boolean isError) throws IOException {

        InputStream inputStream = isError ? connection.getErrorStream()
                : connection.getInputStream();
        // An error answer without a body has no error stream.
        if (inputStream == null) {
            return "";
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {

            StringBuilder out = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Each line gets a '\n', so a non-empty result always ends with a newline. Bytes
                // are decoded with the platform default charset, not UTF-8.
                out.append(line).append('\n');
            }
            log.debug("Processed response. Is error: " + isError + "\nResponse from server: " + out);
            return out.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
