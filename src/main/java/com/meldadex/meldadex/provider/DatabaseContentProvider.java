/*
 * Keeps both tables in one SQLite database. Every operation uses the URI's last path segment as
 * the table name, so URIs must end in "notification" or "locations". Queries register their URI
 * for change notifications, and inserts and deletes notify that URI, which is how cursors over
 * these tables learn of changes.
 */
package com.meldadex.meldadex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own tables: the notification texts kept from SMS, and the server's locations. The
 * path after the authority names the table, e.g. content://.../notification.
 */
public class DatabaseContentProvider extends ContentProvider {

	/**
	 * Column lists matching the tables created in the helper's onCreate.
	 */
	public static final String[] NOTIFICATION_COLUMN_PROJECTION = { "_id", "text" };
	public static final String[] LOCATION_COLUMN_PROJECTION = { "_id", "location", "region" };

	private static final String DATABASE_NAME = "meldadex.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The helper creates the tables on the first getReadableDatabase or getWritableDatabase
		// call, not here.
		dbHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// With AUTOINCREMENT, ids of deleted notifications are never handed out again.
				db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
				// _id is the server's location id
				db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY, location TEXT, region TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = dbHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// A later notifyChange on this URI marks the returned cursor as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * A row with an _id already stored replaces it, so a location list can be loaded again.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE deletes the old row with the same _id and inserts the new one. If the
		// insert fails, id is -1 and the returned URI ends in /-1.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// Registered cursors are notified after every insert, including replacements.
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
		// Observers are notified even when no rows matched the selection.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
