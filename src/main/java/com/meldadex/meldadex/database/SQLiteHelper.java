/*
 * Creates and versions the redemption.db database with one table, whose event_id primary key,
 * integer event_date and non-null redemption column hold what RedemptionDataSource writes.
 * onCreate runs only when the database does not exist yet.
 */
package com.meldadex.meldadex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_REDEMPTION = "tbl_redemption";
    public static final String COLUMN_ID = "event_id";
    public static final String COLUMN_EVENT_DATE = "event_date";
    public static final String COLUMN_REDEMPTION = "redemption";
    private static final String DATABASE_NAME = "redemption.db";
    private static final String DATABASE_CREATE =  "CREATE TABLE " + TABLE_REDEMPTION +
                                                   "( " +
                                                   COLUMN_ID + " INTEGER PRIMARY KEY, " +
                                                   COLUMN_EVENT_DATE + " INTEGER, " +
                                                   COLUMN_REDEMPTION + " TEXT NOT NULL" +
                                                   " );";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * every stored redemption with it.
     */
    private static final int DATABASE_VERSION = 1;

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // No data is migrated; the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REDEMPTION);
        onCreate(db);
    }

}
