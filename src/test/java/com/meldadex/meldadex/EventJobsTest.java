/*
 * Robolectric tests for the event list, booking RSVPs with guests, opening a redeemed ticket and
 * redeeming by a geofence transition. Before each test a new user is registered, and the server
 * and that user's id are kept so tests can read the server's RSVP records. Fine location is
 * granted by default so the geofence code runs. The list adapter holds String day headers mixed
 * with ContentValues events, and the helpers find event rows by their "title" value. The rsvp
 * helper books through RsvpRegisterRequest directly, so a test can start with an event already
 * booked. Geofence transitions are delivered by calling the receiver with an intent whose extras
 * carry marshalled geofences and a triggering location.
 */
package com.meldadex.meldadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendStandIn;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.meldadex.meldadex.activity.LoginActivity;
import com.meldadex.meldadex.activity.RedeemRsvpFragmentActivity;
import com.meldadex.meldadex.activity.RootViewActivity;
import com.meldadex.meldadex.broadcast.GeofenceBroadcastReceiver;
import com.meldadex.meldadex.service.RsvpRegisterRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The event list, RSVP, redeem and ticket, geofence auto-redeem. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The server record store, read to check what the screens and requests sent.
	 */
	private BackendStandIn server;
	private String userId;

	@Before
	public void signedInUser() throws Exception {
		server = TestSupport.server();
		userId = server.user(TestSupport.registerUser("(555) 555-0310")).get("user-id");
		// Granted here so that tests reach the geofence path;
		// eventsWithAnRsvpGetGeofencesOnceLocationIsGranted denies it again before it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static ListView eventList(RootViewActivity activity) {
		ListView list = activity.findViewById(R.id.event_list);
		// The list fills asynchronously, so this waits until the adapter has at least one item.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	/** The row of the event with this title, as the list shows it. */
	private static View row(ListView list, String title) {
		// Items are either String headers or ContentValues events; only events are matched by
		// title, and getView with a null convertView builds a fresh row. It throws if no event has
		// the title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ContentValues && ((ContentValues) item).getAsString("title").equals(title)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int attending(View row) {
		// Takes the first word of the attending text as the count, for example "12 People
		// Attending" gives 12; rows that show another text, such as the remaining-places one,
		// would fail to parse.
		return Integer.parseInt(text(row, R.id.friends_going).split(" ")[0]);
	}

	private static void tap(ListView list, String title) {
		// Same search as row, but it clicks the item with position and id both set to the index;
		// if no title matches it does nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ContentValues && ((ContentValues) item).getAsString("title").equals(title)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
	}

	/**
	 * Only eventId is put in the values, which is all the request is given here; 16 is the message
	 * the tests expect once the booking is done.
	 */
	private void rsvp(int eventId, int guests) {
		ContentValues event = new ContentValues();
		event.put("eventId", eventId);
		TestSupport.LastWhat handler = new TestSupport.LastWhat();
		new RsvpRegisterRequest(app, handler, event, guests).start();
		assertEquals(16, handler.await());
	}

	/** A small PNG file's URL. */
	private static String thumbnail() throws Exception {
		// A 2 by 2 PNG in a temp file, returned as a file: URL so that the image fetch reads from
		// disk.
		File file = File.createTempFile("thumbnail", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.toURI().toString();
	}

	@Test
	public void eventListShowsOneSectionPerDayWithItsRows() throws Exception {
		MeldaDexApplication application = (MeldaDexApplication) app;
		// The thumbnail URLs are registered for events 101 and 102 before the list loads, so
		// loading the list can fetch them.
		application.addImageUrl(101, thumbnail());
		application.addImageUrl(102, thumbnail());
		ListView list = eventList(Robolectric.buildActivity(RootViewActivity.class).setup().get());
		// the thumbnails were fetched while the list loaded
		assertTrue(application.hasImage(101));
		assertTrue(application.hasImage(102));
		// today: header, Velvet Room, The Lantern; tomorrow: header, Dock 9
		assertEquals(5, list.getAdapter().getCount());
		// Positions 0 and 3 are the two day headers; the events sit at 1, 2 and 4.
		assertTrue(list.getAdapter().getItem(0) instanceof String);
		assertTrue(list.getAdapter().getItem(3) instanceof String);

		View velvet = row(list, "Velvet Room");
		// event_title shows text in capitals, while event_description shows the venue title the
		// row was found by.
		assertEquals("FRIDAY WARM-UP", text(velvet, R.id.event_title));
		assertEquals("Velvet Room", text(velvet, R.id.event_description));
		assertEquals("Free entry before 11pm", text(velvet, R.id.event_text_condition));
		assertTrue(text(velvet, R.id.friends_going).matches("\\d+ (People|Person) Attending"));
		// Badge letters are stacked one per line; before booking it reads RSVP and after booking
		// REDEEM.
		assertEquals("R\nS\nV\nP", text(velvet, R.id.event_list_item_badge));
		// An event close to capacity shows the places left instead of an attending count.
		assertEquals("Only 3 RSVP's Remain Available", text(row(list, "Dock 9"), R.id.friends_going));
	}

	@Test
	public void unauthorizedEventListLeadsToLogin() {
		// A stale token and a wrong password make the list request unauthorized, and the screen
		// then opens login.
		MeldaDexPreferences.getSharedPreferences(app).edit().putString("session-token", "stale")
				.putString("password", "wrong-password").commit();
		RootViewActivity activity = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), TestSupport.nextActivity(activity));
	}

	@Test
	public void rsvpWithAGuestCountShowsRedeemAndRaisesTheCounts() {
		ListView list = eventList(Robolectric.buildActivity(RootViewActivity.class).setup().get());
		int attending = attending(row(list, "Velvet Room"));
		tap(list, "Velvet Room");
		// Item 1 of the guest dialog books two guests: the server stores guest-count "2" and the
		// attending count rises by 2, so item 3 asks for four.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		TestSupport.waitFor(() -> text(row(list, "Velvet Room"), R.id.event_list_item_badge).equals("R\nE\nD\nE\nE\nM"));
		assertEquals(attending + 2, attending(row(list, "Velvet Room")));
		assertEquals("2", server.rsvp(userId, "101").get("guest-count"));

		// four more guests than the three places left: the server refuses, and the screen says so
		tap(list, "Dock 9");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		TestSupport.waitForDialog("An error has occured processing your request");
	}

	@Test
	public void redeemingAnRsvpShowsTheTicketWhoseHelpMailCarriesTheEventId() {
		// With three guests booked, Velvet Room shows REDEEM, so tapping it opens the ticket
		// instead of the guest dialog.
		rsvp(101, 3);
		RootViewActivity root = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		tap(eventList(root), "Velvet Room");
		// The started intent is used to build the ticket screen, so the screen reads exactly the
		// extras the list passed.
		Intent ticketIntent = TestSupport.nextIntent(root);
		assertEquals(RedeemRsvpFragmentActivity.class.getName(), ticketIntent.getComponent().getClassName());

		RedeemRsvpFragmentActivity ticket = Robolectric.buildActivity(RedeemRsvpFragmentActivity.class, ticketIntent)
				.setup().get();
		assertEquals("Velvet Room", ((TextView) ticket.findViewById(R.id.venueName)).getText().toString());
		assertEquals("Ada Lovelace", ((TextView) ticket.findViewById(R.id.username)).getText().toString());
		assertEquals("Free entry before 11pm", ((TextView) ticket.findViewById(R.id.offer)).getText().toString());
		assertEquals("12 Main Street", ((TextView) ticket.findViewById(R.id.address1)).getText().toString());
		// The date line shows the date-description extra unchanged.
		assertEquals(ticketIntent.getStringExtra("date-description"),
				((TextView) ticket.findViewById(R.id.date)).getText().toString());

		ticket.findViewById(R.id.helpButton).performClick();
		// The help button starts a chooser; the mail intent is wrapped inside it as EXTRA_INTENT.
		Intent mail = shadowOf(ticket).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Event Id:101\n"));

		// An event id is set to open first, so the check below shows that closing the ticket
		// clears it.
		MeldaDexPreferences.setEventIdToOpen("101");
		ticket.findViewById(R.id.closeButton).performClick();
		assertEquals("", MeldaDexPreferences.getEventIdToOpen());
		assertTrue(ticket.isFinishing());
	}

	@Test
	public void geofenceTransitionRedeemsTheEventAndTheListOpensItsTicket() {
		// Event 102 needs an RSVP before there is anything for the transition to redeem.
		rsvp(102, 1);
		// Each geofence is parcelled and marshalled to bytes, the form the geofence_list extra
		// holds; the request id "EventId_102" ties the fence to event 102.
		Parcel parcel = Parcel.obtain();
		((Parcelable) new Geofence.Builder().setRequestId("EventId_102").setCircularRegion(39.801, -89.65, 100)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
				.build()).writeToParcel(parcel, 0);
		ArrayList<byte[]> geofences = new ArrayList<byte[]>();
		geofences.add(parcel.marshall());
		// The triggering location sits at the fence centre, and the server records it as "lat,lng"
		// in redeemed-at.
		Location here = new Location("gps");
		here.setLatitude(39.801);
		here.setLongitude(-89.65);
		Intent transition = new Intent()
				.putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
				.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
				.putExtra("com.google.android.location.intent.extra.triggering_location", here);

		// The receiver is called directly; redemption finishes asynchronously, so the test waits
		// until event 102 is pending to open.
		new GeofenceBroadcastReceiver().onReceive(app, transition);
		TestSupport.waitFor(() -> MeldaDexPreferences.getEventIdToOpen().equals("102"));
		assertEquals("39.801,-89.65", server.rsvp(userId, "102").get("redeemed-at"));

		// A new list screen opens the pending event's ticket straight away; event 102 is The
		// Lantern.
		RootViewActivity root = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		Intent ticket = shadowOf(root).getNextStartedActivity();
		assertEquals(RedeemRsvpFragmentActivity.class.getName(), ticket.getComponent().getClassName());
		assertEquals("The Lantern", ticket.getStringExtra("venue-name"));
	}

	private PendingIntent geofencePendingIntent() {
		// FLAG_NO_CREATE makes getBroadcast return null unless the app has already made this
		// pending intent, so the result shows whether geofences were requested.
		return PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
	}

	@Test
	public void eventsWithAnRsvpGetGeofencesOnceLocationIsGranted() {
		// Denied first, so the list has to ask for the permission before it can add geofences.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		rsvp(102, 1);
		RootViewActivity root = Robolectric.buildActivity(RootViewActivity.class).setup().get();
		eventList(root);
		String[] location = { Manifest.permission.ACCESS_FINE_LOCATION };
		assertArrayEquals(location, shadowOf(root).getLastRequestedPermission().requestedPermissions);
		// Without the permission no geofence pending intent exists yet.
		assertNull(geofencePendingIntent());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
		// The grant is fed back with the request code the screen used, which is what triggers
		// adding the geofences.
		root.onRequestPermissionsResult(shadowOf(root).getLastRequestedPermission().requestCode, location,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertNotNull(geofencePendingIntent());
		// no Google Play services here: the library's task fails, and the app logs it
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag(MeldaDexPreferences.GUEST_LIST_NATION).stream()
				.anyMatch(log -> log.msg.contains("ApiException: 17")));
	}

	@Test
	public void geofenceErrorLogsItsText() {
		// An intent carrying only gms_error_code is handled as an error; only the first log entry
		// under this tag is checked, and it must hold the status code's text.
		new GeofenceBroadcastReceiver().onReceive(app,
				new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
		assertEquals("Geofence service is not available now",
				ShadowLog.getLogsForTag("GeofenceTransitionsIS").get(0).msg);
	}
}
