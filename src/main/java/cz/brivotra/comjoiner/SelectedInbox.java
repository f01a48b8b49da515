/*
 * Keeps the current messenger selection, meaning an account plus either one thread or all threads,
 * in the "messenger-view" preferences and turns navigator JSON into pages passed to
 * MessengerPage.publish. select() records a choice with a fresh epoch and immediately runs
 * apply(), which filters the navigator rows for that choice. When no usable data is found, a
 * failure counter and retry time grow so that callers can check waiting() before retrying.
 */
package cz.brivotra.comjoiner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SelectedInbox {
    /**
     * Stored in nativeChat to mean that every thread of the account is selected.
     */
    private static final String ALL = "*";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("messenger-view", Context.MODE_PRIVATE);
    }

    static boolean all(Context context) {
        return ALL.equals(prefs(context).getString("nativeChat", ""));
    }

    /**
     * True for any selection, including the all-threads marker.
     */
    static boolean active(Context context) {
        return prefs(context).contains("nativeChat");
    }

    static boolean waiting(Context context) {
        return prefs(context).getLong("nativeRetryAt", 0) > System.currentTimeMillis();
    }

    static void select(Context context, JSONObject account, JSONObject chat) throws JSONException {
        // A new selection clears any backoff and the unread route. A null chat selects all threads
        // and uses the account name as the title.
        prefs(context).edit().remove("nativeRetryAt").remove("nativeFailures").remove("unreadRoute")
                .putString("nativeAccount", account.getString("account"))
                .putString("nativeEpoch", UUID.randomUUID().toString())
                .putString("nativeChat", chat == null ? ALL : chat.getString("thread"))
                .putString("nativeTitle", chat == null ? account.optString("name") : name(chat)).commit();
        apply(context, account);
    }

    static String name(JSONObject chat) {
        String title = chat.optString("title").trim();
        // A blank title falls back to the thread, so thread "12" becomes "Chat 12".
        return title.isEmpty() ? "Chat " + chat.optString("thread") : title;
    }

    static void apply(Context context, JSONObject navigator) {
        SharedPreferences prefs = prefs(context);
        // Without a selection nothing is published and no backoff is recorded.
        if (!active(context)) return;
        // Navigator data for a different account is treated as unusable and leads to the backoff
        // below.
        if (navigator != null && prefs.getString("nativeAccount", "").equals(navigator.optString("account"))) {
            JSONArray rows = navigator.optJSONArray("rows");
            // In all-threads mode the page holds only unread or active rows, and the full row
            // count goes along with it; -1 is passed when recentUnread is absent. A row missing a
            // required field publishes null instead, and that also clears the backoff.
            if (all(context) && rows != null) try { JSONArray page = accountRows(rows);
                clearFailures(context);
                MessengerPage.publish(context, page, navigator.optInt("recentUnread", -1), rows.length());
                return;
            } catch (JSONException ignored) {
                published(context, null); return;
            }
            // For a single thread, the first matching row decides the result: read publishes an
            // empty page, unread or activity publishes that row, and any other status publishes
            // null.
            for (int index = 0; rows != null && index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null && prefs.getString("nativeChat", "").equals(row.optString("thread"))) {
                    String status = row.optString("status");
                    if ("read".equals(status)) published(context, new JSONArray());
                    else if ("unread".equals(status) || "activity".equals(status)) published(context, new JSONArray().put(row));
                    else published(context, null);
                    return;
                }
            }
        }
        // No usable data for the selection: back off exponentially before retrying.
        int failures = Math.min(5, prefs.getInt("nativeFailures", 0) + 1);
        // The counter is capped at 5, so the delay is 30 s shifted left by it: 60 s after the
        // first failure, doubling up to 960 s.
        prefs.edit().putInt("nativeFailures", failures)
                .putLong("nativeRetryAt", System.currentTimeMillis() + (30_000L << failures)).apply();
        MessengerPage.publish(context, null);
    }

    /**
     * Copies only unread and activity rows, with a normalized title; getString and getLong throw
     * on a missing status, thread or time, which discards the whole page.
     */
    static JSONArray accountRows(JSONArray rows) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String status = row.getString("status");
            if ("unread".equals(status) || "activity".equals(status)) page.put(new JSONObject()
                    .put("thread", row.getString("thread")).put("title", name(row))
                    .put("time", row.getLong("time")).put("encrypted", row.optBoolean("encrypted"))
                    .put("status", status));
        }
        return page;
    }

    /**
     * Any successful publish, including an empty or null one, resets the backoff.
     */
    private static void published(Context context, JSONArray rows) {
        clearFailures(context); MessengerPage.publish(context, rows);
    }

    private static void clearFailures(Context context) {
        prefs(context).edit().remove("nativeFailures").remove("nativeRetryAt").apply();
    }
}
