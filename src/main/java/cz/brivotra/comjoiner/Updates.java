/*
 * Finds, caches, downloads and verifies newer builds from a release feed and hands them to the
 * system installer. Feed and file work runs on app.io and results are posted back to the UI
 * thread, where the busy flags, nextCheck and newer change; the flags keep channel changes, checks
 * and downloads from overlapping. A found release is saved in preferences so restore can offer it
 * after a restart.
 */
package cz.brivotra.comjoiner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import cz.brivotra.distribuce.BetaFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class Updates {
	final Main app;
	final BetaFeed feed;
	final SharedPreferences preferences;
	/**
	 * waiting is set when handoff sends the user to grant install permission.
	 */
	boolean changingChannel, downloading, checking, manualRequested, waiting;
	long nextCheck;
	JSONObject newer;

	Updates(Main app) {
		this.app = app;
		feed = new BetaFeed(app, "comjoiner");
		preferences = app.getSharedPreferences("updates", Context.MODE_PRIVATE);
	}
	/**
	 * Re-offers the cached release only while its code exceeds the installed one, else drops it; a
	 * missing entry fails to parse and is ignored.
	 */
	void restore() {
		try {
			var cached = new JSONObject(preferences.getString("release", ""));
			var installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			if (cached.getLong("code") > installed.getLongVersionCode()) {
				newer = cached;
				app.emit("update", newer);
			}
			else preferences.edit().remove("release").apply();
		} catch (JSONException | PackageManager.NameNotFoundException ignored) {}
	}

	void selectTesting(boolean on) {
		if (changingChannel || downloading || checking) { app.message("Probíhá kontrola. Zkus změnu za chvíli."); return; }
		if (!on) {
			setTesting(false, "");
			return;
		}
		// Turning testing on first asks for an optional device label; cancel leaves the channel as
		// it was.
		EditText name = new EditText(app);
		name.setSingleLine(true);
		name.setHint("Název zařízení (nepovinný)");
		new AlertDialog.Builder(app).setTitle("Testovací vydání").setView(name)
				.setPositiveButton("Zapnout", (item, choice) -> setTesting(true, name.getText().toString()))
				.setNegativeButton("Zrušit", null)
				.show();
	}
	private void setTesting(boolean on, String label) {
		changingChannel = true;
		app.io.execute(() -> {
			try {
				feed.testing(on, label);
				// Clears any offer from the old channel and forces a manual check on the new one.
				app.runOnUiThread(() -> {
					changingChannel = false;
					newer = null;
					preferences.edit().remove("release").apply();
					app.emit("update", new JSONObject());
					app.emit("resume", new JSONObject());
					check(true);
				});
			}
			catch (Exception ignored) {
				app.runOnUiThread(() -> { changingChannel = false; app.message("Změnu se nepodařilo uložit. Zkus to znovu online."); });
			}
		});
	}
	void check(boolean manual) {
		if (changingChannel) return;
		// Recorded before the early returns, so a manual request arriving during an automatic
		// check still gets its result message.
		manualRequested |= manual;
		// Automatic calls wait for nextCheck; manual ones skip the wait but not a running check.
		if (checking || !manual && SystemClock.elapsedRealtime() < nextCheck) return;
		checking = true;
		app.io.execute(() -> {
			try {
				JSONObject release = feed.latest();
				long code = release.getLong("code");
				String version = release.getString("version");
				// Requires a positive code, a version, a file named for the code, e.g. code 42
				// with "ComJoiner-42.apk", and 64 lowercase hex digits; anything else counts as a
				// failed check.
				if (code <= 0 || version.isEmpty() || !release.getString("file").equals("ComJoiner-" + code + ".apk")
						|| !release.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException();
				PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
				app.runOnUiThread(() -> {
					checking = false;
					boolean explicit = manualRequested;
					manualRequested = false;
					// Success defers automatic checks by 300,000 ms, five minutes; failure below
					// by 30,000 ms.
					nextCheck = SystemClock.elapsedRealtime() + 300_000;
					long installedCode = installed.getLongVersionCode();
					if (code > installedCode) {
						newer = release;
						preferences.edit().putString("release", release.toString()).apply();
						app.emit("update", release);
					} else {
						newer = null;
						preferences.edit().remove("release").apply();
						app.emit("update", new JSONObject());
						// Only explicit checks report that nothing newer exists, with separate
						// text for equal and older feed versions.
						if (explicit) app.message(code == installedCode ? "Používáš aktuální verzi " + installed.versionName + "."
								: "V telefonu máš " + installed.versionName + ". Na Forpsi je zatím " + version + ".");
					}
				});
			} catch (Exception ignored) {
				app.runOnUiThread(() -> {
					checking = false;
					nextCheck = SystemClock.elapsedRealtime() + 30_000;
					if (manualRequested) app.message("Kontrola vydání se nezdařila. Zkus ji znovu online.");
					manualRequested = false;
				});
			}
		});
	}
	void install() {
		if (newer == null || downloading || changingChannel) return;
		downloading = true;
		app.emit("updateDownload", true);
		// Captured now, so a check replacing newer mid-download does not change what is verified.
		JSONObject release = newer;
		app.message("Stahuji a ověřuji aktualizaci…");
		app.io.execute(() -> {
			File target = new File(app.getCacheDir(), "downloading.apk");
			try {
				if (!release.getString("file").matches("ComJoiner-[0-9]+[.]apk")) throw new IOException();
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				HttpURLConnection connection = feed.download(release.getLong("code"));
				try {
					if (connection.getResponseCode() != 200) throw new IOException();
					try (InputStream in = connection.getInputStream();
							OutputStream out = new DigestOutputStream(new FileOutputStream(target), digest)) {
						// Bytes are hashed as they are written, so the digest covers exactly the
						// saved file; the last argument is 64 * 1024 * 1024 = 67,108,864.
						Main.copy(in, out, 64 * 1024 * 1024);
					}
				} finally { connection.disconnect(); }
				StringBuilder hash = new StringBuilder();
				// b & 255 maps each signed byte to 0..255, so -1 prints as "ff", the lowercase
				// form check requires.
				for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b & 255));
				if (!hash.toString().equals(release.getString("sha256"))) throw new IOException();
				PackageManager packages = app.getPackageManager();
				PackageInfo archive = packages.getPackageArchiveInfo(target.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
				PackageInfo installed = packages.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				// The archive must parse and match this package, the promised code, a code above
				// the installed one and the installed signers.
				if (archive == null || !installed.packageName.equals(archive.packageName)
						|| archive.getLongVersionCode() != release.getLong("code")
						|| archive.getLongVersionCode() <= installed.getLongVersionCode()
						|| !Arrays.equals(archive.signingInfo.getApkContentsSigners(), installed.signingInfo.getApkContentsSigners())) throw new IOException();
				// Only a fully verified file gets the name UpdateFile serves; on failure the
				// partial download is deleted.
				if (!target.renameTo(new File(app.getCacheDir(), "verified-release.apk"))) throw new IOException();
				app.runOnUiThread(() -> { downloading = false; app.emit("updateDownload", false); handoff(); });
			} catch (Exception ignored) {
				target.delete();
				app.runOnUiThread(() -> { downloading = false; app.emit("updateDownload", false); app.message("Stažení nebo ověření podpisu selhalo."); });
			}
		});
	}
	void handoff() {
		try {
			// Without install permission it opens this app's unknown-sources setting with request
			// code 81 and stops, leaving waiting set.
			if (!app.getPackageManager().canRequestPackageInstalls()) {
				waiting = true;
				app.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + app.getPackageName())), 81);
				return;
			}
			app.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateFile.URI,
					"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (Exception error) { app.message("Instalátor nelze otevřít."); }
	}
}
