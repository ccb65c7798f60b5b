/*
 * Blocking JSON poster. post builds the URL from the josdk.server property plus the path, writes
 * the body as UTF-8, and returns the answer body only for status 200. It must run off the main
 * thread: BaseFrameLayout.post calls it from the work handler and turns an exception or a null
 * into a null answer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the SDK's server. Its address is the system property josdk.server, for example
 * http://localhost:8080.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /** Returns the body of the answer, or null when the server answers other than 200. */
    public String post(String path, String jsonBody) throws IOException {
        String server = System.getProperty("josdk.server");
        // Read on every call, so the property may be set after start-up. When it is unset the call
        // throws before any connection opens.
        if (server == null) {
            throw new IOException("josdk.server is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Ten seconds each to connect and to read; running past either ends in an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            // Any other status, for example 500, returns null without reading the error body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the early null return and exceptions.
            connection.disconnect();
        }
    }
}
