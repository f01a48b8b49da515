/*
 * WhatsApp's home-screen widget hosted inside the app, one per account, shown over the page until Back.
 */
package cz.brivotra.comjoiner;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class WhatsAppWidgets {
	private final Main app;
	private final FrameLayout root;
	final AppWidgetHost host;
	private final AppWidgetManager manager;
	private final SharedPreferences prefs;
	private FrameLayout shown;
	private String shownAccount;

	WhatsAppWidgets(Main app, FrameLayout root) {
		this.app = app;
		this.root = root;
		host = new AppWidgetHost(app, 910);
		manager = AppWidgetManager.getInstance(app);
		prefs = app.getSharedPreferences("whatsapp-widgets", Activity.MODE_PRIVATE);
	}

	void start() { host.startListening(); }

	void stop() { host.stopListening(); }

	/** Deletes the id of a setup that was never finished. */
	void cancelPending() {
		int id = prefs.getInt("pending", 0);
		if (id != 0) host.deleteAppWidgetId(id);
		prefs.edit().remove("pending").remove("pendingAccount").apply();
	}

	private AppWidgetProviderInfo provider(String account) {
		String pkg = "";
		try {
			JSONArray accounts = Store.get(app).docs("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject item = accounts.getJSONObject(i);
				if (account.equals(item.optString("id"))) pkg = item.optString("pkg");
			}
		} catch (Exception ignored) {}
		AppWidgetProviderInfo found = null;
		for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
			String owner = info.provider.getPackageName();
			if (owner.equals(pkg)) return info;
			if (found == null && WhatsApp.PACKAGES.contains(owner)) found = info;
		}
		return found;
	}

	void choose(String account) {
		cancelPending();
		AppWidgetProviderInfo info = provider(account);
		if (info == null) { app.message("Widget WhatsAppu není v telefonu dostupný."); return; }
		int id = host.allocateAppWidgetId();
		prefs.edit().putInt("pending", id).putString("pendingAccount", account).apply();
		if (manager.bindAppWidgetIdIfAllowed(id, info.provider)) configure(id);
		else app.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider), 910);
	}

	private void configure(int id) {
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
		if (info == null || info.configure == null) finish(id);
		else app.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), 911);
	}

	private void finish(int id) {
		String account = prefs.getString("pendingAccount", "");
		int old = prefs.getInt("widget:" + account, 0);
		if (old != 0 && old != id) host.deleteAppWidgetId(old);
		prefs.edit().putInt("widget:" + account, id).remove("pending").remove("pendingAccount").apply();
	}

	void result(int code, int result, Intent data) {
		int id = prefs.getInt("pending", 0);
		if (id == 0) return;
		if (result != Activity.RESULT_OK) cancelPending();
		else if (code == 910) configure(id);
		else finish(id);
	}

	void show(String account) {
		int id = prefs.getInt("widget:" + account, 0);
		AppWidgetProviderInfo info = id == 0 ? null : manager.getAppWidgetInfo(id);
		if (info == null) { app.message("Widget WhatsAppu není nastavený."); return; }
		close();
		AppWidgetHostView view = host.createView(app, id, info);
		FrameLayout layer = new FrameLayout(app);
		layer.setBackgroundColor(0xfff8faf6);
		layer.setClickable(true);
		layer.setFocusableInTouchMode(true);
		layer.setOnKeyListener((v, key, event) -> { if (key != KeyEvent.KEYCODE_BACK) return false; if (event.getAction() == KeyEvent.ACTION_UP) close(); return true; });
		layer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		root.addView(layer);
		layer.requestFocus();
		shown = layer;
		shownAccount = account;
	}

	private void close() {
		if (shown == null) return;
		root.removeView(shown);
		shown = null;
		shownAccount = null;
	}

	void disconnect(String account) {
		int id = prefs.getInt("widget:" + account, 0);
		if (account.equals(shownAccount)) close();
		if (id != 0) host.deleteAppWidgetId(id);
		prefs.edit().remove("widget:" + account).apply();
	}

	/** Drops the stored ids whose binding or provider is gone. */
	void reconcile() {
		java.util.List<AppWidgetProviderInfo> providers = manager.getInstalledProviders();
		for (String key : prefs.getAll().keySet()) {
			if (!key.startsWith("widget:")) continue;
			AppWidgetProviderInfo info = manager.getAppWidgetInfo(prefs.getInt(key, 0));
			boolean installed = false;
			if (info != null) for (AppWidgetProviderInfo item : providers) installed |= item.provider.equals(info.provider);
			if (!installed) disconnect(key.substring("widget:".length()));
		}
	}
}
