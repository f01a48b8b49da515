/*
 * Keeps the app's data in one SQLite database: JSON documents keyed by kind and id, an event log,
 * the endpoints taking part in each event, and an FTS4 word index that triggers keep in step with
 * events. apply writes document batches atomically, docs reads them back, event and participants
 * add log rows, and search turns a JSON filter into a bound query over events.
 */
package cz.brivotra.comjoiner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
	private static Store instance;
	/**
	 * Shares one helper built on the application context, so it keeps no reference to the caller's
	 * activity.
	 */
	static synchronized Store get(Context context) {
		if (instance == null) instance = new Store(context.getApplicationContext());
		return instance;
	}
	private Store(Context context) {
		super(context, "comjoiner.db", null, 2);
		setWriteAheadLoggingEnabled(true);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE docs(kind TEXT NOT NULL,id TEXT NOT NULL,body TEXT NOT NULL,PRIMARY KEY(kind,id))");
		db.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY,stamp INTEGER NOT NULL,kind TEXT NOT NULL,account TEXT NOT NULL,endpoint TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL,quality TEXT NOT NULL)");
		db.execSQL("CREATE INDEX event_time ON events(stamp DESC)");
		db.execSQL("CREATE INDEX event_endpoint ON events(endpoint,stamp DESC)");
		indexes(db);
	}

	/**
	 * Adds participants, the words index and triggers that index each new event under its rowid
	 * and, on delete, drop its words and participant rows; the final INSERT backfills events
	 * already present when upgrading from version 1.
	 */
	private void indexes(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE participants(event TEXT NOT NULL,endpoint TEXT NOT NULL,PRIMARY KEY(event,endpoint))");
		db.execSQL("CREATE INDEX participant_lookup ON participants(endpoint,event)");
		db.execSQL("CREATE VIRTUAL TABLE words USING fts4(title,body,endpoint,tokenize=unicode61)");
		db.execSQL("CREATE TRIGGER word_insert AFTER INSERT ON events BEGIN INSERT INTO words(docid,title,body,endpoint) VALUES(new.rowid,new.title,new.body,new.endpoint); END");
		db.execSQL("CREATE TRIGGER word_delete AFTER DELETE ON events BEGIN DELETE FROM words WHERE docid=old.rowid; DELETE FROM participants WHERE event=old.id; END");
		db.execSQL("INSERT INTO words(docid,title,body,endpoint) SELECT rowid,title,body,endpoint FROM events");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int from, int to) {
		// Only the 1 to 2 step is known; any other pair of versions makes opening fail.
		if (from != 1 || to != 2) throw new IllegalStateException("Unsupported migration");
		indexes(db);
	}
	/**
	 * Skips a null array and empty endpoints; the primary key with INSERT OR IGNORE makes repeated
	 * pairs no-ops.
	 */
	void participants(String event, JSONArray endpoints) throws Exception {
		if (endpoints == null) return;
		for (int i = 0; i < endpoints.length(); i++) {
			String endpoint = endpoints.getString(i);
			if (!endpoint.isEmpty()) getWritableDatabase().execSQL("INSERT OR IGNORE INTO participants VALUES(?,?)", new Object[] {event, endpoint});
		}
	}
	static boolean kind(String value) {
		return Arrays.asList("accounts", "people", "links", "shared", "prefs", "blocked", "source", "inbox").contains(value);
	}
	JSONArray docs(String kind) throws Exception {
		JSONArray out = new JSONArray();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM docs WHERE kind=? ORDER BY rowid", new String[] {kind})) {
			while (cursor.moveToNext()) out.put(new JSONObject(cursor.getString(0)));
		}
		return out;
	}

	/**
	 * Any throw skips setTransactionSuccessful, so endTransaction rolls back the whole batch,
	 * items already written included. A missing or non-object value deletes the document;
	 * otherwise the value must carry the same id.
	 */
	void apply(JSONArray input) throws Exception {
		var database = getWritableDatabase();
		database.beginTransaction();
		try {
			boolean changedSim = false;
			for (int i = 0; i < input.length(); i++) {
				var item = input.getJSONObject(i);
				String kind = item.getString("kind");
				String id = item.getString("id");
				if (!kind(kind) || id.isEmpty()) throw new IllegalArgumentException();
				var value = item.optJSONObject("value");
				if (value == null) {
					database.delete("docs", "kind=? AND id=?", new String[] {kind, id});
					continue;
				}
				if (!id.equals(value.getString("id"))) throw new IllegalArgumentException();
				if (kind.equals("accounts") && "messenger".equals(value.optString("type"))) {
					boolean found = false, same = false;
					// Read on the same thread inside the open transaction, so accounts written
					// earlier in this batch are visible.
					var old = docs("accounts");
					for (int n = 0; n < old.length(); n++) {
						var account = old.getJSONObject(n);
						if ("messenger".equals(account.optString("type"))) { found = true; same |= id.equals(account.optString("id")); }
					}
					// One messenger account at most: re-saving the stored one passes, but stored
					// id "a" with incoming id "b" gives found=true, same=false and throws.
					if (found && !same) {
						throw new IllegalArgumentException("Messenger already configured");
					}
				}
				if (kind.equals("accounts") && PhoneSims.supports(value.optString("type")) && !value.optString("simKey").isEmpty()) changedSim = true;
				database.execSQL("INSERT OR REPLACE INTO docs VALUES(?,?,?)", new Object[] {kind, id, value.toString()});
			}
			// Checked after all writes, on the final set: each type:simKey pair may occur once, so
			// two same-type accounts bound to key "1" both yield "type:1" and the second add
			// fails.
			if (changedSim) {
				var used = new HashSet<String>();
				var accounts = docs("accounts");
				for (int index = 0; index < accounts.length(); index++) {
					var account = accounts.getJSONObject(index);
					String bind = account.optString("simKey");
					if (PhoneSims.supports(account.optString("type"))
							&& !bind.isEmpty() && !used.add(account.getString("type") + ":" + bind)) throw new IllegalArgumentException("SIM already assigned");
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
	/**
	 * A repeated id is ignored, keeping the first row.
	 */
	void event(String id, long stamp, String kind, String account, String endpoint, String title, String body, String quality) {
		getWritableDatabase().execSQL("INSERT OR IGNORE INTO events VALUES(?,?,?,?,?,?,?,?)", new Object[] {id, stamp, kind, account, endpoint, title, body, quality});
	}
	/**
	 * Only fixed column names and placeholders enter the SQL text; all filter values are bound.
	 * Results are newest first, id breaking ties, at most 61 rows starting at offset.
	 */
	JSONArray search(JSONObject filter) throws Exception {
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		ArrayList<String> values = new ArrayList<>();
		for (String key : new String[] {"kind", "account"}) {
			if (!filter.optString(key).isEmpty()) { where.append(" AND " + key + "=?"); values.add(filter.getString(key)); }
		}
		var endpoints = filter.optJSONArray("endpoints");
		if (endpoints != null) {
			// An empty list matches nothing, so no query runs; the same holds for tagIds.
			if (endpoints.length() == 0) return new JSONArray();
			where.append(" AND (endpoint IN (");
			// Matches an event's own endpoint or any participant row; the endpoints are bound
			// twice because each IN list has its own placeholders.
			for (int i = 0; i < endpoints.length(); i++) { if (i > 0) where.append(","); where.append("?"); values.add(endpoints.getString(i)); }
			where.append(") OR id IN (SELECT event FROM participants WHERE endpoint IN (");
			for (int i = 0; i < endpoints.length(); i++) { if (i > 0) where.append(","); where.append("?"); values.add(endpoints.getString(i)); }
			where.append(")))");
		}
		var tags = filter.optJSONArray("tagIds");
		if (tags != null) {
			if (tags.length() == 0) return new JSONArray();
			where.append(" AND id IN (");
			for (int i = 0; i < tags.length(); i++) { if (i > 0) where.append(","); where.append("?"); values.add(tags.getString(i)); }
			where.append(")");
		}
		// since is inclusive, until exclusive; zero or absent adds no bound.
		if (filter.optLong("since") > 0) { where.append(" AND stamp>=?"); values.add("" + filter.getLong("since")); }
		if (filter.optLong("until") > 0) { where.append(" AND stamp<?"); values.add("" + filter.getLong("until")); }
		String search = filter.optString("q").trim();
		if (!search.isEmpty()) {
			ArrayList<String> terms = new ArrayList<>();
			// Splits on runs of non-letters and non-digits and makes each piece a prefix term:
			// "red car-2" becomes "red* car* 2*", all of which FTS4 requires.
			for (String term : search.split("[^\\p{L}\\p{N}]+")) if (!term.isEmpty()) terms.add(term + "*");
			if (!terms.isEmpty()) {
				where.append(" AND rowid IN (SELECT docid FROM words WHERE words MATCH ?)");
				values.add(TextUtils.join(" ", terms));
			}
		}
		values.add("" + Math.max(0, filter.optInt("offset")));
		JSONArray out = new JSONArray();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM events" + where + " ORDER BY stamp DESC,id LIMIT 61 OFFSET ?", values.toArray(new String[0]))) {
			while (cursor.moveToNext()) {
				var item = new JSONObject();
				// SELECT * keeps table order, so column 1 is stamp, kept numeric, and column 0 is
				// the id used for the participant lookup.
				for (int i = 0; i < cursor.getColumnCount(); i++) item.put(cursor.getColumnName(i), i == 1 ? cursor.getLong(i) : cursor.getString(i));
				var participants = new JSONArray();
				try (Cursor rows = getReadableDatabase().rawQuery("SELECT endpoint FROM participants WHERE event=?", new String[] {cursor.getString(0)})) {
					while (rows.moveToNext()) participants.put(rows.getString(0));
				}
				item.put("participants", participants);
				out.put(item);
			}
		}
		return out;
	}
}
