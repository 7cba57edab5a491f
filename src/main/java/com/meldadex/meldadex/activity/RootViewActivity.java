/*
 * The event loader delivers a list of days, each a KeyValuePair of a day label and that day's
 * event rows. onLoadFinished turns these into adapter sections and, at the same time, rebuilds
 * mGeofences. A tap passes through onEventClicked and starts either a RedeemRequest or an
 * RsvpRegisterRequest, and both report to mHandler. On SUCCESS the handler opens the ticket for
 * mRedeemEventId; on SUCCESS_UPDATE it reloads the list. Geofences are registered only once the
 * fine-location permission has been granted, either right away or later from the permission
 * callback.
 */
package com.meldadex.meldadex.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.adapters.EventListAdapter;
import com.meldadex.meldadex.adapters.SeparatedListAdapter;
import com.meldadex.meldadex.broadcast.GeofenceBroadcastReceiver;
import com.meldadex.meldadex.loader.EventListLoader;
import com.meldadex.meldadex.service.AsyncResult;
import com.meldadex.meldadex.service.KeyValuePair;
import com.meldadex.meldadex.service.RedeemRequest;
import com.meldadex.meldadex.service.RsvpRegisterRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's home: the events of the user's city, one section per day. Tapping an
 * event RSVPs to it, or redeems the RSVP and shows the ticket. The menu leads to the other screens.
 * Each event with an RSVP gets a geofence, whose entry redeems it (GeofenceBroadcastReceiver).
 */
