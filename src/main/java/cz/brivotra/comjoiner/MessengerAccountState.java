/*
 * Reads the Messenger choice that MessengerBrowser stores in messenger-account-state.json:
 * {"accountWide": boolean, "selected": [thread ids]}.
 */
package cz.brivotra.comjoiner;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessengerAccountState {
	static final String FILE = "messenger-account-state.json";

	/** Null when no choice is stored or the file can't be read. */
	static Messenger.Snapshot read(Context context) {
		try {
			JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()), "UTF-8"));
			Messenger.Snapshot snapshot = new Messenger.Snapshot();
			snapshot.accountWide = state.optBoolean("accountWide");
			JSONArray selected = state.optJSONArray("selected");
			for (int i = 0; selected != null && i < selected.length(); i++) snapshot.selected.add(selected.getString(i));
			return snapshot;
		} catch (Exception missing) { return null; }
	}
}
