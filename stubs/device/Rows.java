/*
 * STAND-IN for the phone's contacts, call log and SMS providers, which Robolectric's device lacks.
 * One provider per authority answers queries on its paths from rows that Device reads out of the
 * device JSON: it keeps the columns asked for (all when none), the rows the selection lets through,
 * in the sort order asked for. The selection is the small SQL the app writes: terms `column op
 * value` joined by AND, where op is = != < <= > >= and value a number, a 'string' or a ?. Like the
 * real providers it refuses a caller without the read permission, and an unknown path.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rows extends ContentProvider {
	static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>)\\s*(\\?|'[^']*'|-?\\d+)\\s*");
	final String permission; final Map<String, List<Map<String, Object>>> tables;

	/** tables: by the URI's path ("" for the authority itself), the rows, each a column to value map. */
	Rows(String permission, Map<String, List<Map<String, Object>>> tables) { this.permission = permission; this.tables = tables; }

	@Override public boolean onCreate() { return true; }

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Permission Denial: " + uri + " requires " + permission);
		List<Map<String, Object>> table = tables.get(uri.getPath() == null ? "" : uri.getPath().replaceAll("^/|/$", ""));
		if (table == null) throw new IllegalArgumentException("Unknown URI " + uri);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : table) if (matches(row, selection, args)) rows.add(row);
		if (sort != null && !sort.isBlank()) rows.sort(order(sort));
		if (projection == null) {
			Set<String> all = new LinkedHashSet<>();
			for (Map<String, Object> row : table) all.addAll(row.keySet());
			projection = all.toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < values.length; i++) values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	static boolean matches(Map<String, Object> row, String selection, String[] args) {
		if (selection == null || selection.isBlank()) return true;
		int arg = 0;
		for (String term : selection.split("(?i)\\s+AND\\s+")) {
			Matcher m = TERM.matcher(term);
			if (!m.matches()) throw new IllegalArgumentException("Selection not understood: " + selection);
			String value = m.group(3).equals("?") ? args[arg++] : m.group(3).replaceAll("^'|'$", "");
			int c = compare(row.get(m.group(1)), value);
			boolean ok = switch (m.group(2)) { case "=" -> c == 0; case "!=", "<>" -> c != 0; case "<" -> c < 0; case "<=" -> c <= 0; case ">" -> c > 0; default -> c >= 0; };
			if (!ok) return false;
		}
		return true;
	}

	/** Numbers compare as numbers, as SQLite compares an integer column with a numeric argument; null is below all. */
	static int compare(Object a, Object b) {
		if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
		try { return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString())); }
		catch (NumberFormatException text) { return a.toString().compareTo(b.toString()); }
	}

	static Comparator<Map<String, Object>> order(String sort) {
		Comparator<Map<String, Object>> order = (a, b) -> 0;
		for (String part : sort.split(",")) {
			String[] words = part.trim().split("\\s+");
			Comparator<Map<String, Object>> by = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
			order = order.thenComparing(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
		}
		return order;
	}

	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
