/*
 * STAND-IN for the WebView's script engine: Robolectric's WebView runs no page, so each script the
 * app evaluates (window.receive, goBack) waits here until the page in Chromium, served by Host,
 * fetches it from /events, runs it and posts its JSON result back to /result, which reaches the
 * app's callback on the main thread. Used through @Config(shadows = PageWebView.class).
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	static final BlockingQueue<JSONObject> scripts = new LinkedBlockingQueue<>();
	static final Map<Integer, ValueCallback<String>> callbacks = new ConcurrentHashMap<>();
	static final AtomicInteger ids = new AtomicInteger();

	@Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		int id = ids.incrementAndGet();
		if (callback != null) callbacks.put(id, callback);
		try { scripts.add(new JSONObject().put("id", id).put("script", script)); } catch (Exception never) { throw new IllegalStateException(never); }
	}
}
