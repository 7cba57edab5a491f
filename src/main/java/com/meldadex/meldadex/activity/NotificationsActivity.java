/*
 * Lists stored notifications and clears them when the screen stops. The cursor comes from the
 * content provider at the "notification" path under the app's content URI. Each row's "text"
 * column is bound to the item view of one list row. The onStop delete uses the same URI, so the
 * screen and the delete act on the same data.
 */
package com.meldadex.meldadex.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.provider.DatabaseContentProvider;

public class NotificationsActivity extends ListActivity {
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.notification_list);
			// managedQuery ties this cursor to the activity's lifecycle, so the activity closes it
			// and no explicit close is written here.
			Cursor cursor = managedQuery(Uri
					.withAppendedPath(
							MeldaDexPreferences.CONTENT_URI,"notification"),
							DatabaseContentProvider.NOTIFICATION_COLUMN_PROJECTION, null, null, null);
			cursor.moveToFirst();

			// Each entry of the from array is paired by index with the to array, so "text" goes
			// into R.id.item in every row.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					R.layout.num_guest_list_item, cursor,
					new String[]{"text"},
					new int[] { R.id.item }){
				
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					System.out.println(getCursor().getString(1));
					return super.getView(position, convertView, parent);
				}
				
			};
			getListView().setAdapter(adapter);
			
			
		}
		
		@Override
		protected void onStop() {
			super.onStop();
			// No selection or arguments are given, so the delete covers everything the provider
			// serves at the notification path, not only the rows that were shown.
			getContentResolver().delete(Uri
					.withAppendedPath(
							MeldaDexPreferences.CONTENT_URI,"notification"), null, null);
		}
}
