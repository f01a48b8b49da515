/*
 * Reads the device's contacts, call log and SMS store through content providers and turns them
 * into JSON contact records or stored events. contacts() makes three passes: raw contact ids
 * become stable identifiers, photo blobs become cached JPEG files, then every data row is folded
 * into one JSON object per raw contact. history() imports only call or SMS rows newer than a
 * per-table id kept in the "history" preferences, and writes each one through Store.event inside a
 * single database transaction. Both paths use phone() so that numbers share one "phone:" key form.
 */
package cz.brivotra.comjoiner;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneSources {
    /**
     * Formats the number to E.164 using the country as the default region; when formatting gives
     * null, it only strips spaces, parentheses and hyphens, so an unparseable "(12) 34-5" becomes
     * "phone:12345".
     */
    static String phone(String number, String country) {
        String normalized = PhoneNumberUtils.formatNumberToE164(number, country);
        if (normalized == null) normalized = number.replaceAll("[ ()-]", "");
        return "phone:" + normalized;
    }
    /**
     * Maps SQL NULL to an empty string so callers can use isEmpty and equals without null checks.
     */
    static String val(Cursor cursor, int index) {
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    /**
     * The LinkedHashMap keyed by raw contact id keeps the order in which ids first appear in the
     * data query; the id and photo maps are filled first because each new person reads both.
     */
    static JSONArray contacts(Context context) throws Exception {
        Map<Long, JSONObject> people = new LinkedHashMap<>();
        Map<Long, String> rawIds = new HashMap<>();
        Map<Long, String> photos = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("id", "");
        // The device id is generated once and saved with a synchronous commit, so later calls
        // reuse it as the prefix of local contact identifiers.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("id", deviceId).commit();
        }
        try (Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.SOURCE_ID},
                ContactsContract.RawContacts.DELETED + "=0", null, null)) {
            // Deleted raw contacts are excluded by the selection. A row with a source id gets
            // "android-source:" plus a JSON array of account type, account name and source id,
            // such as android-source:["t","n","7"]; a row without one gets
            // android:<deviceId>:<rawId>.
            while (cursor != null && cursor.moveToNext()) rawIds.put(cursor.getLong(0),
                    val(cursor, 3).isEmpty() ? "android:" + deviceId + ":" + cursor.getLong(0)
                    : "android-source:" + new JSONArray().put(val(cursor, 1)).put(val(cursor, 2)).put(val(cursor, 3)));
        }
        try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                byte[] data = cursor.getBlob(1);
                // Empty blobs and blobs over 1 MiB are skipped without a cache entry.
                if (data == null || data.length == 0 || data.length > 1_048_576) continue;
                // Photos are cached on disk under a name derived from their content.
                String photoId = UUID.nameUUIDFromBytes(data) + ".jpg";
                File photoDir = new File(context.getFilesDir(), "photo");
                photoDir.mkdirs();
                File photo = new File(photoDir, photoId);
                // Identical blobs give the same name-based UUID, so an already cached photo is
                // reused without decoding again.
                if (!photo.exists()) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // The bounds-only decode reads the dimensions without allocating pixels;
                    // undecodable data reports a non-positive size and is skipped, as is any image
                    // whose longer side exceeds 4096.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || Math.max(bounds.outWidth, bounds.outHeight) > 4096) continue;
                    bounds.inJustDecodeBounds = false;
                    // Shrinks the longer side toward 640 pixels: 2000x1500 gives 2000/640 = 3,
                    // which BitmapFactory rounds down to a power of two, 2.
                    bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 640);
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    if (image == null) continue;
                    // Writing to a temp file in the same directory and then renaming means the
                    // final name appears only once the JPEG is fully written.
                    File temp = File.createTempFile("photo-", ".tmp", photoDir);
                    try (OutputStream output = new FileOutputStream(temp)) {
                        if (!image.compress(Bitmap.CompressFormat.JPEG, 84, output)) { temp.delete(); continue; }
                    } catch (Exception error) {
                        temp.delete();
                        throw error;
                    } finally {
                        // Recycling in finally frees the bitmap's pixels even when compression
                        // fails or throws.
                        image.recycle();
                    }
                    if (!temp.renameTo(photo)) {
                        temp.delete();
                        continue;
                    }
                }
                // Keyed by raw contact id; if one raw contact has several photo rows, the last
                // stored one wins.
                photos.put(cursor.getLong(0), photoId);
            }
        }
        try (Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA4}, null, null, null)) {
            // Unlike the two earlier passes, a missing cursor here aborts the whole export.
            if (cursor == null) throw new IllegalStateException();
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0); String name = val(cursor, 1);
                String mime = val(cursor, 2); String data = val(cursor, 3);
                JSONObject person = people.get(id);
                if (person == null) {
                    // A person is created on the first row seen for a raw id; ids missing from the
                    // raw contact pass fall back to the device-local form, and the display name
                    // serves until a structured name row arrives.
                    person = new JSONObject().put("source", "Android").put("id",
                            rawIds.getOrDefault(id, "android:" + deviceId + ":" + id)).put("name", name)
                            .put("aliases", new JSONArray()).put("channels", new JSONArray());
                    if (photos.containsKey(id)) person.put("photos", new JSONArray().put(photos.get(id)));
                    people.put(id, person);
                }
                // Rows with empty DATA1 still create the person but add no field.
                if (data.isEmpty()) continue;
                // Phone, email and website rows are appended as channels, and nicknames are
                // appended as aliases; name, address, birthday, company and note are single
                // fields, so a later row replaces an earlier one. A birthday is taken only from
                // event rows whose DATA2 equals TYPE_BIRTHDAY.
                if (mime.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) person.put("name", data);
                else if (mime.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) person.getJSONArray("aliases").put(data);
                else if (mime.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) || mime.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE) || mime.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE))
                    person.getJSONArray("channels").put(new JSONObject().put("type", mime.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) ? "phone" : mime.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE) ? "mail" : "web").put("value", data).put("label", ""));
                else if (mime.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) person.put("address", data);
                else if (mime.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE) && cursor.getInt(4) == CommonDataKinds.Event.TYPE_BIRTHDAY) person.put("birthday", data);
                else if (mime.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) person.put("company", data);
                else if (mime.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) person.put("note", data);
            }
        }
        return new JSONArray(people.values());
    }

    /**
     * Static synchronized serializes every import, so two calls cannot both read the same stored
     * id and import rows twice. A table of "phone" selects the call log and any other value
     * selects SMS; the return value is the number of rows imported.
     */
    static synchronized int history(Context context, String table, String source, String defaultCountry) {
        boolean calls = table.equals("phone");
        Uri uri = calls ? CallLog.Calls.CONTENT_URI : Telephony.Sms.CONTENT_URI;
        String number = calls ? CallLog.Calls.NUMBER : Telephony.Sms.ADDRESS;
        String detail = calls ? CallLog.Calls.DURATION : Telephony.Sms.BODY;
        // Resume after the highest row id imported so far.
        Store store = Store.get(context); int imported = 0; long last = context.getSharedPreferences("history", Context.MODE_PRIVATE).getLong(table, 0);
        // Ascending id order with id > last lets last simply track the newest imported row.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID, calls ? CallLog.Calls.DATE : Telephony.Sms.DATE, number, calls ? CallLog.Calls.TYPE : Telephony.Sms.TYPE, detail},
                BaseColumns._ID + ">?", new String[]{String.valueOf(last)}, BaseColumns._ID + " ASC")) {
            if (cursor == null) throw new IllegalStateException();
            // All events are written in one transaction, so either the whole batch is stored or
            // none of it is.
            store.getWritableDatabase().beginTransaction();
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0); String peer = val(cursor, 2); int type = cursor.getInt(3);
                    // Titles are chosen by row type; any type outside the listed ones gets the
                    // generic title.
                    String title = calls ? (type == CallLog.Calls.INCOMING_TYPE ? "Příchozí hovor" : type == CallLog.Calls.OUTGOING_TYPE ? "Odchozí hovor" : type == CallLog.Calls.MISSED_TYPE ? "Zmeškaný hovor" : "Hovor")
                            : (type == Telephony.Sms.MESSAGE_TYPE_INBOX ? "Příchozí SMS" : type == Telephony.Sms.MESSAGE_TYPE_SENT ? "Odeslaná SMS" : "SMS");
                    // The event key combines table, row id and date. Calls store the duration as
                    // text such as "42 s", while SMS rows store the message body.
                    store.event(table + ":" + id + ":" + cursor.getLong(1), cursor.getLong(1), table, source, phone(peer, defaultCountry), title + " · " + peer,
                            calls ? cursor.getLong(4) + " s" : val(cursor, 4), calls ? "Údaje o hovoru" : "Celá zpráva");
                    last = Math.max(last, id); imported++;
                }
                store.getWritableDatabase().setTransactionSuccessful();
            } finally { store.getWritableDatabase().endTransaction(); }
        }
        // The stored id advances only after the loop and commit finish, so an exception leaves it
        // unchanged and the same rows are read again next time.
        context.getSharedPreferences("history", Context.MODE_PRIVATE).edit().putLong(table, last).apply();
        return imported;
    }
}
