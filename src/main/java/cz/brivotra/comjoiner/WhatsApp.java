/*
 * WhatsApp's unread messages as its notifications show them, and opening a chat in one of its apps.
 */
package cz.brivotra.comjoiner;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WhatsApp {
	static final List<String> PACKAGES = List.of("com.whatsapp", "com.whatsapp.w4b");

	/** Null while the listener isn't connected. */
	static List<StatusBarNotification> notifications() {
		Alerts listener = Alerts.active;
		if (listener == null) return null;
		List<StatusBarNotification> out = new ArrayList<>();
		StatusBarNotification[] all = listener.getActiveNotifications();
		if (all != null) for (StatusBarNotification item : all) if (PACKAGES.contains(item.getPackageName()) && (item.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) out.add(item);
		return out;
	}

	static String title(StatusBarNotification item) { return String.valueOf(item.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)); }

	/** The rows of that chat, or of all chats when chat is empty. */
	static JSONObject status(Context context, String chat, List<StatusBarNotification> notifications, boolean preview) throws JSONException {
		if (notifications == null) return new JSONObject().put("source", "unavailable").put("n", -1).put("rows", new JSONArray());
		JSONArray rows = new JSONArray();
		for (StatusBarNotification item : notifications) {
			if (chat != null && !chat.isEmpty() && !chat.equals(title(item))) continue;
			JSONObject row = new JSONObject().put("title", title(item)).put("time", item.getPostTime()).put("pkg", item.getPackageName());
			if (preview) row.put("text", String.valueOf(item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
			rows.put(row);
		}
		return new JSONObject().put("source", "notifications").put("n", rows.length()).put("rows", rows);
	}

	static void open(Context context, String pkg, String chat) throws Exception {
		List<StatusBarNotification> shown = notifications();
		if (chat != null && !chat.isEmpty() && shown != null) for (StatusBarNotification item : shown)
			if (item.getPackageName().equals(pkg) && chat.equals(title(item)) && item.getNotification().contentIntent != null) { item.getNotification().contentIntent.send(); return; }
		String digits = chat == null ? "" : chat.replaceAll("[^0-9]", "");
		Intent intent = digits.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(pkg) : new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits)).setPackage(pkg);
		if (intent == null) throw new ActivityNotFoundException();
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
