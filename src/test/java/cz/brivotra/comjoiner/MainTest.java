package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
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
		WebResourceResponse other = main.view.getWebViewClient().shouldInterceptRequest(main.view, get(Main.ORIGIN + "../secret"));
		assertEquals(0, other.getData().readAllBytes().length);
	}

	@Test public void pageHandlesEveryEventAndAction() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		StringBuilder page = new StringBuilder();
		for (String file : new String[] {"index.html", "core.js", "app.js", "phone.js", "whatsapp.js", "app.css"})
			page.append(new String(main.view.getWebViewClient().shouldInterceptRequest(main.view, get(Main.ORIGIN + file)).getData().readAllBytes(), "UTF-8"));
		for (String event : "contacts counts share resume messengerChanged reloadUnread update updateDownload file restored".split(" "))
			assertTrue(event, page.indexOf("on('" + event + "'") >= 0);
		assertTrue(page.indexOf("window.goBack=") >= 0);
		for (String action : ("listener backup restore exportvcf contacts sms phone callCount smsCount sims badge gmail open openSimBubble messengerAccount openMessenger openSmsThread refresh counts"
				+ " disable region photo vcf facebook text copy update check checkAuto testing toast waSetup waDisconnect waReconcile waWidget waOpen").split(" "))
			assertTrue(action, page.indexOf("'" + action + "'") >= 0);
	}
}
