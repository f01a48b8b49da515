/*
 * Runs Messenger flows against a local MessengerServer fed from a temporary inbox file. Before
 * each test, the server's base URL is published in the comjoiner.messenger system property, and it
 * is cleared after each test. await polls a condition and idles the main looper between sleeps, so
 * that background work can deliver its results; the other test classes reuse it.
 */
package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;

import messenger.MessengerServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
	MessengerServer server;

	@Before public void start() throws Exception {
		Path inbox = Files.createTempFile("inbox", ".json");
		// The inbox holds one unread row with a title and one read row with an empty title. The
		// preview below is expected to list only the unread one.
		Files.writeString(inbox, "{\"account\":\"eva\",\"recentUnread\":1,\"rows\":[{\"thread\":\"7\",\"title\":\"Petr\",\"time\":5,\"status\":\"unread\"},{\"thread\":\"8\",\"title\":\"\",\"time\":4,\"status\":\"read\"}]}");
		server = new MessengerServer(0, inbox);
		System.setProperty("comjoiner.messenger", server.base());
	}
	/**
	 * The property is cleared so that a later test class does not reach a stopped server.
	 */
	@After public void stop() { server.stop(); System.clearProperty("comjoiner.messenger"); }

	/**
	 * Polls at most 100 times, 50 ms apart, which is about five seconds. When time runs out it
	 * returns silently and leaves the failure to the caller's assertion.
	 */
	static void await(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
	}

	@Test public void accountChoiceReachesThePreview() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.ready = true;
		main.new Bridge().action("messengerAccount", "");
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		MessengerBrowser browser = Robolectric.buildActivity(MessengerBrowser.class, started).setup().get();
		assertTrue(MessengerPage.visible);
		// The server's session cookie is put into the WebView cookie store before the account is
		// chosen.
		CookieManager.getInstance().setCookie(server.base(), server.cookie());
		browser.choose("");
		// The preview is only read after the browser is finishing, which waits out its background
		// work.
		await(() -> browser.isFinishing());
		JSONObject preview = new JSONObject(main.new Bridge().messengerPreview());
		assertTrue(preview.getBoolean("available"));
		assertEquals(1, preview.getJSONArray("rows").length());
		assertEquals("Petr", preview.getJSONArray("rows").getJSONObject(0).getString("title"));
		assertEquals(1, preview.getInt("recentUnread"));
		assertTrue(MessengerAccountState.read(RuntimeEnvironment.getApplication()).accountWide);
	}

	@Test public void openMessengerUsesTheChosenApp() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The chat id "7" becomes the t/7 path under Messenger.WEB, and the account's pkg becomes
		// the intent's package.
		main.new Bridge().action("openMessenger", "{\"account\":{\"pkg\":\"com.facebook.orca\"},\"chat\":\"7\"}");
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals("com.facebook.orca", opened.getPackage());
		assertEquals(Messenger.WEB + "t/7", opened.getDataString());
	}
}
