/*
 * Tests the chat preview built from notifications and the chat app's home-screen widget, both
 * through Main.Bridge. The preview reads notifications through a connected Alerts listener, so
 * disconnect clears Alerts.active after each test. The widget test answers the bind and configure
 * activities by hand with OK results. It then shows the widget above the WebView, removes it with
 * Back, and checks that a disconnected widget is not shown.
 */
package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppTest {
	@After public void disconnect() { Alerts.active = null; }

	@Test public void previewAndOpenAChat() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		// Before any listener is connected, the preview reports n as -1.
		assertEquals(-1, new JSONObject(bridge.waPreview("")).getInt("n"));
		Alerts alerts = Robolectric.buildService(Alerts.class).create().get();
		alerts.onListenerConnected();
		PendingIntent chat = PendingIntent.getActivity(main, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/420600100200")).setPackage("com.whatsapp"), PendingIntent.FLAG_IMMUTABLE);
		// Only this notification has a content intent, and waOpen later relies on that intent.
		shadowOf(alerts).addActiveNotification("com.whatsapp", 1, new Notification.Builder(main, "x").setContentTitle("Jana").setContentText("Ahoj").setContentIntent(chat).build());
		shadowOf(alerts).addActiveNotification("com.whatsapp", 2, new Notification.Builder(main, "x").setContentTitle("Petr").setContentText("Zdar").build());
		// The filter keeps only notifications whose title matches, so one of the two remains.
		JSONObject preview = new JSONObject(bridge.waPreview("Jana"));
		assertEquals(1, preview.getInt("n"));
		assertEquals("Ahoj", preview.getJSONArray("rows").getJSONObject(0).getString("text"));
		// Opening that chat sends the notification's content intent. The started activity is read
		// from the application because the pending intent starts it there.
		bridge.action("waOpen", "{\"pkg\":\"com.whatsapp\",\"chat\":\"Jana\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://wa.me/420600100200", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test public void widgetSetupShowAndDisconnect() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.whatsapp", "com.whatsapp.Widget");
		info.configure = new ComponentName("com.whatsapp", "com.whatsapp.WidgetSetup");
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
		widgets.addInstalledProvider(info);
		// The widget host will hand out id 7, which then travels in the bind intent's extra.
		shadowOf(main.waWidgets.host).setAppWidgetIdToAllocate(7);
		bridge.action("waSetup", "a");
		shadowOf(Looper.getMainLooper()).idle();
		// Binding is not allowed without asking, so the bind request activity is started for
		// result.
		Intent bind = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
		int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// The id is bound in the manager before OK comes back, as the user's approval would do.
		widgets.bindAppWidgetId(id, info.provider);
		shadowOf(main).receiveResult(bind, Activity.RESULT_OK, new Intent());
		// The provider names a configure activity, so the setup activity is started next.
		Intent setup = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(setup, Activity.RESULT_OK, new Intent());
		// The WebView's parent holds the page, and a shown widget becomes its second child.
		FrameLayout root = (FrameLayout) main.view.getParent();
		bridge.action("waWidget", "a");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, root.getChildCount());
		// A full Back press, down then up, is expected to remove the widget view.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, root.getChildCount());
		// After the disconnect, waWidget adds no view and shows a toast instead.
		bridge.action("waDisconnect", "a");
		bridge.action("waWidget", "a");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, root.getChildCount());
		assertEquals("Widget WhatsAppu není nastavený.", ShadowToast.getTextOfLatestToast());
	}
}
