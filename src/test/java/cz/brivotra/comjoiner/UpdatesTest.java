/*
 * Tests the update flow against a local UpdateServer on port 18791. It serves release.json and the
 * APK from target/release. The tests drive the Bridge's testing, check and update actions. They
 * then inspect main.updates.newer, which they expect to hold the offered release, and the
 * activities started. checkUpdateDownloadAndHandOff needs the ArchivePackageManager shadow, so
 * that the downloaded APK's signers can be read and the installed app carries the keystore
 * certificate.
 */
package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import device.ArchivePackageManager;
import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	UpdateServer server;

	// Built by the pom: a release with code 2, signed by the host keystore.
	static final Path RELEASE = Path.of("target/release");

	@Before public void serve() throws Exception {
		server = new UpdateServer(18791, RELEASE.resolve("release.json"), RELEASE.resolve("ComJoiner-2.apk"));
	}
	@After public void stop() { server.stop(); }

	@Test public void testingChannelJoinAndLeave() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Main.Bridge bridge = main.new Bridge();
		// Joining testing opens a confirmation dialog, and only its positive button continues.
		bridge.action("testing", "on");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Status shows a testerId once the join has gone through, and the offered release follows.
		MessengerTest.await(() -> !status(bridge).optString("testerId").isEmpty());
		MessengerTest.await(() -> main.updates.newer != null);
		assertEquals("ComJoiner-2.apk", main.updates.newer.getString("file"));
		// Leaving testing is expected to clear the testerId again.
		bridge.action("testing", "off");
		MessengerTest.await(() -> status(bridge).optString("testerId").isEmpty());
	}

	@Test @Config(shadows = ArchivePackageManager.class)
	public void checkUpdateDownloadAndHandOff() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The installed app gets the first certificate of host.p12, so its signer can be compared
		// with the release APK's signers.
		ArchivePackageManager.signInstalled(main, RELEASE.resolve("host.p12"), "comjoiner");
		Main.Bridge bridge = main.new Bridge();
		bridge.action("check", "");
		MessengerTest.await(() -> main.updates.newer != null);
		bridge.action("update", "");
		ShadowActivity activity = shadowOf(main);
		// Without permission to install packages, update first opens the unknown-sources settings
		// screen, for result with request code 81.
		MessengerTest.await(() -> activity.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
		assertEquals(81, settings.requestCode);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		// The permission is granted before the result is returned, so the handling of the result
		// finds it allowed.
		shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
		activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Once allowed, the next started activity carries UpdateFile.URI as its data.
		assertEquals(UpdateFile.URI, activity.getNextStartedActivity().getData());
	}

	@Test public void cachedReleaseOfferedAtStartWhileNewer() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		android.content.SharedPreferences cache = main.getSharedPreferences("updates", 0);
		// A cached release with code 1 is expected to be dropped when the page finishes loading.
		cache.edit().putString("release", "{\"code\":1,\"version\":\"1.0\",\"file\":\"ComJoiner-1.apk\"}").commit();
		main.view.getWebViewClient().onPageFinished(main.view, Main.ORIGIN + "index.html");
		assertEquals(false, cache.contains("release"));
		// A cached release with code 2 is expected to stay and be offered as newer.
		cache.edit().putString("release", "{\"code\":2,\"version\":\"2.0\",\"file\":\"ComJoiner-2.apk\"}").commit();
		main.view.getWebViewClient().onPageFinished(main.view, Main.ORIGIN + "index.html");
		assertEquals(2, main.updates.newer.getLong("code"));
	}

	static JSONObject status(Main.Bridge bridge) {
		// Wraps the checked exception so status can be called inside await's lambdas.
		try { return new JSONObject(bridge.status()); } catch (Exception e) { throw new RuntimeException(e); }
	}
}
