/*
 * Keeps the last published Messenger rows for the page's preview and tells Main that they changed.
 * visible is true while MessengerBrowser shows Messenger itself, so background reads stay away.
 */
package cz.brivotra.comjoiner;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

final class MessengerPage {
	static volatile boolean visible;

	static void publish(Context context, JSONArray rows, int recentUnread, int total) {
		var edit = context.getSharedPreferences("messenger-page", Context.MODE_PRIVATE).edit();
		if (rows == null) edit.remove("rows"); else edit.putString("rows", rows.toString());
		edit.putInt("recentUnread", recentUnread).putInt("total", total).putLong("time", System.currentTimeMillis()).commit();
		context.sendBroadcast(new Intent("cz.brivotra.comjoiner.MESSENGER_CHANGED").setPackage(context.getPackageName()));
	}

	static void publish(Context context, JSONArray rows) { publish(context, rows, -1, rows == null ? -1 : rows.length()); }
}
