/*
 * The app's notification listener and its unread counts. While the system keeps it connected,
 * active points at it, so the counts can include other apps' notifications. snapshot gathers what
 * the page shows on the bubbles, refreshBadge mirrors the total on the app's own notification.
 */
package cz.brivotra.comjoiner;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Alerts extends NotificationListenerService {
	static final ExecutorService worker = Executors.newSingleThreadExecutor();
	static volatile Alerts active;
	private static final int BADGE = 1;

	@Override public void onListenerConnected() { active = this; }
	@Override public void onListenerDisconnected() { active = null; }

	private static boolean granted(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * calls: new missed calls; sms: unread SMS per subscription id; apps: active notifications per
	 * package while the listener is connected. A part without its permission is left out.
	 */
	static JSONObject snapshot(Context context) throws JSONException {
		JSONObject out = new JSONObject();
		if (granted(context, Manifest.permission.READ_CALL_LOG)) try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls._ID},
				CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=1", new String[] {String.valueOf(CallLog.Calls.MISSED_TYPE)}, null)) {
			out.put("calls", cursor == null ? 0 : cursor.getCount());
		}
		if (granted(context, Manifest.permission.READ_SMS)) {
			JSONObject sms = new JSONObject();
			try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] {Telephony.Sms.SUBSCRIPTION_ID},
					Telephony.Sms.READ + "=0", null, null)) {
				while (cursor != null && cursor.moveToNext()) sms.put(cursor.getString(0), sms.optInt(cursor.getString(0)) + 1);
			}
			out.put("sms", sms);
		}
		Alerts listener = active;
		if (listener != null) {
			JSONObject apps = new JSONObject();
			StatusBarNotification[] shown = listener.getActiveNotifications();
			if (shown != null) for (StatusBarNotification item : shown) if (!item.getPackageName().equals(context.getPackageName())) apps.put(item.getPackageName(), apps.optInt(item.getPackageName()) + 1);
			out.put("apps", apps);
		}
		return out;
	}

	static int total(JSONObject counts) {
		int sum = counts.optInt("calls");
		for (String part : new String[] {"sms", "apps"}) {
			JSONObject group = counts.optJSONObject(part);
			if (group != null) for (var keys = group.keys(); keys.hasNext(); ) sum += group.optInt(keys.next());
		}
		return sum;
	}

	static void refreshBadge(Context context) throws JSONException {
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		int count = total(snapshot(context));
		if (!context.getSharedPreferences("Main", Context.MODE_PRIVATE).getBoolean("badge", false) || !manager.areNotificationsEnabled() || count == 0) { manager.cancel(BADGE); return; }
		manager.createNotificationChannel(new NotificationChannel("badge", "Nepřečtené", NotificationManager.IMPORTANCE_MIN));
		manager.notify(BADGE, new Notification.Builder(context, "badge").setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("Nepřečteno: " + count).setNumber(count).setOnlyAlertOnce(true).build());
	}

	/**
	 * The content intent of pkg's active notification that shows the message's address or body.
	 */
	static PendingIntent smsNotification(String pkg, PhoneSims.UnreadSms sms) {
		Alerts listener = active;
		if (listener == null || pkg == null) return null;
		for (StatusBarNotification item : listener.getActiveNotifications()) {
			if (!item.getPackageName().equals(pkg)) continue;
			CharSequence title = item.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), text = item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
			if (sms.address.equals(String.valueOf(title)) || sms.body.equals(String.valueOf(text))) return item.getNotification().contentIntent;
		}
		return null;
	}
}
