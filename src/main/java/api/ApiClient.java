/*
 * Sends one form-encoded POST per call and returns the whole reply body as UTF-8 text. Every
 * failure, whether a thrown exception or a status other than 200, becomes the string "0", so
 * callers test a single value.
 */
package api;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts a request body that the caller has already encoded and returns the server's reply. */
public class ApiClient {
    /** Returns the reply text, or the literal "0" when the request fails. */
    public String post(String url, String body) {
        // Declared outside the try so the finally block can disconnect it. It stays null when
        // building the URL or opening the connection throws, which is why the finally block checks
        // for null.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Waits 15 s to connect and 30 s between reads. A timeout throws and ends in the
            // catch, which returns "0".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Only 200 counts as success. Other 2xx codes such as 201 also return "0", and their
            // body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "0";
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop. Each pass appends up to
                // 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            // The bytes are decoded only after all of them are read, so a multi-byte UTF-8
            // character split across two chunks still decodes correctly.
            return reply.toString("UTF-8");
        } catch (Exception e) {
            Log.d("ApiClient", "request failed: " + e);
            return "0";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
