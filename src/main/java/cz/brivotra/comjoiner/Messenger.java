/*
 * The Messenger bubble: its preview from what MessengerPage last published, the apps that open
 * Messenger links, and opening a chat or the inbox in the app the account chose.
 */
package cz.brivotra.comjoiner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Messenger {
	static final String WEB = "https://www.messenger.com/";

	/** The account-wide choice and the selected threads, as MessengerAccountState keeps them. */
	static final class Snapshot { boolean accountWide; Set<String> selected = new HashSet<>(); }

	private final String rows; private final int recentUnread, total; private final long time;
	private Messenger(String rows, int recentUnread, int total, long time) { this.rows = rows; this.recentUnread = recentUnread; this.total = total; this.time = time; }

	static Messenger current(Context context) {
		var prefs = context.getSharedPreferences("messenger-page", Context.MODE_PRIVATE);
		return new Messenger(prefs.getString("rows", null), prefs.getInt("recentUnread", -1), prefs.getInt("total", -1), prefs.getLong("time", 0));
	}

	/** available is false while no rows are known. */
	JSONObject json() throws JSONException {
		return new JSONObject().put("available", rows != null).put("rows", rows == null ? new JSONArray() : new JSONArray(rows))
				.put("recentUnread", recentUnread).put("total", total).put("time", time);
	}

	static JSONObject apps(Context context) throws JSONException {
		JSONArray apps = new JSONArray(); PackageManager pm = context.getPackageManager();
		for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB + "t/1")).addCategory(Intent.CATEGORY_BROWSABLE), 0))
			apps.put(new JSONObject().put("pkg", info.activityInfo.packageName).put("name", info.loadLabel(pm).toString()));
		return new JSONObject().put("apps", apps);
	}

	/** The chat, else the inbox, in the account's chosen app ("Otevřít v"), else wherever the system opens the web. */
	static void open(Context context, JSONObject account, String chat) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(chat == null || chat.isEmpty() ? WEB : WEB + "t/" + Uri.encode(chat))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String pkg = account.optString("pkg");
		if (!pkg.isEmpty()) intent.setPackage(pkg);
		context.startActivity(intent);
	}
}
