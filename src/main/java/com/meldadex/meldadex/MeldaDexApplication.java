/*
 * Sets up the process-wide application object: onCreate opens the redemption database, builds the
 * in-memory image and RSVP tables, and starts analytics, the image loader, the Facebook SDK and
 * the location service. Other code reaches this state through the static sharedInstance and
 * getAppContext, both null until onCreate has run. Saved redemptions are read back from the
 * database and turned into an Intent for the redemption screen. RSVPs are grouped by date in
 * insertion order once resetRsvps has created their collections, and analytics calls log failures
 * instead of throwing.
 */
package com.meldadex.meldadex;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.meldadex.meldadex.activity.BaseFragmentActivity;
import com.meldadex.meldadex.activity.RedeemRsvpFragmentActivity;
import com.meldadex.meldadex.database.RedemptionDataSource;
import com.meldadex.meldadex.models.Redemption;
import com.meldadex.meldadex.service.KeyValuePair;
import com.meldadex.meldadex.service.LocationsListRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MeldaDexApplication extends Application {

	public static final int EXIT_APP_RESULT_CODE = 0;
	public static final int STAY_ALIVE_APP_RESULT_CODE = 1;
	public static final int FACEBOOK_LOGIN_CODE = 2;

	// singleton
	public static MeldaDexApplication sharedInstance;

	// the top most created activity
	public static BaseFragmentActivity topActivity;

	// rsvps grouped by key, in insertion order
	private List<KeyValuePair<List<ContentValues>>> rsvps = null;

	/**
	 * Maps each date key to its slot in rsvps, so addRsvp finds an existing group without a linear
	 * scan.
	 */
	private Hashtable<String, Integer> rsvpIndexMap = null;

	private Hashtable<Integer, Bitmap> imageTable;
	private Hashtable<Integer, String> imageUrls;
	private Hashtable<String, Bitmap> imageMap;
	private Hashtable<Integer, ContentValues> rsvpTable;

	private static final String PROPERTY_ID = "UA-00000000-0";

	private Tracker tracker = null;
	RedemptionDataSource redemptionDatasource = null;

	public static boolean registerDevice = false;

	//flag for refresh event list
	public static boolean refreshEventList = false;

	private static Context context;

	@Override
	public void onCreate() {
		// Set before anything else so that code run during start-up can already reach
		// sharedInstance.
		sharedInstance = this;

		super.onCreate();

		redemptionDatasource = new RedemptionDataSource(this);
		redemptionDatasource.open();

		imageTable = new Hashtable<Integer, Bitmap>();
		imageUrls = new Hashtable<Integer, String>();
		imageMap = new Hashtable<String, Bitmap>();
		rsvpTable = new Hashtable<Integer, ContentValues>();

		// Get the GA logger to write verbose logs to LogCat
		GoogleAnalytics.getInstance(this).getLogger()
				.setLogLevel(Logger.LogLevel.VERBOSE);

		tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);

		MeldaDexPreferences.initializeVersion(this);

		// Initialize the ImageLoader with configuration. Do it once.
		initImageLoader(this);

		registerDevice = true;

		FacebookSdk.sdkInitialize(getApplicationContext());
		FacebookSdk.setApplicationId(getResources().getString(R.string.facebook_app_id));

		AppEventsLogger.activateApp(this);
		context = getApplicationContext();

		// From API 26 on, a service started while the app is not in the foreground has to go
		// through startForegroundService; older versions use startService.
		if(Build.VERSION.SDK_INT < 26){
			startService(new Intent(this, LocationsListRequest.class));
		}
		else{
			startForegroundService(new Intent(this, LocationsListRequest.class));
		}

	}
	public static Context getAppContext()
	{
		return MeldaDexApplication.context;
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = ImageLoaderConfiguration  .createDefault(context);
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Stores the redemption under the numeric form of event_id, and getCachedRedemption later
	 * reads it back under the same id.
	 */
	public void cacheRedemption(String event_id, Redemption redemption) {
		redemptionDatasource
				.saveTicket(Integer.parseInt(event_id), redemption);
	}

	/**
	 * Returns null when no redemption is stored for the id or it is not a valid ticket; a
	 * non-numeric id throws NumberFormatException from parseInt.
	 */
	public Intent getCachedRedemption(String event_id) {
		Intent intent = null;
		Redemption redemption = redemptionDatasource
				.getRedemption(Integer.parseInt(event_id));
		if (redemption != null && redemption.isValidTicket()) {
			intent = new Intent(
					MeldaDexApplication.getAppContext(),
					RedeemRsvpFragmentActivity.class);
			intent.putExtra("user-name", redemption.getUserName());
			intent.putExtra("pluses", redemption.getPluses());
			intent.putExtra("event-id", redemption.getEventId());
			intent.putExtra("event-name", redemption.getEventName());
			intent.putExtra("description", redemption.getDescription());
			intent.putExtra("offer", redemption.getOffer());
			intent.putExtra("date-description",
					redemption.getDateDescription());
			intent.putExtra("venue-name", redemption.getVenueName());
			intent.putExtra("address", redemption.getAddress());
			intent.putExtra("name", redemption.getName());
			intent.putExtra("region", redemption.getRegion());
			intent.putExtra("file-path", redemption.getImageURL());
			intent.putExtra("general-text-1", redemption.getGeneralText1());
			intent.putExtra("general-text-2", redemption.getGeneralText2());
		}
		return intent;
	}

	public Hashtable<Integer, Bitmap> getImageTable() {
		return imageTable;
	}

	/**
	 * Synchronized and first-write-wins, so a second bitmap for the same event is ignored.
	 */
	public synchronized void addImageToTable(int event_id, Bitmap img) {
		if (!imageTable.containsKey(event_id)) {
			imageTable.put(event_id, img);
		}
	}

	/**
	 * Records the URL only while no bitmap is stored for that event; until then, a later call
	 * replaces the earlier URL.
	 */
	public void addImageUrl(int event_id, String imageUrl) {
		if (!hasImage(event_id)) {
			imageUrls.put(event_id, imageUrl);
		}
	}

	public boolean hasImage(int event_id) {
		return imageTable.containsKey(event_id);
	}

	public Hashtable<Integer, String> getImageUrls() {
		return imageUrls;
	}

	/**
	 * Keys are lowercased both here and in cacheImage, so "Img.PNG" and "img.png" read and write
	 * the same entry.
	 */
	public Bitmap getCachedImage(String url) {
		if (imageMap.containsKey(url.toLowerCase())) {
			return imageMap.get(url.toLowerCase());
		} else {
			return null;
		}
	}

	public synchronized void cacheImage(String url, Bitmap bm) {
		imageMap.put(url.toLowerCase(), bm);
	}

	/**
	 * Must run before addRsvp, since rsvps and rsvpIndexMap stay null until then; each call
	 * replaces the groups with empty ones.
	 */
	public void resetRsvps() {
		rsvps = new ArrayList<KeyValuePair<List<ContentValues>>>();

		rsvpIndexMap = new Hashtable<String, Integer>();

		rsvps.clear();

		rsvpIndexMap.clear();
	}

	/**
	 * Example: adding dates A, B, A puts A at index 0 with two entries and B at index 1 with one,
	 * so getRsvps keeps the order of first appearance.
	 */
	public void addRsvp(String eventDate, ContentValues cv) {
		List<ContentValues> rsvp = null;
		if (rsvpIndexMap.containsKey(eventDate)) {
			rsvp = rsvps.get(rsvpIndexMap.get(eventDate)).getValue();
		} else {
			rsvp = new ArrayList<ContentValues>();
			rsvpIndexMap.put(eventDate, rsvps.size());
			rsvps.add(new KeyValuePair<List<ContentValues>>(eventDate, rsvp));
		}

		rsvp.add(cv);
	}

	public List<KeyValuePair<List<ContentValues>>> getRsvps() {
		return rsvps;
	}

	/**
	 * Keeps the first ContentValues seen for each eventId and ignores later ones; cv needs an
	 * eventId entry or the unboxing to int fails.
	 */
	public void addToRsvpTable(ContentValues cv) {
		int event_id = cv.getAsInteger("eventId");
		if (!rsvpTable.containsKey(event_id)) {
			rsvpTable.put(event_id, cv);
		}
	}

	public Hashtable<Integer, ContentValues> getRsvpTable() {
		return rsvpTable;
	}

	/* trackers used in google analytics */
	synchronized Tracker getTracker() {
		return tracker;
	}
	/**
	 * Any exception from the tracker is logged under the GUEST_LIST_NATION tag and swallowed, so
	 * an analytics failure does not reach the caller.
	 */
	public void trackView(String viewURL) {
		try {
			tracker.setScreenName(viewURL);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			Log.e(MeldaDexPreferences.GUEST_LIST_NATION, e.toString());
		}
	}

	public void trackEvent(String category, String action) {
		try {
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(null).build());
		} catch (Exception e) {
			Log.e(MeldaDexPreferences.GUEST_LIST_NATION, e.toString());
		}
	}
}
