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
}
