package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	static String account(String id, String type, String sim) { return "{\"kind\":\"accounts\",\"id\":\"" + id + "\",\"value\":{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"simKey\":\"" + sim + "\"}}"; }

	@Test public void oneAccountPerTypeAndSim() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		assertTrue(bridge.save("[" + account("a", "sms", "1") + "," + account("b", "phone", "1") + "]"));
		assertFalse(bridge.save("[" + account("c", "sms", "1") + "]"));
		assertTrue(bridge.save("[" + account("c", "sms", "2") + "]"));
		assertEquals(3, new org.json.JSONArray(bridge.load("accounts")).length());
	}

	@Test public void simsAndAGoneSim() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		assertEquals("permission", new JSONObject(bridge.sims()).getString("state"));
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SubscriptionInfo sim = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(4).setDisplayName("Práce").setSimSlotIndex(0).buildSubscriptionInfo();
		shadowOf(main.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim);
		JSONObject sims = new JSONObject(bridge.sims());
		assertEquals("4", sims.getJSONArray("choices").getJSONObject(0).getString("simKey"));
		assertEquals("null", bridge.unreadSmsPage("9", "", "1"));
		bridge.action("openSimBubble", "{\"type\":\"sms\",\"simKey\":\"9\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Vybraná SIM není dostupná. Zkontroluj nastavení bubliny.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test public void countsOnTheBadge() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		bridge.action("badge", "");
		Alerts alerts = Robolectric.buildService(Alerts.class).create().get();
		alerts.onListenerConnected();
		try {
			shadowOf(alerts).addActiveNotification("com.example.chat", 1, new android.app.Notification.Builder(main, "x").setContentTitle("Jana").build());
			bridge.action("counts", "");
			android.app.NotificationManager notifications = main.getSystemService(android.app.NotificationManager.class);
			MessengerTest.await(() -> shadowOf(notifications).size() > 0);
			assertEquals(1, shadowOf(notifications).getAllNotifications().get(0).number);
		} finally { Alerts.active = null; }
	}
}
