/*
 * STAND-IN for the phone that runs the app. Starts the update and Messenger server stand-ins, then
 * the real Main in Robolectric as a program (Robolectric's runner only loads its sandbox; nothing is
 * tested), fills the device from a JSON file (device.Device), and keeps running until stopped: the
 * main looper follows the real clock, scheduled Background jobs run, each Toast and each started
 * activity is printed, and permission requests (61), pickers (72, 74, 75, 76), widget binding
 * (910, 911) and the install setting (81) are answered from the file. The page runs in a browser:
 * a loopback HTTP server answers every page request through Main's own WebViewClient, gives the
 * page the Device object with synchronous calls, hands it the scripts the app evaluates
 * (PageWebView) and tells the app when the index has loaded. Escape is Back. The native Messenger
 * sign-in screen, while open, is a form under /messenger/, and so is an open AlertDialog under
 * /dialog/. A text the file names as "share" is handed to Main as another app's share.
 * Run: see the README (java ... host.Host [device.json] [port]).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.brivotra.comjoiner.Background;
import cz.brivotra.comjoiner.Main;
import cz.brivotra.comjoiner.MessengerBrowser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import device.ArchivePackageManager;
import device.Device;
import messenger.MessengerServer;
import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ArchivePackageManager.class, PageWebView.class})
public class Host {
	// Robolectric's sandbox loads its own copy of this class, so main hands on its arguments as properties.
	static final Path file = Path.of(System.getProperty("host.device", "stubs/device.json"));
	static final int port = Integer.getInteger("host.port", 8790);
	// The page's address in the app, Main.ORIGIN, which is package-private.
	static final String ORIGIN = ReflectionHelpers.getStaticField(Main.class, "ORIGIN");
	static final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

	public static void main(String[] args) throws Exception {
		if (args.length > 0) System.setProperty("host.device", args[0]);
		if (args.length > 1) System.setProperty("host.port", args[1]);
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("comjoiner.updates", new UpdateServer(18791, Path.of("target/release/release.json"), Path.of("target/release/ComJoiner-2.apk")).base());
		System.setProperty("comjoiner.messenger", new MessengerServer(18792, Path.of("stubs/messenger/inbox.json")).base());
		JUnitCore.runClasses(Host.class).getFailures().forEach(failure -> failure.getException().printStackTrace());
		System.exit(1);
	}

	Main main; Device phone; WebView view; Application app; volatile MessengerBrowser browser; volatile android.app.AlertDialog dialog;

	@Test public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		phone = Device.load(app, file);
		ArchivePackageManager.signInstalled(app, Path.of("target/release/host.p12"), "comjoiner");
		// In front, as the app a person uses, it has the window focus.
		// A text the file names is handed on as another app's share (SEND text/plain) would be.
		String share = phone.share();
		Intent start = share == null ? null : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
		if (start != null) System.out.println("[sdílení] " + share);
		main = Robolectric.buildActivity(Main.class, start).setup().windowFocusChanged(true).get();
		phone.widgetHost(ReflectionHelpers.getField(ReflectionHelpers.getField(main, "waWidgets"), "host"));
		view = ReflectionHelpers.getField(main, "view");
		serve();
		System.out.println("ComJoiner běží: otevři http://127.0.0.1:" + port + "/index.html (Ctrl+C končí)");
		ShadowActivity activity = shadowOf(main);
		int toasts = 0, layers = 1;
		android.view.ViewGroup root = (android.view.ViewGroup) view.getParent(); long last = System.nanoTime();
		Map<Integer, Long> jobs = new HashMap<>();
		while (true) {
			for (Runnable task; (task = tasks.poll(20, TimeUnit.MILLISECONDS)) != null; ) task.run();
			long now = System.nanoTime();
			try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last)); } catch (RuntimeException error) { error.printStackTrace(); }
			last = now;
			List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
			for (; toasts < shown.size(); toasts++) System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
				System.out.println("[otevřeno] " + started.toUri(0));
				// The Messenger sign-in screen is native: the browser shows it under /messenger/.
				if (started.getComponent() != null && started.getComponent().getClassName().equals(MessengerBrowser.class.getName())) {
					browser = Robolectric.buildActivity(MessengerBrowser.class, started).setup().get();
					System.out.println("[Messenger] přihlášení: http://127.0.0.1:" + port + "/messenger/");
				}
			}
			// A native dialog of the app is shown in the browser as a form under /dialog/.
			android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (latest instanceof android.app.AlertDialog && latest.isShowing() && latest != dialog) {
				dialog = (android.app.AlertDialog) latest;
				System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": http://127.0.0.1:" + port + "/dialog/");
			}
			// WhatsApp's widget is a native layer over the page; its content would come from WhatsApp itself.
			if (root.getChildCount() != layers) System.out.println((layers = root.getChildCount()) > 1 ? "[widget WhatsAppu] zobrazen nad stránkou (Escape zavře)" : "[widget WhatsAppu] zavřen");
			for (ShadowActivity.IntentForResult request; (request = activity.getNextStartedActivityForResult()) != null; ) answer(request);
			for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
				// Periodic jobs run when scheduled and then once per interval; content jobs wait for
				// a change that the fixed device file never makes.
				Long ran = jobs.get(job.getId());
				if (job.isPeriodic() && (ran == null || System.currentTimeMillis() - ran >= job.getIntervalMillis())) { jobs.put(job.getId(), System.currentTimeMillis()); runJob(job.getId()); }
			}
		}
	}

	/** Answers a started activity for a result: pickers from the device file, widget binding, install settings. */
	void answer(ShadowActivity.IntentForResult request) throws Exception {
		Intent data = null; int result = Activity.RESULT_OK;
		switch (request.requestCode) {
			case 72: case 74: case 75: case 76: data = phone.picked(request.requestCode); if (data == null) result = Activity.RESULT_CANCELED; break;
			case 910: {
				int id = request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
				ComponentName provider = request.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName.class);
				shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, provider);
				data = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				break;
			}
			case 911: data = new Intent(); break;
			case 61: data = grant(request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)); break;
			case 81: shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(phone.grants("android.permission.REQUEST_INSTALL_PACKAGES")); break;
			default: return;
		}
		System.out.println("[odpověď " + request.requestCode + "] " + (result == Activity.RESULT_OK ? "OK " : "zrušeno ") + (data == null ? "" : data.toUri(0)));
		shadowOf(main).receiveResult(request.intent, result, data);
	}

	/** The system's permission dialog, answered from the device file. */
	Intent grant(String[] permissions) {
		int[] results = new int[permissions.length];
		for (int i = 0; i < results.length; i++) {
			boolean yes = phone.grants(permissions[i]);
			if (yes) shadowOf(app).grantPermissions(permissions[i]);
			results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			System.out.println("[oprávnění] " + permissions[i] + (yes ? " povoleno" : " zamítnuto"));
		}
		return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
	}

	/** Starts Background for one job, with the parameters the system would hand it. */
	void runJob(int id) throws Exception {
		Background service = Robolectric.buildService(Background.class).create().get();
		Constructor<?> widest = null;
		for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors())
			if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) widest = constructor;
		Object[] values = new Object[widest.getParameterCount()]; boolean idSet = false;
		// The first int is the job id; other values are empty.
		for (int i = 0; i < values.length; i++) {
			Class<?> type = widest.getParameterTypes()[i];
			values[i] = type == int.class ? (idSet ? 0 : (Object) id) : type == boolean.class ? false : type == long.class ? 0L : null;
			idSet |= type == int.class;
		}
		widest.setAccessible(true);
		service.onStartJob((JobParameters) widest.newInstance(values));
	}

	void serve() throws Exception {
		WebViewClient client = shadowOf(view).getWebViewClient();
		Object device = shadowOf(view).getJavascriptInterface("Device");
		Map<String, Method> methods = new HashMap<>();
		for (Method method : device.getClass().getMethods()) if (method.isAnnotationPresent(JavascriptInterface.class)) { method.setAccessible(true); methods.put(method.getName(), method); }
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath().substring(1);
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (path.startsWith("device/")) {
					// Bridge calls run off the main thread, as a WebView's do; every parameter is a String.
					Method method = methods.get(path.substring(7));
					JSONArray args = new JSONArray(body);
					Object[] values = new Object[method.getParameterCount()];
					for (int i = 0; i < values.length; i++) values[i] = args.isNull(i) ? null : String.valueOf(args.get(i));
					Object result = method.invoke(device, values);
					send(exchange, 200, "application/json", new JSONArray().put(result == null ? JSONObject.NULL : result).toString().getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("events")) {
					JSONArray scripts = new JSONArray();
					JSONObject first = PageWebView.scripts.poll(20, TimeUnit.SECONDS);
					if (first != null) scripts.put(first);
					for (JSONObject next; (next = PageWebView.scripts.poll()) != null; ) scripts.put(next);
					send(exchange, 200, "application/json", scripts.toString().getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("result")) {
					JSONObject result = new JSONObject(body);
					android.webkit.ValueCallback<String> callback = PageWebView.callbacks.remove(result.getInt("id"));
					if (callback != null) tasks.add(() -> callback.onReceiveValue(result.optString("value", "null")));
					send(exchange, 204, null, null);
				} else if (path.equals("loaded")) {
					tasks.add(() -> client.onPageFinished(view, ORIGIN + "index.html"));
					send(exchange, 204, null, null);
				} else if (path.equals("back")) {
					// The phone's Back key, down and up, as the system dispatches it.
					tasks.add(() -> { main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)); main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK)); });
					send(exchange, 204, null, null);
				} else if (path.equals("messenger/")) {
					send(exchange, 200, "text/html; charset=utf-8", messenger(exchange.getRequestMethod().equals("POST") ? body : null).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("dialog/")) {
					send(exchange, 200, "text/html; charset=utf-8", dialog(exchange.getRequestMethod().equals("POST") ? body : null).getBytes(StandardCharsets.UTF_8));
				} else if (path.equals("device.js")) {
					send(exchange, 200, "application/javascript", script(methods.keySet()).getBytes(StandardCharsets.UTF_8));
				} else {
					Uri url = Uri.parse(ORIGIN + path);
					WebResourceResponse response = client.shouldInterceptRequest(view, request(url));
					byte[] bytes; try (InputStream in = response.getData()) { bytes = in.readAllBytes(); }
					// The page's first script defines Device before the app's own scripts run.
					if (path.equals("index.html")) bytes = new String(bytes, StandardCharsets.UTF_8).replaceFirst("<script", "<script src=\"device.js\"></script><script").getBytes(StandardCharsets.UTF_8);
					send(exchange, 200, response.getMimeType(), bytes);
				}
			} catch (Exception error) {
				error.printStackTrace();
				send(exchange, 500, null, null);
			}
		});
		server.start();
	}

	/**
	 * The Messenger sign-in screen: the form signs in to Messenger's web service as the screen's
	 * WebView would, keeps the session cookie in the app's CookieManager, then types the thread and
	 * presses "Sledovat" on the real screen.
	 */
	String messenger(String form) throws Exception {
		MessengerBrowser screen = browser;
		if (screen == null || screen.isFinishing()) return "<p>Přihlašovací obrazovka Messengeru není otevřená.</p>";
		if (form != null) {
			Map<String, String> fields = fields(form);
			String base = System.getProperty("comjoiner.messenger");
			java.net.HttpURLConnection signin = (java.net.HttpURLConnection) new java.net.URL(base + "signin").openConnection();
			signin.setInstanceFollowRedirects(false); signin.setDoOutput(true); signin.setRequestMethod("POST");
			signin.getOutputStream().write(("user=" + java.net.URLEncoder.encode(fields.getOrDefault("user", ""), StandardCharsets.UTF_8) + "&pass=" + java.net.URLEncoder.encode(fields.getOrDefault("pass", ""), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
			signin.getResponseCode();
			String cookie = signin.getHeaderField("Set-Cookie");
			if (cookie != null) android.webkit.CookieManager.getInstance().setCookie(base, cookie);
			tasks.add(() -> {
				android.view.ViewGroup root = (android.view.ViewGroup) ((WebView) ReflectionHelpers.getField(screen, "web")).getParent();
				((android.widget.EditText) root.getChildAt(0)).setText(fields.getOrDefault("thread", ""));
				root.getChildAt(1).performClick();
			});
			return "<p>Odesláno; výsledek vypíše konzole a ukáže stránka aplikace.</p>";
		}
		return "<form method=post><input name=user placeholder=Uživatel><input type=password name=pass placeholder=Heslo>"
				+ "<input name=thread placeholder=\"Vlákno (prázdné = celý účet)\"><button>Sledovat</button></form>";
	}

	/**
	 * The app's open AlertDialog: its title, its text field and its buttons; a submit types the
	 * text into the real dialog's field and presses the chosen button of the real dialog.
	 */
	String dialog(String form) {
		android.app.AlertDialog shown = dialog;
		if (shown == null || !shown.isShowing()) return "<p>Aplikace neukazuje žádný dialog.</p>";
		android.view.View field = shadowOf(shown).getView();
		if (form != null) {
			Map<String, String> fields = fields(form);
			tasks.add(() -> {
				if (field instanceof android.widget.EditText) ((android.widget.EditText) field).setText(fields.getOrDefault("text", ""));
				shown.getButton(Integer.parseInt(fields.getOrDefault("button", "-2"))).performClick();
			});
			return "<p>Odesláno; výsledek vypíše konzole a ukáže stránka aplikace.</p>";
		}
		StringBuilder html = new StringBuilder("<form method=post><h3>").append(esc(shadowOf(shown).getTitle())).append("</h3>");
		if (field instanceof android.widget.EditText) html.append("<input name=text placeholder=\"").append(esc(((android.widget.EditText) field).getHint())).append("\">");
		for (int which : new int[] {android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL}) {
			android.widget.Button button = shown.getButton(which);
			if (button != null && button.getVisibility() == android.view.View.VISIBLE) html.append("<button name=button value=").append(which).append(">").append(esc(button.getText())).append("</button>");
		}
		return html.append("</form>").toString();
	}

	/** The fields of a submitted form (application/x-www-form-urlencoded). */
	static Map<String, String> fields(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) { String[] kv = pair.split("=", 2); fields.put(kv[0], java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8)); }
		return fields;
	}

	static String esc(CharSequence text) { return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

	static String script(Iterable<String> methods) {
		StringBuilder js = new StringBuilder("window.Device={};");
		for (String name : methods) js.append("Device.").append(name).append("=function(){var x=new XMLHttpRequest();x.open('POST','/device/")
				.append(name).append("',false);x.send(JSON.stringify(Array.prototype.slice.call(arguments)));return JSON.parse(x.responseText)[0];};");
		return js.append("function hostPost(p,b){return fetch(p,{method:'POST',body:b||''});}")
				.append("window.addEventListener('load',function(){hostPost('loaded');(function poll(){fetch('events').then(function(r){return r.json();}).then(function(list){")
				.append("list.forEach(function(s){var v=null;try{v=(0,eval)(s.script);}catch(e){console.error(e);}hostPost('result',JSON.stringify({id:s.id,value:JSON.stringify(v===undefined?null:v)}));});poll();},function(){setTimeout(poll,1000);});})();});")
				.append("window.addEventListener('keydown',function(e){if(e.key==='Escape')hostPost('back');});").toString();
	}

	static WebResourceRequest request(Uri url) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return url; }
			@Override public boolean isForMainFrame() { return url.getPath().equals("/index.html"); }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) {
		try {
			if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
		} catch (Exception gone) {}
		exchange.close();
	}
}
