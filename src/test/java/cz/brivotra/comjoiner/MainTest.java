/*
 * Checks the Main activity from outside through Robolectric. It covers the WebView client serving
 * the page files under Main.ORIGIN, the script strings the activity evaluates in the page, and the
 * Bridge actions that start intents, write preferences or show toasts. Each test builds a fresh
 * activity. get fakes a main-frame request so shouldInterceptRequest can be called directly, and
 * lastScript reads the last script the shadow WebView saw. Work that actions post to the main
 * looper only runs once that looper is idled, so the tests idle it before checking results.
 */
package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Builds a bare GET request for the main frame, with no headers, redirect or gesture, so
	 * interception can be driven without loading anything.
	 */
	static WebResourceRequest get(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	@Test public void servesThePageFromAssets() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		WebResourceResponse index = main.view.getWebViewClient().shouldInterceptRequest(main.view, get(Main.ORIGIN + "index.html"));
		assertEquals("text/html", index.getMimeType());
		assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("<html"));
		// A path that climbs out of ORIGIN with ".." still gets a response, but the test expects
		// its body to be empty.
		WebResourceResponse other = main.view.getWebViewClient().shouldInterceptRequest(main.view, get(Main.ORIGIN + "../secret"));
		assertEquals(0, other.getData().readAllBytes().length);
	}

	@Test public void pageHandlesEveryEventAndAction() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		StringBuilder page = new StringBuilder();
		// The page's HTML, scripts and stylesheet are joined into one text and searched as plain
		// strings, so a name changed on only one side of the bridge fails here.
		for (String file : new String[] {"index.html", "core.js", "app.js", "phone.js", "whatsapp.js", "app.css"})
			page.append(new String(main.view.getWebViewClient().shouldInterceptRequest(main.view, get(Main.ORIGIN + file)).getData().readAllBytes(), "UTF-8"));
		// Each native event must appear in the page as on('name', the form a page handler is
		// registered with.
		for (String event : "contacts counts share resume messengerChanged reloadUnread update updateDownload file restored".split(" "))
			assertTrue(event, page.indexOf("on('" + event + "'") >= 0);
		assertTrue(page.indexOf("window.goBack=") >= 0);
		// Each bridge action name must appear quoted somewhere in the page text.
		for (String action : ("listener backup restore exportvcf contacts sms phone callCount smsCount sims badge gmail open openSimBubble messengerAccount openMessenger openSmsThread refresh counts"
				+ " disable region photo vcf facebook text copy update check checkAuto testing toast waSetup waDisconnect waReconcile waWidget waOpen").split(" "))
			assertTrue(action, page.indexOf("'" + action + "'") >= 0);
	}

	static String lastScript(Main main) { return shadowOf(main.view).getLastEvaluatedJavascript(); }

	@Test public void sharedTextReachesThePageOnce() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Sraz v 10");
		Main main = Robolectric.buildActivity(Main.class, share).setup().get();
		// The shared text is only expected once the page reports it has finished loading.
		main.view.getWebViewClient().onPageFinished(main.view, Main.ORIGIN + "index.html");
		// The shared text arrives JSON-encoded inside a receive("share", ...) call.
		assertEquals("window.receive(\"share\",{\"text\":\"Sraz v 10\"})", lastScript(main));
		// A non-text type here, and text with no EXTRA_TEXT on the next line, must leave the last
		// script unchanged, so neither is forwarded.
		main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "obrázek"));
		main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		assertEquals("window.receive(\"share\",{\"text\":\"Sraz v 10\"})", lastScript(main));
		// The sync the page load starts ends within the test, so none of its toasts reaches the next one.
		MessengerTest.await(() -> !main.syncing);
	}

	/**
	 * Runs the "open" action with a JSON request and idles the main looper so the posted work
	 * runs. It returns the activity that was started, or null when none was.
	 */
	static Intent open(Main main, String request) {
		main.new Bridge().action("open", request);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test public void opensAChannelByTypeValueAndUrl() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A phone target becomes ACTION_DIAL, with the number kept whole as the data's
		// scheme-specific part.
		Intent dial = open(main, "{\"type\":\"phone\",\"value\":\"+420603111222\"}");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+420603111222", dial.getData().getSchemeSpecificPart());
		// Spaces and the leading plus are dropped, so "+420 603 111 222" becomes the path
		// 420603111222, and pkg pins the intent to that package.
		Intent chat = open(main, "{\"type\":\"whatsapp\",\"value\":\"+420 603 111 222\",\"pkg\":\"com.whatsapp\"}");
		assertEquals("https://wa.me/420603111222", chat.getDataString());
		assertEquals("com.whatsapp", chat.getPackage());
		// The {id} placeholder in url takes the URL-encoded value: the space becomes %20 and the
		// accented letter its UTF-8 bytes %C3%A1.
		assertEquals("https://example.cz/u/Jana%20Nov%C3%A1", open(main, "{\"type\":\"web\",\"value\":\"Jana Nová\",\"url\":\"https://example.cz/u/{id}\"}").getDataString());
		// Web links need https.
		assertEquals(null, open(main, "{\"type\":\"web\",\"value\":\"http://example.cz\"}"));
		// The refused target shows a toast instead of starting anything.
		assertEquals("Cíl nelze otevřít. Uprav aplikaci nebo web v nastavení bubliny.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void smallActionsAndBack() throws Exception {
		Main main = FilesTest.start();
		Main.Bridge bridge = main.new Bridge();
		// The sms preference is set to true first so the disable action below has a visible
		// effect.
		main.getPreferences(0).edit().putBoolean("sms", true).apply();
		bridge.action("copy", "Jana 603 111 222");
		bridge.action("region", "SK");
		// The lowercase "cz" must not replace the stored "SK", as the assertion below expects.
		bridge.action("region", "cz");
		bridge.action("disable", "sms");
		// The actions above run through the main looper, so their effects exist only after it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Jana 603 111 222", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("SK", main.getPreferences(0).getString("region", ""));
		assertFalse(main.getPreferences(0).getBoolean("sms", true));
		// The disable action is expected to leave a resume event with an empty payload as the last
		// script.
		assertEquals("window.receive(\"resume\",{})", lastScript(main));
		// Back is handed to the page, guarded so that nothing runs when the page defines no
		// goBack.
		main.onBackPressed();
		assertEquals("window.goBack && goBack()", lastScript(main));
	}
}
