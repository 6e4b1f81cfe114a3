/*
 * Sends one CallEntry as JSON to the server device and turns any answer other than HTTP 200 into
 * an IOException. postJson opens the connection, sets five-second connect and read timeouts and
 * writes the body, and the caller reads the status; HioposApiClient also uses postJson for its
 * login.
 */
package com.norteto.dask.callmanager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a call of this CLIENT device to the SERVER device's CallServerService.
 */
public class CallApiClient {

    private final String serverIp;

    public CallApiClient(String serverIp) {
        this.serverIp = serverIp;
    }

    /** Throws when the server can't be reached or doesn't store the call. */
    public void postCall(CallEntry entry) throws IOException, JSONException {
        // The port and path come from CallServerService's constants, so client and server agree on
        // them.
        HttpURLConnection conn = postJson("http://" + serverIp + ":" + CallServerService.HTTP_PORT
                + CallServerService.CALLS_PATH, entry.toJson());
        // Reading the status waits for the reply, and a refused connection or a timeout surfaces
        // as an IOException, either here or while postJson writes the body.
        int code = conn.getResponseCode();
        conn.disconnect();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server " + serverIp + " answered " + code);
        }
    }

    /** Sends a JSON body by POST; the caller reads the answer. */
    static HttpURLConnection postJson(String url, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }
}
