/*
 * Sends a JSON body with POST to a path under the configured backend address and parses the reply
 * as one JSON object. The connection is disconnected on every path, and non-200 replies or
 * unreadable JSON reach the caller as exceptions.
 */
package com.ss.union.game.sdk.support.util;

import com.ss.union.game.sdk.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the SDK's backend, whose address is the string resource lg_backend_url. Blocks:
 * call it off the main thread.
 */
public class HttpUtils {

    /**
     * Used for both connecting and reading, so a stalled request throws after about 3 seconds in
     * either phase.
     */
    private static final int TIMEOUT_MS = 3000;

    public static JSONObject postJson(String path, JSONObject body) throws Exception {
        String baseUrl = AppContextHolder.getContext().getString(R.string.lg_backend_url);
        // Base and path are joined with no separator added, so the path must start with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset in the Content-Type header.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the request; any status other than 200, other 2xx codes
            // included, is thrown as IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            while ((read = in.read(bytes)) != -1) {
                buffer.write(bytes, 0, read);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
