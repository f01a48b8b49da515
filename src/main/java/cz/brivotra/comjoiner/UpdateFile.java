/*
 * Serves the single verified APK from the cache directory, the file Updates.install renames into
 * place, under one fixed content URI that an installer reads through a granted permission; every
 * write operation throws.
 */
package cz.brivotra.comjoiner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateFile extends ContentProvider {
	static final Uri URI = Uri.parse("content://cz.brivotra.comjoiner.release/ComJoiner.apk");

	/**
	 * Same name install gives the file once its hash, version and signers pass.
	 */
	File file() { return new File(getContext().getCacheDir(), "verified-release.apk"); }
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
		if (!URI.equals(uri)) return null;
		// Without a projection it reports display name and size; other requested columns get null,
		// and a missing file reports size 0.
		if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(projection);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : projection) row.add(column.equals(OpenableColumns.SIZE) ? file().length() :
				column.equals(OpenableColumns.DISPLAY_NAME) ? "ComJoiner.apk" : null);
		return cursor;
	}
	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the exact URI in read mode opens; anything else reports the file as missing.
		if (!URI.equals(uri) || !mode.equals("r")) throw new FileNotFoundException();
		return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
	}
	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String where, String[] arguments) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String where, String[] arguments) { throw new UnsupportedOperationException(); }
}
