/*
 * Sends one JSON POST per call over HttpURLConnection and returns the status code for the caller
 * to judge with isSuccess. Connect and read timeouts both use Settings.DEFAULT_REQUEST_TIMEOUT,
 * and the finally block disconnects on every path, including a failed write.
 */
package com.dorbefen.locationmanager.util;

import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the app's server.
 */
public final class HttpClient {
    private HttpClient() {}

    /** Posts body as JSON to url and returns the HTTP status. */
    public static int postJson(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(Settings.DEFAULT_REQUEST_TIMEOUT);
            connection.setReadTimeout(Settings.DEFAULT_REQUEST_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body goes out as UTF-8, and the stream is closed before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // A non-2xx status is returned rather than thrown.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isSuccess(int status) {
        // Integer division: 204 / 100 is 2, so it succeeds, while 199 and 300 do not.
        return status / 100 == 2;
    }
}