public class RootViewActivity extends BaseFragmentActivity
		implements LoaderManager.LoaderCallbacks<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> {

	/**
	 * The same id is used by initLoader and restartLoader, so both refer to one loader.
	 */
	static final int EVENT_LOADER = 0;

	/**
	 * These ids must match the cases in onOptionsItemSelected.
	 */
	static final int MENU_SETTINGS = 1;
	static final int MENU_HELP = 2;
	static final int MENU_NOTIFICATIONS = 3;

	/**
	 * Request code that onRequestPermissionsResult checks before it adds geofences.
	 */
	static final int LOCATION_PERMISSION_REQUEST = 1;
	/**
	 * Radius, in meters, of the circle drawn around each event's latitude and longitude.
	 */
	static final float GEOFENCE_RADIUS_METERS = 100;

	/**
	 * These are the dialog rows. The tapped index picks a string that is then parsed as the guest
	 * count; for example, index 2 gives "3", which means 3 guests.
	 */
	private static final String[] GUEST_COUNTS = { "1", "2", "3", "4" };

	private SeparatedListAdapter adapter;
	private Handler mHandler;
	/**
	 * Written just before a RedeemRequest starts, and read by the handler on SUCCESS to decide
	 * which ticket to open. It holds only the most recently tapped event.
	 */
	private String mRedeemEventId;
	/**
	 * Rebuilt on every load and kept as a field so the permission callback can register the same
	 * list later.
	 */
	private List<Geofence> mGeofences = new ArrayList<Geofence>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(R.style.Theme_Themegln);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);

		adapter = new SeparatedListAdapter(this, R.layout.event_list_section);
		ListView listView = findViewById(R.id.event_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEventClicked((ContentValues) adapter.getItem(position));
			}
		});

		// A Handler built with no looper argument is bound to the looper of the current thread,
		// here the main thread. That lets handleMessage show dialogs and start activities.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ThreadedRequest.SUCCESS:
					// openTicket does nothing when no valid ticket is cached for this id.
					openTicket(mRedeemEventId);
					break;
				case ThreadedRequest.SUCCESS_UPDATE:
					// restartLoader throws away the current loader and calls onCreateLoader again,
					// so the list is refetched for the location-id stored at that moment.
					LoaderManager.getInstance(RootViewActivity.this).restartLoader(EVENT_LOADER, null,
							RootViewActivity.this);
					break;
				// Every other message code ends here and shows the generic error dialog.
				default:
					showError("An error ocurred", "An error has occured processing your request. Please try again.");
					break;
				}
				super.handleMessage(msg);
			}
		};

		// initLoader reuses an existing loader with this id, for example after a configuration
		// change. Otherwise it creates one through onCreateLoader. Results arrive in
		// onLoadFinished.
		LoaderManager.getInstance(this).initLoader(EVENT_LOADER, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MeldaDexApplication) getApplication()).trackView("Event List View");

		// set by an automatic redemption at a geofence
		String eventId = MeldaDexPreferences.getEventIdToOpen();
		// An empty id means no ticket is waiting to be opened.
		if (eventId.length() > 0) {
			openTicket(eventId);
		}
	}

	/**
	 * Shows the stored ticket for the event, if it has a valid one.
	 */
	private void openTicket(String eventId) {
		// A null intent means there is no ticket to show, and the screen stays as it is.
		Intent ticket = ((MeldaDexApplication) getApplication()).getCachedRedemption(eventId);
		if (ticket != null) {
			startActivity(ticket);
		}
	}

	private void onEventClicked(final ContentValues event) {
		// An rsvpType above 0 means the user already holds an RSVP. Such a tap redeems it and
		// returns early, so the guest dialog is never shown.
		if (event.getAsInteger("rsvpType") > 0) {
			// the user has an RSVP: redeem it where the event is
			mRedeemEventId = event.getAsString("eventId");
			// Each placeholder is filled in turn: {user_id} from the preferences, then {event_id},
			// {latitude} and {longitude} from the tapped row.
			String url = SystemUtils.replaceTokens(MeldaDexPreferences.URL_REDEEM_TICKET, this)
					.replace("{event_id}", mRedeemEventId)
					.replace("{latitude}", event.getAsString("latitude"))
					.replace("{longitude}", event.getAsString("longitude"));
			new RedeemRequest(this, mHandler, url).start();
			return;
		}
		// A maxRsvp of 0 or less means there is no cap. With maxRsvp 50 and trueRsvpCount 50 the
		// event is full, and the tap is silently ignored.
		int maxRsvp = event.getAsInteger("maxRsvp");
		if (maxRsvp > 0 && event.getAsInteger("trueRsvpCount") >= maxRsvp) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle("How many guests?")
				.setAdapter(new ArrayAdapter<String>(this, R.layout.num_guest_list_item, R.id.item, GUEST_COUNTS),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The whole event row travels with the request, along with the
								// guest count chosen from GUEST_COUNTS.
								new RsvpRegisterRequest(RootViewActivity.this, mHandler, event,
										Integer.parseInt(GUEST_COUNTS[which])).start();
							}
						})
				.show();
	}

	private void showError(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public Loader<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> onCreateLoader(int id, Bundle args) {
		// Location id 0 is used when no location-id preference has been stored.
		return new EventListLoader(this,
				MeldaDexPreferences.getSharedPreferences(this).getInt("location-id", 0));
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> loader,
			AsyncResult<List<KeyValuePair<List<ContentValues>>>> result) {
		// Without authorization the user is sent to LoginActivity. finish keeps Back from
		// returning to this screen, and the return skips building the list.
		if (result.getExceptions().containsKey("UNAUTHORIZED")) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		// Only one dialog is shown: a connection error takes precedence over any other failure.
		// The list is still rebuilt afterwards from whatever data came back.
		if (result.getExceptions().containsKey("CONNECTION_ERROR")) {
			showError("Connection Error", "Your device is not connected to the internet. Please connect your device and try again.");
		} else if (!result.getExceptions().isEmpty()) {
			showError("An error ocurred", "An error has occured processing your request. Please try again.");
		}
		// Both the adapter and the geofence list are cleared first, so a reload does not duplicate
		// sections or fences.
		adapter.clear();
		mGeofences.clear();
		// The key of each day becomes a section header, and its rows become that section's items.
		for (KeyValuePair<List<ContentValues>> day : result.getData()) {
			adapter.addSection(day.getKey(), new EventListAdapter(this, R.layout.event_list_item,
					day.getValue().toArray(new ContentValues[0])));
			for (ContentValues event : day.getValue()) {
				// Only events the user has an RSVP for get a geofence, and its request id carries
				// the event id. The lifetime is the event date plus one day minus now; for an
				// event two hours away, that is 26 hours in milliseconds.
				if (event.getAsInteger("rsvpType") > 0) {
					// expires a day after the event starts
					mGeofences.add(new Geofence.Builder().setRequestId("EventId_" + event.getAsString("eventId"))
							.setCircularRegion(event.getAsDouble("latitude"), event.getAsDouble("longitude"),
									GEOFENCE_RADIUS_METERS)
							.setExpirationDuration(event.getAsLong("date") + DateUtils.DAY_IN_MILLIS
									- System.currentTimeMillis())
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
				}
			}
		}
		// With no fences there is nothing to register, so the user is never asked for location
		// permission.
		if (mGeofences.isEmpty()) {
			return;
		}
		// If the permission is already granted, the fences are added now. Otherwise they are added
		// from onRequestPermissionsResult once the user grants it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			addGeofences();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					LOCATION_PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults is empty when the permission request is interrupted. The list can also be
		// empty again if a reload happened in the meantime.
		if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && !mGeofences.isEmpty()) {
			addGeofences();
		}
	}

	/**
	 * Asks the location library to tell GeofenceBroadcastReceiver when the user enters an event's
	 * geofence. Needs the location permission. Through the application context the library shows
	 * no dialog of its own when it can't add them; the failure is only logged.
	 */
	private void addGeofences() {
		// Request code 0 together with the same intent yields the same PendingIntent, and
		// FLAG_UPDATE_CURRENT keeps it current. FLAG_MUTABLE lets location services add the
		// geofencing event to it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, GeofenceBroadcastReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		GeofencingRequest request = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(mGeofences).build();
		LocationServices.getGeofencingClient(getApplicationContext()).addGeofences(request, pendingIntent)
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.e(MeldaDexPreferences.GUEST_LIST_NATION, e.toString());
					}
				});
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> loader) {
		// The loader's data is about to be released, so the adapter must stop showing it.
		adapter.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items appear in the order they are added, and their ids are the MENU_ constants.
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, "Help");
		menu.add(Menu.NONE, MENU_NOTIFICATIONS, Menu.NONE, "Notifications");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsFragmentActivity.class));
			return true;
		case MENU_HELP:
			startActivity(new Intent(this, HelpFragmentActivity.class));
			return true;
		case MENU_NOTIFICATIONS:
			startActivity(new Intent(this, NotificationsActivity.class));
			return true;
		}
		// Any item not handled above goes to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
