/*
 * Logs in to the Hiopos back office with an email and password and keeps the returned token in a
 * private preferences file. A phone lookup then sends that token as a Bearer header. Nothing logs
 * in again by itself: a 401 on a lookup only drops the token, and isTokenValid then reports false
 * so a caller knows to call login. Login and lookup failures are logged and become false or null
 * rather than exceptions.
 */
package com.norteto.dask.callmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Looks callers up in the Hiopos back office, at the address of the manifest's
 * "hiopos_base_url" meta-data. The login token is kept in the preferences, so later instances
 * use it too.
 */
public class HioposApiClient {

    private static final String TAG        = "HIOPOS";
    private static final String PREFS_NAME = "hiopos";
    private static final String KEY_TOKEN  = "token";

    public static class CustomerInfo {
        public final String name;
        public final String address;

        public CustomerInfo(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    private final SharedPreferences prefs;
    private final String baseUrl;

    public HioposApiClient(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // The base URL is read from the manifest once per instance, and NameNotFoundException
            // is rethrown unchecked.
            baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("hiopos_base_url");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isTokenValid() {
        // This checks only that a token is stored; whether the back office still accepts it shows
        // on the next lookup.
        return prefs.getString(KEY_TOKEN, null) != null;
    }

    public boolean login(String email, String password) {
        try {
            HttpURLConnection conn = CallApiClient.postJson(baseUrl + "/login",
                    new JSONObject().put("email", email).put("password", password));
            // A refused login leaves the stored token as it was.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // The answer must be a JSON object with a "token" string; anything else throws, and
            // login returns false.
            String token = new JSONObject(readBody(conn.getInputStream())).getString("token");
            prefs.edit().putString(KEY_TOKEN, token).apply();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "login failed: " + e);
            return false;
        }
    }

    /** Null when no customer has this phone, or the back office refuses or can't be reached. */
    public CustomerInfo getCustomerByPhone(String phone) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/customers?phone="
                    + URLEncoder.encode(phone, "UTF-8")).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // With no stored token the header is just "Bearer ", and a 401 for it is handled like
            // one for a refused token.
            conn.setRequestProperty("Authorization", "Bearer " + prefs.getString(KEY_TOKEN, ""));
            int code = conn.getResponseCode();
            // A refused token is dropped, so the next caller logs in again.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) prefs.edit().remove(KEY_TOKEN).apply();
            if (code != HttpURLConnection.HTTP_OK) return null;
            JSONObject json = new JSONObject(readBody(conn.getInputStream()));
            // "name" is required, so an answer without it ends in the catch and returns null,
            // while "address" is optional.
            return new CustomerInfo(json.getString("name"), json.optString("address", null));
        } catch (Exception e) {
            Log.e(TAG, "customer lookup failed: " + e);
            return null;
        }
    }

    private static String readBody(InputStream in) throws Exception {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // This reads until read reports the end of the stream, and the try-with-resources
            // closes the stream even when reading fails.
            for (int n; (n = body.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
