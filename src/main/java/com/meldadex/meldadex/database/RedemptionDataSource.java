/*
 * Stores redeemed tickets in a local SQLite table keyed by event id, each saved as the Gson JSON
 * of a Redemption plus its event date in epoch milliseconds. open must be called before any read
 * or write, since it supplies the database used by saveTicket, getRedemption, deleteTicket and
 * getAllRedemptions; close releases it through the helper. Rows are read back through
 * cursorToRedemption, which reverses the JSON encoding done in saveTicket.
 */
package com.meldadex.meldadex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldadex.meldadex.models.Redemption;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RedemptionDataSource  {

    // Database fields
    private SQLiteDatabase redemptionDatabase;
    private SQLiteHelper dbHelper;
    private String[] allColumns = {SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_EVENT_DATE, SQLiteHelper.COLUMN_REDEMPTION};

    private Gson gson;

    public RedemptionDataSource(Context context) {
        dbHelper = new SQLiteHelper(context);
        gson = new Gson();
    }

    public void open() throws SQLException {
        redemptionDatabase = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void saveTicket(Integer eventId , Redemption redemption) {

        // dateDescription should match this pattern with English names: weekday, month name,
        // two-digit day, a comma, then a four-digit year. A ticket whose date doesn't is stored
        // without one.
        DateFormat format = new SimpleDateFormat(Redemption.DATE_DESCRIPTION_FORMAT, Locale.US);

        Date date = null;
        try
        {
            // Any exception is swallowed here, including the NullPointerException a null
            // description causes, which leaves date null.
            date = format.parse(redemption.dateDescription);

        } catch (Exception e)
        {


        }

        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.COLUMN_ID, eventId);
        values.put(SQLiteHelper.COLUMN_EVENT_DATE, date == null ? null : date.getTime());
        // The JSON is stored as bytes in the platform default charset, and cursorToRedemption
        // decodes it with that same charset.
        values.put(SQLiteHelper.COLUMN_REDEMPTION, gson.toJson(redemption).getBytes());
        // event_id is the primary key, so saving a second ticket for the same event makes insert
        // fail and return -1, leaving the first row in place.
        long insertId = redemptionDatabase.insert(SQLiteHelper.TABLE_REDEMPTION, null, values);
        Log.i("GUEST_LIST_NATION_LOG", "Inserted ticket intent with id:" + insertId);
    }

    public Redemption getRedemption(Integer eventId) {
        Redemption redemption = null;

        String[] columns= new String[] {SQLiteHelper.COLUMN_ID, SQLiteHelper.COLUMN_EVENT_DATE, SQLiteHelper.COLUMN_REDEMPTION};
        String[] arguments = new String[] {eventId.toString()};

        Cursor cursor = redemptionDatabase.query(SQLiteHelper.TABLE_REDEMPTION, columns, SQLiteHelper.COLUMN_ID + " = ?", arguments, null, null, null);

        // Returns null when no row has this event id.
        if (cursor.moveToFirst()) {
            redemption = cursorToRedemption(cursor);
        }
        cursor.close();
        return redemption;

    }

    public void deleteTicket(Integer eventId) {
        // Deleting an id that has no row changes nothing.
        redemptionDatabase.delete(SQLiteHelper.TABLE_REDEMPTION, SQLiteHelper.COLUMN_ID
                + " = " + eventId, null);
        System.out.println("Deleted ticket with eventId: " + eventId);
    }

    public List<Redemption> getAllRedemptions() {
        List<Redemption> redemptions = new ArrayList<Redemption>();

        // No ordering is requested, so rows come back in whatever order SQLite returns them.
        Cursor cursor = redemptionDatabase.query(SQLiteHelper.TABLE_REDEMPTION,
                allColumns, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Redemption redemption = cursorToRedemption(cursor);
            redemptions.add(redemption);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return redemptions;
    }

    private Redemption cursorToRedemption(Cursor cursor) {
        byte[] blob = cursor.getBlob(cursor.getColumnIndex(SQLiteHelper.COLUMN_REDEMPTION));
        String redemptionJson = new String(blob);
        // Only the redemption column is decoded; the id and date columns are not copied into the
        // Redemption.
        Redemption redemption = gson.fromJson(redemptionJson, new TypeToken<Redemption>(){}.getType());
        return redemption;
    }
}
