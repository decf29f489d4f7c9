/*
 * Sends the device's push token to the server and records in private shared preferences which
 * token the server accepted. sync reads the saved token on the caller's thread, then on a new
 * thread posts an unregister request for it when it differs, and a register request with device
 * and OS details for the new token; only a 2xx reply saves the token with the confirmed flag. post
 * performs each HTTP call and turns every outcome, failures included, into a short string.
 * lastResult holds a status word from the latest attempt, and the asked flag is kept separately
 * for callers.
 */
package com.cybezo.app;

import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Keeps the server's push-token list in sync with the device's push token: registers the
 * current token and unregisters the previously registered one when it has changed.
 */
public final class PushRegistrar {

    /**
     * Every key below lives in this one preferences file.
     */
    private static final String PREFS = "gero_push";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CONFIRMED = "confirmed";
    private static final String KEY_ASKED = "asked";

    private static final String REGISTER = "?gero_push=register";
    private static final String UNREGISTER = "?gero_push=unregister";

    /** The shop's base address: the system property gero.server, read at each use. */
    static String server() {
        return System.getProperty("gero.server", "https://shop.example/");
    }

    /** Diagnostic only - the latest registration outcome. */
    public static volatile String lastResult = "لسه";

    private PushRegistrar() {
    }

    /**
     * Null until a registration has succeeded.
     */
    public static String savedToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }

    /** True once the server has acknowledged the saved token. */
    public static boolean confirmed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONFIRMED, false);
    }

    /** Stores the token and marks it confirmed in the same write. */
    private static void saveConfirmedToken(Context context, String token) {
        // A single editor commit stores the token and the flag together; apply writes to disk
        // asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, token)
                .putBoolean(KEY_CONFIRMED, true)
                .apply();
    }

    /**
     * False until markPermissionAsked has been called.
     */
    public static boolean askedPermission(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false);
    }

    public static void markPermissionAsked(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ASKED, true).apply();
    }

    /**
     * Register the current token; if it differs from the one we registered before, unregister
     * that one first. Runs off the main thread, never blocks.
     */
    public static void sync(Context context, final String token) {
        // A null or empty token stops here, with no thread started and nothing stored.
        if (token == null || token.length() == 0) {
            lastResult = "مفيش توكن";
            return;
        }
        // The thread keeps the application context rather than the caller's context.
        final Context app = context.getApplicationContext();
        // Read before the thread starts, so the comparison uses the token saved at call time.
        final String previous = savedToken(app);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unchanged token is registered again without any unregister call.
                    if (previous != null && !previous.equals(token)) {
                        JSONObject disable = new JSONObject();
                        disable.put("token", previous);
                        // Best effort: the result is ignored.
                        post(server() + UNREGISTER, disable.toString());
                    }

                    JSONObject body = new JSONObject();
                    body.put("token", token);
                    body.put("app_version", "0.9.6");
                    body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                    body.put("os", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");

                    String status = post(server() + REGISTER, body.toString());
                    // Only save the token once the server actually accepted it.
                    if (status.startsWith("2")) {
                        saveConfirmedToken(app, token);
                        lastResult = "تم " + status;
                    } else {
                        lastResult = "فشل " + status;
                    }
                } catch (Throwable e) {
                    // A failed registration must not surface as a crash.
                    lastResult = "خطأ " + e.getClass().getSimpleName();
                }
            }
        }).start();
    }

    /** Returns the HTTP status code (or the exception name). */
    private static String post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A stalled connect or read fails after 15 seconds each.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("X-Gero-App", "1");
            conn.setRequestProperty("User-Agent", "GeroApp/0.9.6");

            // Writing the body sends the request; getResponseCode then waits for the reply and
            // returns error codes such as 404 as well.
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            return String.valueOf(conn.getResponseCode());
        } catch (Throwable e) {
            // Any failure, including timeouts and unknown hosts, becomes the exception's simple
            // class name instead of being thrown.
            return e.getClass().getSimpleName();
        } finally {
            // The connection is released on every path, including after an exception.
            if (conn != null) conn.disconnect();
        }
    }
}
