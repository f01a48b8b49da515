/*
 * The apps that send SMS or dial, and opening a SIM account's bubble or an SMS conversation in them.
 */
package cz.brivotra.comjoiner;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhoneApps {
	static JSONObject list(Context context, boolean sms) throws JSONException {
		PackageManager pm = context.getPackageManager(); JSONArray apps = new JSONArray(); Set<String> seen = new HashSet<>();
		Intent probe = sms ? new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")) : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		for (ResolveInfo info : pm.queryIntentActivities(probe, 0))
			if (seen.add(info.activityInfo.packageName)) apps.put(new JSONObject().put("pkg", info.activityInfo.packageName).put("name", info.loadLabel(pm).toString()));
		return new JSONObject().put("apps", apps);
	}

	/** The account's stored app, else the default SMS app or dialer. */
	static String smsPackage(Context context, JSONObject account) {
		String pkg = account.optString("pkg");
		return pkg.isEmpty() ? Telephony.Sms.getDefaultSmsPackage(context) : pkg;
	}

	/** Throws IllegalStateException when the account's SIM is no longer available. */
	static void open(Context context, JSONObject account) {
		String simKey = account.optString("simKey");
		if (!simKey.isEmpty() && !PhoneSims.read(context).has(simKey)) throw new IllegalStateException("SIM");
		boolean sms = "sms".equals(account.optString("type"));
		String pkg = sms ? smsPackage(context, account) : account.optString("pkg");
		if (!sms && pkg.isEmpty()) pkg = context.getSystemService(TelecomManager.class).getDefaultDialerPackage();
		Intent intent = pkg == null ? null : sms ? context.getPackageManager().getLaunchIntentForPackage(pkg) : new Intent(Intent.ACTION_DIAL).setPackage(pkg);
		if (intent == null) throw new ActivityNotFoundException();
		context.startActivity(intent);
	}

	/** The notification's own intent when there is one, else the thread in pkg. */
	static void openSmsThread(Context context, String pkg, PhoneSims.UnreadSms sms, PendingIntent reply) throws Exception {
		if (reply != null) { reply.send(); return; }
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sms.thread.isEmpty() ? "smsto:" + sms.address : "content://mms-sms/conversations/" + sms.thread));
		if (pkg != null && !pkg.isEmpty()) intent.setPackage(pkg);
		context.startActivity(intent);
	}
}
