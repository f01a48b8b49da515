/*
 * Tests phone-side features through Main.Bridge: saving accounts, listing SIMs, the launcher badge
 * count, and importing contacts, call log and SMS. The later tests call phone. It has Device.load
 * fill Robolectric's providers, SIMs, apps and notification listener from stubs/device.json before
 * the activity is built, then grants the given permissions. Device.load can connect an Alerts
 * listener, and countsOnTheBadge connects one itself. Those tests therefore clear Alerts.active in
 * finally, so the listener does not reach the next test.
 */
package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import device.Device;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	/**
	 * Builds one record of kind accounts. Its value carries the id, the channel type and the SIM
	 * key.
	 */
	static String account(String id, String type, String sim) { return "{\"kind\":\"accounts\",\"id\":\"" + id + "\",\"value\":{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"simKey\":\"" + sim + "\"}}"; }

	@Test public void oneAccountPerTypeAndSim() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		// The sms and phone accounts on the same SIM "1" are saved together.
		assertTrue(bridge.save("[" + account("a", "sms", "1") + "," + account("b", "phone", "1") + "]"));
		// A second sms account on SIM "1" is refused and save returns false.
		assertFalse(bridge.save("[" + account("c", "sms", "1") + "]"));
		// The same type on SIM "2" is accepted, so the limit is one account per type and SIM pair,
		// which leaves three stored.
		assertTrue(bridge.save("[" + account("c", "sms", "2") + "]"));
		assertEquals(3, new org.json.JSONArray(bridge.load("accounts")).length());
	}

	@Test public void simsAndAGoneSim() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		// Without READ_PHONE_STATE, sims reports the state "permission" instead of choices.
		assertEquals("permission", new JSONObject(bridge.sims()).getString("state"));
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(4).setDisplayName("Práce").setSimSlotIndex(0).buildSubscriptionInfo();
		shadowOf(main.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim);
		JSONObject sims = new JSONObject(bridge.sims());
		// The subscription id 4 becomes the simKey "4".
		assertEquals("4", sims.getJSONArray("choices").getJSONObject(0).getString("simKey"));
		// SIM key "9" matches no active subscription, so the page gets the JSON literal null.
		assertEquals("null", bridge.unreadSmsPage("9", "", "1"));
		bridge.action("openSimBubble", "{\"type\":\"sms\",\"simKey\":\"9\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Vybraná SIM není dostupná. Zkontroluj nastavení bubliny.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test public void countsOnTheBadge() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		// The notification permission is granted so that the badge notification can be posted at
		// all.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		bridge.action("badge", "");
		Alerts alerts = Robolectric.buildService(Alerts.class).create().get();
		alerts.onListenerConnected();
		try {
			// One active notification from another package is what the count below is expected to
			// be.
			shadowOf(alerts).addActiveNotification("com.example.chat", 1, new android.app.Notification.Builder(main, "x").setContentTitle("Jana").build());
			bridge.action("counts", "");
			android.app.NotificationManager notifications = main.getSystemService(android.app.NotificationManager.class);
			MessengerTest.await(() -> shadowOf(notifications).size() > 0);
			// The badge notification carries the counted value, 1, in its number field.
			assertEquals(1, shadowOf(notifications).getAllNotifications().get(0).number);
		} finally { Alerts.active = null; }
	}

	// The phone's call log, SMS and SIMs, as stubs/device.json gives them.
	static Main phone(String... permissions) throws Exception {
		Device.load(RuntimeEnvironment.getApplication(), Path.of("stubs/device.json"));
		Main main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true).get();
		// ready is set by hand here, as it is in MessengerTest.
		main.ready = true;
		shadowOf(main.getApplication()).grantPermissions(permissions);
		return main;
	}
	/**
	 * Wraps the checked JSONException, so the lookup can be used inside await's lambdas.
	 */
	static JSONArray events(Main.Bridge bridge, String filter) { try { return new JSONArray(bridge.events(filter)); } catch (Exception e) { throw new RuntimeException(e); } }

	@Test public void phoneContactsReachThePage() throws Exception {
		try {
			Main main = phone(Manifest.permission.READ_CONTACTS);
			main.new Bridge().action("contacts", "");
			JSONArray people = new JSONArray(FilesTest.payload(main, "contacts", null));
			// Three people, the deleted raw contact left out; a structured name replaces the display name.
			assertEquals(3, people.length());
			JSONObject jana = people.getJSONObject(0), petr = people.getJSONObject(1), marie = people.getJSONObject(2);
			// The first person's second channel is expected to be a mail address.
			assertEquals("mail", jana.getJSONArray("channels").getJSONObject(1).getString("type"));
			assertEquals("1990-05-14", jana.getString("birthday"));
			assertEquals(1, jana.getJSONArray("photos").length());
			assertEquals("Péťa", petr.getJSONArray("aliases").getString(0));
			assertEquals("Stavby Svoboda s.r.o.", petr.getString("company"));
			assertEquals(3, petr.getJSONArray("channels").length());
			assertEquals("Marie Dvořáková", marie.getString("name"));
			assertEquals("Lidická 12, 602 00 Brno", marie.getString("address"));
		} finally { Alerts.active = null; }
	}

	@Test public void smsAndCallHistoryIntoTheArchive() throws Exception {
		try {
			Main main = phone(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
			Main.Bridge bridge = main.new Bridge();
			bridge.action("phone", "calls");
			// The sync runs in the background, so the test waits until it is done and four phone
			// events are archived.
			MessengerTest.await(() -> !main.syncing && events(bridge, "{\"kind\":\"phone\"}").length() == 4);
			bridge.action("sms", "texts");
			// The same wait for the SMS import, which is expected to archive five events.
			MessengerTest.await(() -> !main.syncing && events(bridge, "{\"kind\":\"sms\"}").length() == 5);
			// Filters by one endpoint: the local number normalised with region "CZ" by
			// normalPhone.
			JSONArray one = events(bridge, new JSONObject().put("endpoints", new JSONArray().put(bridge.normalPhone("604 987 654", "CZ"))).toString());
			assertEquals(4, one.length());
			// The first event of that number is expected to come from the sms account "texts".
			assertEquals("texts", one.getJSONObject(0).getString("account"));
			// An empty endpoints list matches no events rather than all of them.
			assertEquals(0, events(bridge, "{\"endpoints\":[]}").length());
			// A later sync resumes after the rows already imported.
			assertEquals(0, PhoneSources.history(main, "sms", "texts", "CZ"));
		} finally { Alerts.active = null; }
	}

	@Test public void unreadSmsPageOpensItsThread() throws Exception {
		try {
			Main main = phone(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE);
			Main.Bridge bridge = main.new Bridge();
			// Asks for the unread SMS of SIM "1" with an empty second argument, and expects two
			// rows.
			JSONArray rows = new JSONObject(bridge.unreadSmsPage("1", "", "0")).getJSONArray("rows");
			assertEquals(2, rows.length());
			assertEquals("Ozvi se prosím.", rows.getJSONObject(0).getString("body"));
			// Passing the first row's time as the second argument is expected to leave one row.
			assertEquals(1, new JSONObject(bridge.unreadSmsPage("1", rows.getJSONObject(0).getString("time"), "0")).getJSONArray("rows").length());
			JSONObject account = new JSONObject().put("type", "sms").put("simKey", "1");
			// Opening a listed unread message is expected to start the default SMS app's activity.
			bridge.action("openSmsThread", new JSONObject().put("account", account).put("id", rows.getJSONObject(0).getString("id")).toString());
			MessengerTest.await(() -> shadowOf(main).peekNextStartedActivity() != null);
			// The SMS app's own notification for that message opens its conversation.
			assertEquals("com.google.android.apps.messaging", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
			// An id that is not among the unread messages gives a toast instead of an activity.
			bridge.action("openSmsThread", new JSONObject().put("account", account).put("id", "999").toString());
			FilesTest.awaitToast("Zpráva už není mezi dostupnými nepřečtenými SMS.");
		} finally { Alerts.active = null; }
	}
}
