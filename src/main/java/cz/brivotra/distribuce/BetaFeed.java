/*
 * Talks to an update server over HTTP for one app: it lets a device join or leave as a tester,
 * fetches the latest Android release as JSON and opens a download connection for a build. The
 * tester id and bearer token are kept in private shared preferences. connect adds the token to
 * each request when one is stored, and json sends an optional body, checks the status and parses a
 * size-capped reply.
 */
package cz.brivotra.distribuce;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Klient beta kanálu: přihlášení testera, odhlášení, poslední vydání a stažení balíčku. */
public final class BetaFeed {
    // The setting comjoiner.updates points the feed at another server, such as the stand-in here.
    private static final String BASE = System.getProperty("comjoiner.updates", "https://updates.example/");
    private final String app;
    private final SharedPreferences prefs;
    public BetaFeed(Context context, String app) {
        this.app = app;
        prefs = context.getSharedPreferences("software-distribution", Context.MODE_PRIVATE);
    }

    /**
     * An empty id means the device is not enrolled, and testing depends on this.
     */
    public String id() { return prefs.getString("id", ""); }
    private HttpURLConnection connect(String path, boolean post) throws IOException {
        var connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply reaches json as a status mismatch and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(25000);
        var token = prefs.getString("token", "");
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (post) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); }
        return connection;
    }
    private JSONObject json(String path, JSONObject body, int expected) throws Exception {
        var connection = connect(path, body != null);
        try {
            if (body != null) try (var out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            var status = connection.getResponseCode();
            if (status != expected) throw new IOException("HTTP " + status);
            // A 204 reply has no body, so an empty object is returned without reading the stream.
            if (expected == 204) return new JSONObject();
            try (var input = connection.getInputStream(); var output = new ByteArrayOutputStream()) {
                // odpověď smí mít nejvýš 16 KiB
                var buffer = new byte[2048]; int count;
                // The limit is checked before each write, so a 16384-byte body passes and one more
                // byte fails.
                while ((count = input.read(buffer)) != -1) { if (output.size() + count > 16384) throw new IOException(); output.write(buffer, 0, count); }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    public synchronized void testing(boolean on, String name) throws Exception {
        // Returns at once when the device is already in the requested state, for example on=true
        // with an id stored. Calls on the same instance are serialized.
        if (on == !id().isEmpty()) return;
        if (on) {
            var result = json("api/" + app + "/testeri/", new JSONObject().put("name", name), 201);
            // getString throws before anything is stored if the reply lacks id or token. commit is
            // used so that a failed write raises an exception.
            if (!prefs.edit().putString("id", result.getString("id")).putString("token", result.getString("token")).commit()) throw new IOException();
        } else {
            json("api/" + app + "/odejit/", new JSONObject(), 204);
            // Clearing removes the token too, so later requests are sent without Authorization.
            if (!prefs.edit().clear().commit()) throw new IOException();
        }
    }
    public JSONObject latest() throws Exception { return json("api/" + app + "/android/vydani/", null, 200); }
    /** Otevře spojení pro stažení balíčku daného buildu; nekladné číslo odmítne. */
    public HttpURLConnection download(long build) throws IOException {
        if (build <= 0) throw new IOException();
        // Only the connection is returned, and the caller must read from it and disconnect it.
        return connect("balicky/" + app + "/android/" + build + "/", false);
    }
}
