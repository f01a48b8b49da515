/*
 * The device's SIMs for accounts bound to one (sms, phone), and the unread SMS received on each.
 * A SIM is keyed by its subscription id.
 */
package cz.brivotra.comjoiner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhoneSims {
	/** What openSmsThread and the notification lookup need of one unread message. */
	static final class UnreadSms { String id, thread, address, body; long time; }

	private static final int PAGE = 20;
	final String state; final List<SubscriptionInfo> sims;
	private PhoneSims(String state, List<SubscriptionInfo> sims) { this.state = state; this.sims = sims; }

	/** The account types bound to a SIM. */
	static boolean supports(String type) { return "sms".equals(type) || "phone".equals(type); }

	/** state is "permission" without READ_PHONE_STATE, else "ready" with the active SIMs. */
	static PhoneSims read(Context context) {
		if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return new PhoneSims("permission", new ArrayList<>());
		List<SubscriptionInfo> list = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
		return new PhoneSims("ready", list == null ? new ArrayList<>() : list);
	}

	JSONObject json() throws JSONException {
		JSONArray choices = new JSONArray();
		for (SubscriptionInfo sim : sims) choices.put(new JSONObject().put("simKey", String.valueOf(sim.getSubscriptionId()))
				.put("label", sim.getDisplayName() == null ? "SIM " + (sim.getSimSlotIndex() + 1) : sim.getDisplayName().toString()).put("slot", sim.getSimSlotIndex()));
		return new JSONObject().put("state", state).put("choices", choices);
	}

	boolean has(String simKey) {
		for (SubscriptionInfo sim : sims) if (String.valueOf(sim.getSubscriptionId()).equals(simKey)) return true;
		return false;
	}

	/**
	 * Unread inbox SMS of that SIM, newest first, PAGE at a time; cursor is the time before which
	 * the page starts (empty for the first) and next is "" on the last page. Null when the SIM is gone.
	 */
	JSONObject unreadPage(Context context, String simKey, String cursor, long generation) throws JSONException {
		if (!has(simKey)) return null;
		String where = Telephony.Sms.READ + "=0 AND " + Telephony.Sms.SUBSCRIPTION_ID + "=?";
		List<String> args = new ArrayList<>(List.of(simKey));
		if (cursor != null && !cursor.isEmpty()) { where += " AND " + Telephony.Sms.DATE + "<?"; args.add(String.valueOf(Long.parseLong(cursor))); }
		JSONArray rows = new JSONArray(); long last = 0;
		try (Cursor c = query(context, where, args.toArray(new String[0]))) {
			while (c != null && c.moveToNext() && rows.length() <= PAGE) {
				UnreadSms sms = row(c); last = sms.time;
				if (rows.length() < PAGE) rows.put(new JSONObject().put("id", sms.id).put("thread", sms.thread).put("address", sms.address).put("body", sms.body).put("time", sms.time));
				else rows.put(JSONObject.NULL);
			}
		}
		boolean more = rows.length() > PAGE;
		if (more) rows.remove(PAGE);
		return new JSONObject().put("simKey", simKey).put("generation", generation).put("rows", rows)
				.put("next", more ? String.valueOf(rows.getJSONObject(PAGE - 1).getLong("time")) : "");
	}

	/** That message while it is unread on that SIM, else null. */
	UnreadSms unreadMessage(Context context, String simKey, String id) {
		if (!has(simKey)) return null;
		try (Cursor c = query(context, Telephony.Sms._ID + "=? AND " + Telephony.Sms.READ + "=0 AND " + Telephony.Sms.SUBSCRIPTION_ID + "=?", new String[] {id, simKey})) {
			return c != null && c.moveToNext() ? row(c) : null;
		}
	}

	private static Cursor query(Context context, String where, String[] args) {
		return context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] {Telephony.Sms._ID, Telephony.Sms.THREAD_ID,
				Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE}, where, args, Telephony.Sms.DATE + " DESC");
	}

	private static UnreadSms row(Cursor c) {
		UnreadSms sms = new UnreadSms();
		sms.id = c.getString(0); sms.thread = PhoneSources.val(c, 1); sms.address = PhoneSources.val(c, 2); sms.body = PhoneSources.val(c, 3); sms.time = c.getLong(4);
		return sms;
	}
}
