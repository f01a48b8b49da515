/*
 * One read of the signed-in Messenger account's thread list, off the main thread. The inbox
 * address is Messenger.WEB unless the setting comjoiner.messenger points elsewhere; the session
 * cookie is the one MessengerBrowser kept. The reply is the navigator JSON SelectedInbox.apply
 * reads: {account, rows:[{thread,title,time,encrypted,status}], recentUnread}.
 */
package cz.brivotra.comjoiner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeInbox {
	interface Done { void done(JSONObject result, Exception error); }
	private static final AtomicBoolean running = new AtomicBoolean();
	private final Context context;
	private volatile boolean cancelled;

	NativeInbox(Context context) { this.context = context.getApplicationContext(); }

	static boolean busy() { return running.get(); }
	static String base() { return System.getProperty("comjoiner.messenger", Messenger.WEB); }

	/** done runs on the main thread, with a null result on failure; not at all after cancel. */
	void start(Done done) {
		running.set(true);
		new Thread(() -> {
			JSONObject result = null; Exception error = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(base() + "inbox/").openConnection();
				connection.setConnectTimeout(8000); connection.setReadTimeout(25000); connection.setInstanceFollowRedirects(false);
				connection.setRequestProperty("Cookie", SelectedInbox.prefs(context).getString("cookie", ""));
				try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
					if (connection.getResponseCode() != 200) throw new java.io.IOException("HTTP " + connection.getResponseCode());
					Main.copy(in, out, 1024 * 1024);
					result = new JSONObject(out.toString("UTF-8"));
				} finally { connection.disconnect(); }
			} catch (Exception e) { error = e; }
			running.set(false);
			JSONObject r = result; Exception x = error;
			new Handler(Looper.getMainLooper()).post(() -> { if (!cancelled) done.done(r, x); });
		}).start();
	}

	void cancel() { cancelled = true; }
}
