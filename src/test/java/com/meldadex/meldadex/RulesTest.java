/*
 * Robolectric checks of the rules the screens rely on: when a ticket is still valid and whether it
 * is cached, the server date codec, the states of an event row, when Register is enabled, the age
 * limit, a picked date surviving recreation, and reloading cities. Each test builds what it needs
 * itself; only the registration tests and the reload test load locations first.
 */
package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldadex.meldadex.activity.RegistrationFragmentActivity;
import com.meldadex.meldadex.adapters.EventListAdapter;
import com.meldadex.meldadex.models.Redemption;
import com.meldadex.meldadex.service.LocationsListRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules the screens rest on: tickets, server dates, event rows, registration entries, cities. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Builds a ticket for event 7 whose date text uses the US pattern of weekday name, month name,
	 * two-digit day and four-digit year, shifted by the given number of days from today.
	 */
	private static Redemption ticketOn(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		Redemption ticket = new Redemption();
		ticket.eventId = 7;
		ticket.dateDescription = new SimpleDateFormat("EEEE MMMM dd, yyyy", Locale.US).format(day.getTime());
		return ticket;
	}

	@Test
	public void aTicketIsValidUntilTheEndOfItsDay() {
		// Today and later days are valid and yesterday is not; text that cannot be parsed as a
		// date is invalid rather than an error.
		assertTrue(ticketOn(0).isValidTicket());
		assertTrue(ticketOn(3).isValidTicket());
		assertFalse(ticketOn(-1).isValidTicket());
		Redemption garbled = ticketOn(0);
		garbled.dateDescription = "tonight";
		assertFalse(garbled.isValidTicket());

		MeldaDexApplication app = (MeldaDexApplication) RuntimeEnvironment.getApplication();
		// Expired and unparsable tickets are not kept, while a valid one comes back as an intent
		// whose event-id extra is the ticket's 7, whatever key it was cached under.
		app.cacheRedemption("7", ticketOn(-1));
		assertNull(app.getCachedRedemption("7"));
		app.cacheRedemption("8", ticketOn(0));
		assertEquals(7, app.getCachedRedemption("8").getIntExtra("event-id", 0));
		app.cacheRedemption("9", garbled);
		assertNull(app.getCachedRedemption("9"));
	}

	@Test
	public void serverDatesRoundTripWithTheirOffset() throws Exception {
		// Rounded down to whole seconds, for example 1234567 becomes 1234000, because the encoded
		// text keeps no milliseconds.
		long now = System.currentTimeMillis() / 1000 * 1000;
		assertEquals(now, SystemUtils.decodeServerDate(SystemUtils.encodeServerDate(now)));
		// A time at +02:00 equals the Z time two hours earlier, so decoding applies the offset.
		assertEquals(SystemUtils.decodeServerDate("2026-12-17T10:00:00Z"),
				SystemUtils.decodeServerDate("2026-12-17T12:00:00+02:00"));
	}

	private static View eventRow(int maxRsvp, int taken, int rsvpType) {
		return eventRow(maxRsvp, taken, rsvpType, null);
	}

	/**
	 * The recycled view is passed as convertView, which lets a test check what is reset when a row
	 * is reused.
	 */
	private static View eventRow(int maxRsvp, int taken, int rsvpType, View recycled) {
		ContentValues event = new ContentValues();
		event.put("title", "Velvet Room");
		event.put("description", "Friday Warm-Up");
		event.put("rsvpsCount", taken);
		event.put("maxRsvp", maxRsvp);
		event.put("trueRsvpCount", taken);
		event.put("rsvpType", rsvpType);
		EventListAdapter adapter = new EventListAdapter(RuntimeEnvironment.getApplication(), R.layout.event_list_item,
				new ContentValues[] { event });
		return adapter.getView(0, recycled, new FrameLayout(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aFullGuestListHidesRsvpButKeepsRedeem() {
		// Three of three places taken with rsvpType 0 shows the full text and hides the badge.
		View full = eventRow(3, 3, 0);
		assertEquals(" Guest List Full ", ((TextView) full.findViewById(R.id.friends_going)).getText().toString());
		assertEquals(View.INVISIBLE, full.findViewById(R.id.event_list_item_badge).getVisibility());

		// rsvpType 2 keeps the REDEEM badge visible even though the list is full.
		View mine = eventRow(3, 3, 2);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.event_list_item_badge).getVisibility());
		assertEquals("R\nE\nD\nE\nE\nM", ((TextView) mine.findViewById(R.id.event_list_item_badge)).getText().toString());

		// With maxRsvp 0 no full check applies; one person gives the singular wording.
		assertEquals("1 Person Attending", ((TextView) eventRow(0, 1, 0).findViewById(R.id.friends_going)).getText().toString());

		// a full list's row reused for an open event no longer has the white background under white text
		View reused = eventRow(100, 2, 0, eventRow(3, 3, 0));
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) reused.findViewById(R.id.friends_going).getBackground()).getColor());
	}

	@Test
	public void registerWaitsForTheTermsAndRefusesUnder18() throws Exception {
		// The registration screen's city spinner needs the locations before the form can be
		// filled.
		TestSupport.loadLocations();
		Activity activity = Robolectric.buildActivity(RegistrationFragmentActivity.class).setup().get();
		TestSupport.fillRegistration(activity, "terms@example.com");
		// A fully filled form with the terms accepted enables Register.
		assertTrue(TestSupport.action(activity, "Register").isEnabled());
		// typing updates the button; a confirmation that doesn't match keeps it off
		TestSupport.type(activity, R.id.confirm_pwd, "secret2");
		assertFalse(TestSupport.action(activity, "Register").isEnabled());
		TestSupport.type(activity, R.id.confirm_pwd, "secret1");
		assertTrue(TestSupport.action(activity, "Register").isEnabled());
		((ToggleButton) activity.findViewById(R.id.agreetos)).setChecked(false);
		assertFalse(TestSupport.action(activity, "Register").isEnabled());

		// Ten years back is refused with a dialog that must be dismissed before the screen can be
		// used again.
		TestSupport.pickBirthDate(activity, Calendar.getInstance().get(Calendar.YEAR) - 10);
		TestSupport.waitForDialog("You must be at least 18 years old");
		TestSupport.tapOk();

		// the refused date is not the one registered
		((ToggleButton) activity.findViewById(R.id.agreetos)).setChecked(true);
		TestSupport.clickAction(activity, "Register");
		// The stored dob is older than the adult limit, so the refused date did not replace the
		// one fillRegistration set.
		assertTrue(MeldaDexPreferences.getSharedPreferences(activity).getLong("dob", 0) < TestSupport.adultsBornBefore());
		TestSupport.nextActivity(activity);
	}

	@Test
	public void aDatePickedAfterTheScreenIsRecreatedIsKept() throws Exception {
		TestSupport.loadLocations();
		ActivityController<RegistrationFragmentActivity> screen = Robolectric.buildActivity(RegistrationFragmentActivity.class).setup();
		screen.get().findViewById(R.id.date_of_birth).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

		// Recreating while the picker is open must show the picker again on the new instance.
		Activity recreated = screen.recreate().get();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, so 4 is May, and the field shows "May 17, 1990" on the
		// recreated screen.
		picker.updateDate(1990, 4, 17);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> true);
		assertEquals("May 17, 1990", ((TextView) recreated.findViewById(R.id.date_of_birth)).getText().toString());
	}

	@Test
	public void loadingTheCitiesAgainReplacesThem() throws Exception {
		TestSupport.loadLocations();
		LocationsListRequest again = Robolectric.buildService(LocationsListRequest.class).create().get();
		// A second load on top of the first still leaves two rows, so loading replaces the cities
		// rather than adding to them.
		assertTrue(again.runRequest());
		Uri locations = Uri.withAppendedPath(MeldaDexPreferences.CONTENT_URI, "locations");
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(locations, null, null, null, null)) {
			assertEquals(2, cursor.getCount());
		}
	}
}
