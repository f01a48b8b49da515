package cz.brivotra.comjoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	static Main start() { Main main = Robolectric.buildActivity(Main.class).setup().get(); main.ready = true; return main; }

	/** The user picks a file in the picker the action opened. */
	static void pick(Main main, String action, String value, int code, int result, Intent data) {
		main.new Bridge().action(action, value);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(code, picker.requestCode);
		shadowOf(main).receiveResult(picker.intent, result, data);
	}
	static void awaitToast(String text) throws Exception { MessengerTest.await(() -> text.equals(ShadowToast.getTextOfLatestToast())); assertEquals(text, ShadowToast.getTextOfLatestToast()); }
	/** What the app handed to window.receive under that name, stepping the main looper one task at a time. */
	static String payload(Main main, String name, String before) throws Exception {
		String prefix = "window.receive(\"" + name + "\",";
		for (int i = 0; i < 500 && !(String.valueOf(MainTest.lastScript(main)).startsWith(prefix) && !MainTest.lastScript(main).equals(before)); i++)
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10); else shadowOf(Looper.getMainLooper()).runOneTask();
		String script = MainTest.lastScript(main);
		return script.substring(prefix.length(), script.length() - 1);
	}
	static JSONObject received(Main main, String name, String before) throws Exception { return new JSONObject(payload(main, name, before)); }

	@Test public void textAndPhotosReachThePage() throws Exception {
		Main main = start();
		File text = folder.newFile("zpravy.txt");
		Files.writeString(text.toPath(), "Ahoj\nSraz v 10");
		pick(main, "text", "", 72, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		JSONObject file = received(main, "file", null);
		assertEquals("text", file.getString("kind"));
		assertEquals("Ahoj\nSraz v 10", file.getString("text"));
		ClipData two = ClipData.newRawUri(null, Uri.fromFile(new File("stubs/device/files/fotka-1.jpg")));
		two.addItem(new ClipData.Item(Uri.fromFile(new File("stubs/device/files/fotka-2.jpg"))));
		Intent photos = new Intent(); photos.setClipData(two);
		pick(main, "photo", "osoba-1", 72, Activity.RESULT_OK, photos);
		file = received(main, "file", MainTest.lastScript(main));
		assertEquals("osoba-1", file.getString("context"));
		JSONArray names = file.getJSONArray("photos");
		assertEquals(2, names.length());
		assertEquals("image/jpeg", main.view.getWebViewClient().shouldInterceptRequest(main.view, MainTest.get(Main.ORIGIN + "photo/" + names.getString(0))).getMimeType());
		main.new Bridge().removePhotos(new JSONArray().put(names.getString(0)).toString());
		assertEquals("text/plain", main.view.getWebViewClient().shouldInterceptRequest(main.view, MainTest.get(Main.ORIGIN + "photo/" + names.getString(0))).getMimeType());
	}

	@Test public void vcardExportWritesTheChosenFile() throws Exception {
		Main main = start();
		File out = folder.newFile("kontakty.vcf");
		pick(main, "exportvcf", "BEGIN:VCARD\r\nFN:Jana\r\nEND:VCARD\r\n", 76, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		awaitToast("Soubor byl uložen.");
		assertEquals("BEGIN:VCARD\r\nFN:Jana\r\nEND:VCARD\r\n", Files.readString(out.toPath()));
		// A cancelled picker drops the text: a later answer asks to start again.
		pick(main, "exportvcf", "BEGIN:VCARD", 76, Activity.RESULT_CANCELED, null);
		main.onActivityResult(76, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		assertEquals("Po návratu do aplikace spusť výběr znovu.", ShadowToast.getTextOfLatestToast());
	}

	@Test public void backupRestoresOnlyWithItsPassword() throws Exception {
		Main main = start();
		Main.Bridge bridge = main.new Bridge();
		assertTrue(bridge.save("[{\"kind\":\"people\",\"id\":\"p1\",\"value\":{\"id\":\"p1\",\"name\":\"Jana\"}}]"));
		File backup = folder.newFile("zaloha.cjb");
		pick(main, "backup", "tajné heslo", 74, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		awaitToast("Soubor byl uložen.");
		assertTrue(bridge.save("[{\"kind\":\"people\",\"id\":\"p1\",\"value\":null}]"));
		pick(main, "restore", "jiné heslo", 75, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		awaitToast("Operace selhala. Zkontroluj soubor, heslo a volné místo.");
		assertEquals(0, new JSONArray(bridge.load("people")).length());
		pick(main, "restore", "tajné heslo", 75, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		awaitToast("Záloha obnovena.");
		assertEquals("Jana", new JSONArray(bridge.load("people")).getJSONObject(0).getString("name"));
		assertEquals("window.receive(\"restored\",{})", MainTest.lastScript(main));
	}
}
