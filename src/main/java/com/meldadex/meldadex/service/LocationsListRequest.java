/*
 * Fetches the location list with a GET that sets no authorization and walks the XML with a pull
 * parser. One ContentValues is built per location element and inserted on its closing tag. The
 * provider replaces rows with the same _id, so a new run refreshes existing cities in place.
 * runRequest returns true only when a 200 response was read to the end; any other status or thrown
 * error returns false.
 */
package com.meldadex.meldadex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.xml.ConstantXmlTags.LocationXmlTags;

import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the server's locations into the provider's locations table, where the city spinners read
 * them. Started at app start; a foreground service from API 26 on.
 */
public class LocationsListRequest extends NetworkRequestService {

	/**
	 * startForeground requires a non-zero notification id.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "locations";

	@Override
	public void onCreate() {
		super.onCreate();
		// MeldaDexApplication starts this with startForegroundService from API 26 on
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists does nothing, so repeating this on each start
			// is harmless.
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cities",
					NotificationManager.IMPORTANCE_LOW));
			// A service started with startForegroundService has to call startForeground soon
			// after, or the system stops the app.
			startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setContentTitle("Updating cities")
					.build());
		}
	}

	@Override
	public boolean runRequest() {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(MeldaDexPreferences.URL_GET_LOCATION));
			if (response.getStatusLine().getStatusCode() != HTTP_OK_200) {
				return false;
			}
			Uri locationsUri = Uri.withAppendedPath(MeldaDexPreferences.CONTENT_URI, "locations");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(response.getEntity().getContent()));
			// values is null outside a location element, so closing tags elsewhere are ignored.
			ContentValues values = null;
			// Holds the most recent text event. Each child value is read when that child's closing
			// tag arrives.
			String text = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals(LocationXmlTags.KEY_LOCATION)) {
					values = new ContentValues();
				} else if (event == XmlPullParser.TEXT) {
					text = parser.getText();
				} else if (event == XmlPullParser.END_TAG && values != null) {
					if (parser.getName().equals(LocationXmlTags.KEY_ID)) {
						// trim lets padded text such as " 12 " parse as 12. Text that is not a
						// number throws and makes the run return false, but locations already
						// inserted stay.
						values.put("_id", Integer.parseInt(text.trim()));
					} else if (parser.getName().equals(LocationXmlTags.KEY_NAME)) {
						values.put("location", text);
					} else if (parser.getName().equals(LocationXmlTags.KEY_REGION)) {
						values.put("region", text);
					} else if (parser.getName().equals(LocationXmlTags.KEY_LOCATION)) {
						// Each location is written as soon as its own element closes, before the
						// next one is read.
						getContentResolver().insert(locationsUri, values);
						values = null;
					}
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(MeldaDexPreferences.GUEST_LIST_NATION, e.toString());
			return false;
		} finally {
			// The connection manager is shut down on every path, whether the run returns true or
			// false.
			client.getConnectionManager().shutdown();
		}
	}
}
