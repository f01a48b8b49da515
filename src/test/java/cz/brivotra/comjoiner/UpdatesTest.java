package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	UpdateServer server;

	@Before public void serve() throws Exception {
		Path release = Files.writeString(Files.createTempFile("release", ".json"), "{\"code\":2,\"version\":\"1.1\"}");
		server = new UpdateServer(18791, release, Files.write(Files.createTempFile("app", ".apk"), new byte[] {1, 2, 3}));
	}
	@After public void stop() { server.stop(); }

	@Test public void testingChannelJoinAndLeave() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		bridge.action("testing", "on");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MessengerTest.await(() -> !status(bridge).optString("testerId").isEmpty());
		MessengerTest.await(() -> main.updates.newer != null);
		assertEquals("ComJoiner-2.apk", main.updates.newer.getString("file"));
		bridge.action("testing", "off");
		MessengerTest.await(() -> status(bridge).optString("testerId").isEmpty());
	}

	static JSONObject status(Main.Bridge bridge) {
		try { return new JSONObject(bridge.status()); } catch (Exception e) { throw new RuntimeException(e); }
	}
}
