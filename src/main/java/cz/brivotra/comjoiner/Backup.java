/*
 * Writes and reads encrypted backups of the three database tables and the stored photos. Export
 * dumps each table as JSON-array lines, plus the matching photo files, into a temporary zip in the
 * cache directory. It then encrypts that zip in 64 KiB AES-GCM chunks, under a key derived from
 * the password, and writes the result to the given Uri. Restore decrypts back to a temporary zip,
 * copies photos under fresh random names, and replaces the table contents in one transaction,
 * remapping photo names inside "people" docs. Both methods delete their temporary file and zero
 * the password array whether they succeed or throw.
 */
package cz.brivotra.comjoiner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backup
{
    /**
     * Every chunk is bound to this value as additional authenticated data, so a chunk does not
     * decrypt under a different format marker.
     */
    private static final byte[] MAGIC = "CJBACK01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Export and restore both walk the tables in this order; restore expects 3, 8 and 2 columns
     * respectively.
     */
    private static final String[] TABLES = { "docs", "events", "participants" };
    /**
     * Caps the plaintext zip at 512 MiB: checked on the finished file in export and on the running
     * decrypted total in restore.
     */
    private static final int LIMIT = 512 * 1024 * 1024;
    /**
     * Plaintext bytes per encrypted chunk; each ciphertext chunk is at most CHUNK + 16 tag bytes,
     * which restore uses as its upper bound.
     */
    private static final int CHUNK = 64 * 1024;

    /**
     * Runs PBKDF2-HMAC-SHA256 for 310000 iterations over the salt to get a 256-bit AES key. The
     * finally block wipes the spec's internal password copy even when derivation throws; the
     * caller's array is cleared by the caller.
     */
    private static SecretKeySpec key(char[] password, byte[] salt) throws Exception
    {
        PBEKeySpec spec = new PBEKeySpec(password, salt, 310000, 256);
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Builds a fresh GCM cipher per chunk with a 12-byte IV: the 8-byte nonce followed by the
     * big-endian counter, so counter 2 ends in 00 00 00 02. Distinct counters keep IVs unique
     * within one file under one key.
     */
    private static Cipher cipher(SecretKeySpec key, byte[] nonce, int counter, int mode) throws Exception
    {
        byte[] iv = ByteBuffer.allocate(12).put(nonce).putInt(counter).array();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, key, new GCMParameterSpec(128, iv));
        c.updateAAD(MAGIC);
        return c;
    }

    /**
     * Clears the caller's password array on exit, so the caller cannot reuse it afterwards.
     */
    static void exportFile(Context context, Uri uri, char[] password) throws Exception
    {
        File temp = File.createTempFile("cj-backup-", ".zip", context.getCacheDir());
        try {
            SQLiteDatabase db = Store.get(context).getWritableDatabase();
            // The transaction spans reading all three tables, so no other write can land between
            // them and the dumped tables stay consistent with each other.
            db.beginTransaction();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
                for (String table : TABLES) {
                    zip.putNextEntry(new ZipEntry(table + ".jsonl"));
                    try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
                        while (c.moveToNext()) {
                            JSONArray row = new JSONArray();
                            // Every column is taken in its string form, so the dump does not keep
                            // SQLite column types.
                            for (int i = 0; i < c.getColumnCount(); i++)
                                row.put(c.getString(i));
                            zip.write((row.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    zip.closeEntry();
                }
                File[] photos = new File(context.getFilesDir(), "photo").listFiles();
                if (photos != null)
                    for (File f : photos)
                        if (f.getName().matches("[a-f0-9-]{36}[.]jpg")) {
                            zip.putNextEntry(new ZipEntry("photo/" + f.getName()));
                            try (InputStream in = new FileInputStream(f)) {
                                Main.copy(in, zip, 16 * 1024 * 1024);
                            }
                            zip.closeEntry();
                        }
                // Success is marked only after every entry has been written.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The size is checked after the zip stream is closed, so the length is final.
            if (temp.length() > LIMIT)
                throw new IOException();
            // A fresh salt and nonce for each export give a different key and IV sequence even
            // when the password is reused.
            byte[] salt = new byte[16];
            byte[] nonce = new byte[8];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(nonce);
            SecretKeySpec key = key(password, salt);
            // Header (magic, salt, nonce), then length-prefixed GCM chunks closed by an empty one.
            try (InputStream in = new FileInputStream(temp); DataOutputStream out = new DataOutputStream(context.getContentResolver().openOutputStream(uri, "wt"))) {
                out.write(MAGIC);
                out.write(salt);
                out.write(nonce);
                byte[] plain = new byte[CHUNK];
                int read;
                int counter = 0;
                while ((read = in.read(plain)) != -1) {
                    byte[] encrypted = cipher(key, nonce, counter++, Cipher.ENCRYPT_MODE).doFinal(plain, 0, read);
                    // The length prefix counts ciphertext, that is plaintext plus the 16-byte tag:
                    // a full chunk gives 65536 + 16 = 65552.
                    out.writeInt(encrypted.length);
                    out.write(encrypted);
                }
                // Encrypting nothing yields only the 16-byte tag; restore treats a chunk that
                // decrypts to empty as the end, so a file cut short fails instead of restoring
                // partially.
                out.writeInt(16);
                out.write(cipher(key, nonce, counter, Cipher.ENCRYPT_MODE).doFinal());
            }
        } finally {
            // Runs on success and on failure alike.
            temp.delete();
            Arrays.fill(password, '\0');
        }
    }

    /**
     * The ready flag records whether the database commit finished; until it is set, the finally
     * block deletes the photo files this call created.
     */
    static void restore(Context context, Uri uri, char[] password) throws Exception
    {
        File temp = File.createTempFile("cj-restore-", ".zip", context.getCacheDir());
        ArrayList<File> photos = new ArrayList<>();
        boolean ready = false;
        try {
            try (DataInputStream in = new DataInputStream(context.getContentResolver().openInputStream(uri)); FileOutputStream out = new FileOutputStream(temp)) {
                byte[] magic = new byte[8], salt = new byte[16], nonce = new byte[8];
                in.readFully(magic);
                // Rejects a foreign file before spending time on key derivation.
                if (!Arrays.equals(MAGIC, magic))
                    throw new IOException();
                in.readFully(salt);
                in.readFully(nonce);
                SecretKeySpec key = key(password, salt);
                int counter = 0, total = 0;
                while (true) {
                    int size = in.readInt();
                    // A size below 16 cannot even hold the tag, and above CHUNK + 16 it could not
                    // have come from export.
                    if (size < 16 || size > CHUNK + 16 || total > LIMIT)
                        throw new IOException();
                    byte[] encrypted = new byte[size];
                    in.readFully(encrypted);
                    // A wrong password, an altered chunk, or chunks in the wrong order (the
                    // counter is part of the IV) make doFinal throw.
                    byte[] plain = cipher(key, nonce, counter++, Cipher.DECRYPT_MODE).doFinal(encrypted);
                    if (plain.length == 0)
                        break;
                    out.write(plain);
                    total += plain.length;
                }
                // Bytes after the terminator chunk reject the file.
                if (in.read() != -1)
                    throw new IOException();
            }
            try (ZipFile zip = new ZipFile(temp)) {
                File photoDir = new File(context.getFilesDir(), "photo");
                photoDir.mkdirs();
                HashMap<String, String> map = new HashMap<>();
                long total = 0;
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    total += entry.getSize();
                    // An unknown size (-1) is rejected, and the declared uncompressed sizes may
                    // sum to at most 1 GiB.
                    if (entry.getSize() < 0 || total > 1024L * 1024 * 1024)
                        throw new IOException();
                    if (name.matches("photo/[a-f0-9-]{36}[.]jpg")) {
                        // Each photo gets a new random name so it cannot collide with existing
                        // files; the map links the name after "photo/" (6 characters) to the new
                        // name.
                        String next = UUID.randomUUID() + ".jpg";
                        File out = new File(photoDir, next);
                        photos.add(out);
                        try (InputStream in = zip.getInputStream(entry); FileOutputStream file = new FileOutputStream(out)) {
                            Main.copy(in, file, 16 * 1024 * 1024);
                        }
                        map.put(name.substring(6), next);
                    }
                    else if (!name.equals("docs.jsonl") && !name.equals("events.jsonl") && !name.equals("participants.jsonl"))
                        throw new IOException();
                }
                SQLiteDatabase db = Store.get(context).getWritableDatabase();
                db.beginTransaction();
                try {
                    for (String table : TABLES) {
                        ZipEntry entry = zip.getEntry(table + ".jsonl");
                        // A backup without participants.jsonl leaves that table as it is; docs and
                        // events are required.
                        if (entry == null && table.equals("participants"))
                            continue;
                        if (entry == null)
                            throw new IOException();
                        // The delete sits inside the transaction, so a bad row later rolls it back
                        // along with the inserts.
                        db.delete(table, null, null);
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                if (line.length() > 2_000_000)
                                    throw new IOException();
                                JSONArray row = new JSONArray(line);
                                // The column count identifies the table: docs 3, events 8,
                                // participants 2; a row of any other length rejects the backup.
                                int size = table.equals("docs") ? 3 : table.equals("events") ? 8 : 2;
                                if (row.length() != size)
                                    throw new IOException();
                                Object[] values = new Object[size];
                                for (int i = 0; i < size; i++)
                                    values[i] = row.getString(i);
                                if (size == 3) {
                                    // A doc row must have a kind that Store.kind accepts, and its
                                    // JSON document's id must equal the second column.
                                    if (!Store.kind((String)values[0]))
                                        throw new IOException();
                                    JSONObject doc = new JSONObject((String)values[2]);
                                    if (!doc.getString("id").equals(values[1]))
                                        throw new IOException();
                                    if (values[0].equals("people") && doc.has("photos")) {
                                        // Photo names are replaced by their new names, and names
                                        // without a photo in the backup are dropped:
                                        // ["a.jpg","b.jpg"] with only a.jpg present becomes a
                                        // one-element array holding a.jpg's new name.
                                        JSONArray ids = doc.getJSONArray("photos"), newIds = new JSONArray();
                                        for (int i = 0; i < ids.length(); i++)
                                            if (map.containsKey(ids.getString(i)))
                                                newIds.put(map.get(ids.getString(i)));
                                        doc.put("photos", newIds);
                                        values[2] = doc.toString();
                                    }
                                }
                                String sql = size == 3 ? "INSERT INTO docs VALUES(?,?,?)" : size == 8 ? "INSERT INTO events VALUES(?,?,?,?,?,?,?,?)" : "INSERT INTO participants VALUES(?,?)";
                                db.execSQL(sql, values);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // From this point the new photos are kept; the finally block no longer deletes
                // them.
                ready = true;
                // Removes every file in the photo directory that this restore did not create.
                HashSet<File> keep = new HashSet<>(photos);
                File[] old = photoDir.listFiles();
                if (old != null)
                    for (File f : old)
                        if (!keep.contains(f))
                            f.delete();
            }
            context.getSharedPreferences("history", Context.MODE_PRIVATE).edit().clear().commit();
        } finally {
            if (!ready)
                for (File f : photos)
                    f.delete();
            temp.delete();
            Arrays.fill(password, '\0');
        }
    }
}
