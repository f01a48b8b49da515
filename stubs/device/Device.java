/*
 * STAND-IN for the phone's own data, which Robolectric's device has empty: its contacts, call log,
 * SMS, SIMs, default SMS app and dialer, installed apps with their activities and icons, the
 * notifications other apps show, WhatsApp's widget provider, and the user's answers to permission
 * requests and document pickers. load reads them from a JSON file (stubs/device.json shows every
 * part; rows use Android's column names) and puts them where the app's own calls read them: Rows
 * providers for com.android.contacts, call_log and sms, Robolectric's SubscriptionManager,
 * PackageManager and AppWidgetManager shadows, and a connected Alerts listener.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import cz.brivotra.comjoiner.Alerts;

public final class Device {
	final JSONObject json; final Path file, dir;
	private Device(JSONObject json, Path file) { this.json = json; this.file = file; this.dir = file.toAbsolutePath().getParent(); }

	/** Reads the JSON file and fills Robolectric's device for the app: call before Main is built. */
	public static Device load(Application app, Path json) throws Exception {
		Device device = new Device(new JSONObject(Files.readString(json)), json);
		device.providers(app); device.sims(app); device.apps(app); device.widgets(app); device.notifications(app);
		if (device.json.has("defaultSmsPackage")) ShadowSms.setDefaultSmsPackage(device.json.getString("defaultSmsPackage"));
		if (device.json.has("defaultDialerPackage")) shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(device.json.getString("defaultDialerPackage"));
		return device;
	}

	/** The text another app shares into this one at the start ("share"), or null. */
	public String share() { return json.optString("share", null); }

	/** The user's answer to a permission request from the file (grant or deny), default deny. */
	public boolean grants(String permission) { return object(json, "permissions").optBoolean(permission); }

	/** The result data of the document picker for that request code, file:// Uris of the paths the file names (relative to it); null when none.
	 *  The file's pickers are read anew at each pick, as the user may choose another file each time. */
	public Intent picked(int requestCode) throws Exception {
		JSONObject pickers = object(new JSONObject(Files.readString(file)), "pickers");
		JSONArray paths = pickers.optJSONArray(String.valueOf(requestCode));
		String path = pickers.optString(String.valueOf(requestCode), null);
		if (paths == null) paths = path == null ? new JSONArray() : new JSONArray().put(path);
		if (paths.length() == 0) return null;
		if (paths.length() == 1) return new Intent().setData(uri(paths.optString(0))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Several photos come, as from the system picker, only as ClipData.
		ClipData clip = ClipData.newRawUri(null, uri(paths.optString(0)));
		for (int i = 1; i < paths.length(); i++) clip.addItem(new ClipData.Item(uri(paths.optString(i))));
		Intent data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		data.setClipData(clip);
		return data;
	}
	static JSONArray array(JSONObject o, String name) { JSONArray a = o.optJSONArray(name); return a == null ? new JSONArray() : a; }
	static JSONObject object(JSONObject o, String name) { JSONObject a = o.optJSONObject(name); return a == null ? new JSONObject() : a; }
	/** A file to create gets its folder made, as the picker's chosen folder exists. */
	Uri uri(String path) { java.io.File file = dir.resolve(path).normalize().toFile(); file.getParentFile().mkdirs(); return Uri.fromFile(file); }

	/** Gives the app's WhatsAppWidgets host the widget id the file names ("widgetId"); Robolectric's host would allocate 0. */
	public void widgetHost(AppWidgetHost host) { if (json.has("widgetId")) shadowOf(host).setAppWidgetIdToAllocate(json.optInt("widgetId")); }

	void providers(Application app) throws Exception {
		// Contacts: raw contacts with their data rows nested; the data view repeats the raw contact's display_name.
		List<Map<String, Object>> raw = new ArrayList<>(), data = new ArrayList<>();
		JSONArray contacts = array(json, "contacts");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.getJSONObject(i);
			Map<String, Object> row = row(contact, i + 1);
			row.remove("data"); row.putIfAbsent("deleted", 0); raw.add(row);
			JSONArray items = array(contact, "data");
			for (int j = 0; j < items.length(); j++) {
				Map<String, Object> item = row(items.getJSONObject(j), data.size() + 1);
				item.put("raw_contact_id", row.get("_id")); item.putIfAbsent("display_name", row.get("display_name"));
				// The photo blob is given as base64.
				if (item.get("data15") instanceof String photo) item.put("data15", Base64.getDecoder().decode(photo));
				data.add(item);
			}
		}
		register(app, "com.android.contacts", "android.permission.READ_CONTACTS", Map.of("raw_contacts", raw, "data", data));
		register(app, "call_log", "android.permission.READ_CALL_LOG", Map.of("calls", rows("calls")));
		// content://sms/inbox is the received part (type 1) of content://sms.
		List<Map<String, Object>> sms = rows("sms"), inbox = new ArrayList<>();
		for (Map<String, Object> row : sms) if (Rows.compare(row.get("type"), 1) == 0) inbox.add(row);
		register(app, "sms", "android.permission.READ_SMS", Map.of("", sms, "inbox", inbox));
	}
	List<Map<String, Object>> rows(String name) throws JSONException {
		List<Map<String, Object>> rows = new ArrayList<>(); JSONArray array = array(json, name);
		for (int i = 0; i < array.length(); i++) rows.add(row(array.getJSONObject(i), i + 1));
		return rows;
	}
	/** A JSON row as a provider row: _id by position unless given, booleans as 0/1, ISO times in date columns as epoch ms. */
	static Map<String, Object> row(JSONObject object, int id) throws JSONException {
		Map<String, Object> row = new LinkedHashMap<>(); row.put("_id", id);
		for (String key : object.keySet()) {
			Object value = object.get(key);
			if (value == JSONObject.NULL) value = null;
			else if (value instanceof Boolean b) value = b ? 1 : 0;
			else if (value instanceof String s && (key.startsWith("date") || key.equals("when")) && s.contains("T")) value = OffsetDateTime.parse(s).toInstant().toEpochMilli();
			row.put(key, value);
		}
		return row;
	}
	static void register(Application app, String authority, String permission, Map<String, List<Map<String, Object>>> tables) {
		Rows provider = new Rows(permission, tables); ProviderInfo info = new ProviderInfo();
		info.authority = authority; info.exported = true; info.readPermission = permission;
		provider.attachInfo(app, info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	void sims(Application app) throws JSONException {
		List<SubscriptionInfo> list = new ArrayList<>(); JSONArray sims = array(json, "sims");
		for (int i = 0; i < sims.length(); i++) {
			JSONObject sim = sims.getJSONObject(i);
			list.add(SubscriptionInfoBuilder.newBuilder().setId(sim.getInt("sub_id")).setSimSlotIndex(sim.optInt("sim_slot_index", i))
					.setDisplayName(sim.optString("display_name", null)).setCarrierName(sim.optString("carrier_name", null))
					.setNumber(sim.optString("number", null)).setCountryIso(sim.optString("iso_country_code", null)).buildSubscriptionInfo());
		}
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(list);
	}

	/** Each app: package, label, color of its icon, activities with their intent filters. */
	void apps(Application app) throws JSONException {
		JSONArray apps = array(json, "apps");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject item = apps.getJSONObject(i); String pkg = item.getString("package");
			PackageInfo info = new PackageInfo(); info.packageName = pkg; info.versionName = item.optString("versionName", "1.0");
			ApplicationInfo application = info.applicationInfo = new ApplicationInfo();
			application.packageName = pkg; application.nonLocalizedLabel = item.optString("label", pkg); application.uid = Process.FIRST_APPLICATION_UID + 100 + i;
			shadowOf(app.getPackageManager()).installPackage(info);
			JSONArray activities = array(item, "activities");
			for (int j = 0; j < activities.length(); j++) {
				JSONObject a = activities.getJSONObject(j);
				ComponentName name = new ComponentName(pkg, a.getString("name").startsWith(".") ? pkg + a.getString("name") : a.getString("name"));
				ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
				activity.applicationInfo = application; activity.exported = true;
				if (a.has("label")) activity.nonLocalizedLabel = a.getString("label");
				JSONArray filters = array(a, "filters");
				for (int k = 0; k < filters.length(); k++) shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter(filters.getJSONObject(k)));
			}
			if (item.has("color")) shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.parseColor(item.getString("color"))));
		}
	}
	/** actions, categories, schemes, hosts and path prefixes ("paths") as in a manifest's intent-filter. */
	static IntentFilter filter(JSONObject json) throws JSONException {
		IntentFilter filter = new IntentFilter();
		for (String part : new String[] {"actions", "categories", "schemes", "hosts", "paths"}) {
			JSONArray values = array(json, part);
			for (int i = 0; i < values.length(); i++) switch (part) {
				case "actions" -> filter.addAction(values.getString(i));
				case "categories" -> filter.addCategory(values.getString(i));
				case "schemes" -> filter.addDataScheme(values.getString(i));
				case "hosts" -> filter.addDataAuthority(values.getString(i), null);
				default -> filter.addDataPath(values.getString(i), android.os.PatternMatcher.PATTERN_PREFIX);
			}
		}
		return filter;
	}

	/** Home-screen widget providers ("widgets": provider component, label, configure activity) and whether this app may bind them without asking. */
	void widgets(Application app) throws JSONException {
		JSONArray widgets = array(json, "widgets"); AppWidgetManager manager = AppWidgetManager.getInstance(app);
		for (int i = 0; i < widgets.length(); i++) {
			JSONObject item = widgets.getJSONObject(i); AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = ComponentName.unflattenFromString(item.getString("provider")); info.label = item.optString("label", null);
			if (item.has("configure")) info.configure = ComponentName.unflattenFromString(item.getString("configure"));
			shadowOf(manager).addInstalledProvider(info);
		}
		shadowOf(manager).setAllowedToBindAppWidgets(json.optBoolean("widgetBindAllowed"));
	}

	/** With notification access ("listener": true) the app's Alerts is connected and sees the listed notifications. */
	void notifications(Application app) throws Exception {
		if (!json.optBoolean("listener")) return;
		Alerts alerts = Robolectric.setupService(Alerts.class);
		alerts.onListenerConnected();
		JSONArray items = array(json, "notifications");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i); String pkg = item.getString("package");
			long when = row(item, 0).get("when") instanceof Number n ? n.longValue() : System.currentTimeMillis();
			Notification.Builder builder = new Notification.Builder(app, "device").setSmallIcon(android.R.drawable.stat_notify_chat).setWhen(when)
					.setContentTitle(item.optString("title", null)).setContentText(item.optString("text", null))
					.setGroup(item.optString("group", null)).setGroupSummary(item.optBoolean("group_summary"));
			// The tap action is an intent URI (Intent.toUri(Intent.URI_INTENT_SCHEME)) that opens an activity.
			if (item.has("content_intent")) builder.setContentIntent(PendingIntent.getActivity(app, i, Intent.parseUri(item.getString("content_intent"), Intent.URI_INTENT_SCHEME), PendingIntent.FLAG_IMMUTABLE));
			int uid = 0;
			try { uid = app.getPackageManager().getApplicationInfo(pkg, 0).uid; } catch (Exception notInstalled) {}
			shadowOf(alerts).addActiveNotification(new StatusBarNotification(pkg, pkg, item.optInt("id", i + 1), item.optString("tag", null), uid, 0, builder.build(), Process.myUserHandle(), null, when));
		}
	}
}
