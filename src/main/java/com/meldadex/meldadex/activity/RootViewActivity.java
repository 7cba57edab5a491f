package com.meldadex.meldadex.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.adapters.EventListAdapter;
import com.meldadex.meldadex.adapters.SeparatedListAdapter;
import com.meldadex.meldadex.loader.EventListLoader;
import com.meldadex.meldadex.service.AsyncResult;
import com.meldadex.meldadex.service.KeyValuePair;
import com.meldadex.meldadex.service.RedeemRequest;
import com.meldadex.meldadex.service.RsvpRegisterRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

import java.util.List;

/**
 * The signed-in user's home: the events of the user's city, one section per day. Tapping an
 * event RSVPs to it, or redeems the RSVP and shows the ticket. The menu leads to the other screens.
 */
public class RootViewActivity extends BaseFragmentActivity
		implements LoaderManager.LoaderCallbacks<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> {

	static final int EVENT_LOADER = 0;

	static final int MENU_SETTINGS = 1;
	static final int MENU_HELP = 2;
	static final int MENU_NOTIFICATIONS = 3;

	private static final String[] GUEST_COUNTS = { "1", "2", "3", "4" };

	private SeparatedListAdapter adapter;
	private Handler mHandler;
	private String mRedeemEventId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Themegln);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);

		adapter = new SeparatedListAdapter(this, R.layout.event_list_section);
		ListView listView = (ListView) findViewById(R.id.event_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEventClicked((ContentValues) adapter.getItem(position));
			}
		});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ThreadedRequest.SUCCESS:
					openTicket(mRedeemEventId);
					break;
				case ThreadedRequest.SUCCESS_UPDATE:
					LoaderManager.getInstance(RootViewActivity.this).restartLoader(EVENT_LOADER, null,
							RootViewActivity.this);
					break;
				default:
					showError("An error ocurred", "An error has occured processing your request. Please try again.");
					break;
				}
				super.handleMessage(msg);
			}
		};

		LoaderManager.getInstance(this).initLoader(EVENT_LOADER, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((MeldaDexApplication) getApplication()).trackView("Event List View");

		// set by an automatic redemption at a geofence
		String eventId = MeldaDexPreferences.getEventIdToOpen();
		if (eventId.length() > 0) {
			openTicket(eventId);
		}
	}

	/**
	 * Shows the stored ticket for the event, if it has a valid one.
	 */
	private void openTicket(String eventId) {
		Intent ticket = ((MeldaDexApplication) getApplication()).getCachedRedemption(eventId);
		if (ticket != null) {
			startActivity(ticket);
		}
	}

	private void onEventClicked(final ContentValues event) {
		if (event.getAsInteger("rsvpType") > 0) {
			// the user has an RSVP: redeem it where the event is
			mRedeemEventId = event.getAsString("eventId");
			String url = SystemUtils.replaceTokens(MeldaDexPreferences.URL_REDEEM_TICKET, this)
					.replace("{event_id}", mRedeemEventId)
					.replace("{latitude}", event.getAsString("latitude"))
					.replace("{longitude}", event.getAsString("longitude"));
			new RedeemRequest(this, mHandler, url).start();
			return;
		}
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
		return new EventListLoader(this,
				MeldaDexPreferences.getSharedPreferences(this).getInt("location-id", 0));
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> loader,
			AsyncResult<List<KeyValuePair<List<ContentValues>>>> result) {
		if (result.getExceptions().containsKey("UNAUTHORIZED")) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		if (result.getExceptions().containsKey("CONNECTION_ERROR")) {
			showError("Connection Error", "Your device is not connected to the internet. Please connect your device and try again.");
		} else if (!result.getExceptions().isEmpty()) {
			showError("An error ocurred", "An error has occured processing your request. Please try again.");
		}
		adapter.clear();
		for (KeyValuePair<List<ContentValues>> day : result.getData()) {
			adapter.addSection(day.getKey(), new EventListAdapter(this, R.layout.event_list_item,
					day.getValue().toArray(new ContentValues[0])));
		}
	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> loader) {
		adapter.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		return super.onOptionsItemSelected(item);
	}
}
