/*
 * Where the user signs in to Messenger's web inbox and chooses what the app follows: the whole
 * account or one thread. The choice is written to messenger-account-state.json and recorded with
 * SelectedInbox.select. While it shows Messenger, MessengerPage.visible is true.
 */
package cz.brivotra.comjoiner;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessengerBrowser extends Activity {
	WebView web;
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
		EditText thread = new EditText(this); thread.setHint("Vlákno (prázdné = celý účet)");
		Button choose = new Button(this); choose.setText("Sledovat");
		choose.setOnClickListener(v -> choose(thread.getText().toString().trim()));
		web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient());
		root.addView(thread); root.addView(choose);
		root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		web.loadUrl(NativeInbox.base());
	}
	@Override protected void onResume() { super.onResume(); MessengerPage.visible = true; }
	@Override protected void onPause() { MessengerPage.visible = false; super.onPause(); }

	/**
	 * Reads the signed-in account's inbox first; its navigator JSON names the account and goes to
	 * SelectedInbox.select, which publishes the chosen rows at once. An empty thread chooses the
	 * whole account.
	 */
	void choose(String thread) {
		String cookie = CookieManager.getInstance().getCookie(NativeInbox.base());
		SelectedInbox.prefs(this).edit().putString("cookie", cookie == null ? "" : cookie).commit();
		new NativeInbox(this).start((navigator, error) -> {
			try {
				if (navigator == null || navigator.optString("account").isEmpty()) throw new java.io.IOException();
				JSONObject state = new JSONObject().put("accountWide", thread.isEmpty()).put("selected", thread.isEmpty() ? new JSONArray() : new JSONArray().put(thread));
				File target = new File(getFilesDir(), MessengerAccountState.FILE), temp = new File(getFilesDir(), MessengerAccountState.FILE + ".tmp");
				try (FileOutputStream out = new FileOutputStream(temp)) { out.write(state.toString().getBytes("UTF-8")); }
				if (!temp.renameTo(target)) throw new java.io.IOException();
				JSONObject chat = null;
				JSONArray rows = navigator.optJSONArray("rows");
				for (int i = 0; !thread.isEmpty() && rows != null && i < rows.length(); i++) if (thread.equals(rows.getJSONObject(i).optString("thread"))) chat = rows.getJSONObject(i);
				SelectedInbox.select(this, navigator, thread.isEmpty() ? null : chat == null ? new JSONObject().put("thread", thread) : chat);
				finish();
			} catch (Exception e) { Toast.makeText(this, "Přihlas se do Messengeru a zkus volbu znovu.", Toast.LENGTH_LONG).show(); }
		});
	}
}
