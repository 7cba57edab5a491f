/*
 * Static helpers shared by the Robolectric tests. They lazily start one BackendStandIn on the port
 * of MeldaDexPreferences.URL_ROOT and keep it in a static field across tests, and they create
 * accounts and load cities through the app's own request classes. Most helpers wait for
 * asynchronous work through waitFor, which polls a condition while idling the main looper so
 * handlers posted by request threads get to run. Screen helpers find action bar items, dialogs and
 * started activities on top of that loop.
 */
package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.view.menu.ActionMenuItemView;

import backend.BackendStandIn;

import com.meldadex.meldadex.service.LocationsListRequest;
import com.meldadex.meldadex.service.RegistrationRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

import java.net.URI;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the backend stand-in where meldadex.url.root points, waiting on the app, its screens. */
public final class TestSupport {
	/**
	 * Shared by every test in the JVM until stopServer, so users and RSVPs pile up and callers
	 * need unique emails.
	 */
	private static BackendStandIn server;
	/**
	 * Counter that, with nanoTime, makes each registered email distinct.
	 */
	private static int users;

	public static synchronized BackendStandIn server() throws Exception {
		if (server == null) {
			server = BackendStandIn.start(URI.create(MeldaDexPreferences.URL_ROOT).getPort(), "stubs/backend/data.xml");
		}
		return server;
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until the condition holds, failing after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				// fail throws AssertionError, which ends the loop and the test.
				fail("timed out");
			}
			// Running queued main-looper work lets messages posted by background requests reach
			// their handlers; the 10 ms sleep gives those threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs even when the condition held at once, so waitFor(() -> true) means "run pending
		// main-looper work once".
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A handler that keeps the last message's what (-1 before any) and response code. */
	public static class LastWhat extends Handler {
		/**
		 * -1 means no message yet, which await polls for.
		 */
		public final AtomicInteger what = new AtomicInteger(-1);
		public volatile int responseCode;

		@Override
		public void handleMessage(Message msg) {
			// Set before what, so once await sees a what other than -1, the response code is
			// already stored.
			responseCode = msg.getData().getInt(ThreadedRequest.RESPONSE_CODE);
			what.set(msg.what);
		}

		public int await() {
			waitFor(() -> what.get() != -1);
			return what.get();
		}
	}

	/** Registers a new user through RegistrationRequest, in Springfield (location 1); returns the email. */
	public static String registerUser(String phoneNumber) throws Exception {
		server();
		Context app = RuntimeEnvironment.getApplication();
		// For example "guest1.<nanos>@example.com"; the counter alone would repeat after a restart
		// of the JVM.
		String email = "guest" + (++users) + "." + System.nanoTime() + "@example.com";
		MeldaDexPreferences.getSharedPreferences(app).edit()
				.putString("first-name", "Ada").putString("last-name", "Lovelace")
				.putString("phone-number", phoneNumber).putString("email", email)
				.putString("password", "secret1").putInt("gender", 1).putInt("location-id", 1)
				.putLong("dob", System.currentTimeMillis() - 25L * 365 * 24 * 3600 * 1000).commit();
		LastWhat handler = new LastWhat();
		new RegistrationRequest(app, handler).start();
		// Fails the test unless the request's handler gets a what of 11.
		assertEquals(11, handler.await());
		return email;
	}

	/** Runs LocationsListRequest as the app starts it, until the provider holds the cities. */
	public static void loadLocations() throws Exception {
		server();
		Context app = RuntimeEnvironment.getApplication();
		// Takes the service start that the app queued itself, rather than starting one here, and
		// checks that it is the locations request.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationsListRequest.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(LocationsListRequest.class, started).create().startCommand(0, 1);
		Uri locations = Uri.withAppendedPath(MeldaDexPreferences.CONTENT_URI, "locations");
		waitFor(() -> {
			// The cursor is closed on each poll; the loop ends once the provider's locations table
			// has a row.
			try (Cursor cursor = app.getContentResolver().query(locations, null, null, null, null)) {
				return cursor.getCount() > 0;
			}
		});
	}

	/** The action bar item with this title, once it shows. */
	public static View action(Activity activity, String title) {
		// Waits for the item to appear, then searches the view tree again to return it.
		waitFor(() -> findAction(activity.getWindow().getDecorView(), title) != null);
		return findAction(activity.getWindow().getDecorView(), title);
	}

	public static void clickAction(Activity activity, String title) {
		action(activity, title).performClick();
		// Idles once so work the click posted runs before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first ActionMenuItemView whose text equals the title
	 * exactly.
	 */
	private static View findAction(View view, String title) {
		if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getText().toString().equals(title)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findAction(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The latest dialog's title and message. */
	public static String latestDialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		// Gives "Title / Message", for example "Login Error / ...", which waitForDialog matches by
		// substring.
		return shadow.getTitle() + " / " + shadow.getMessage();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static Spinner citySpinner(Activity activity) {
		Spinner city = activity.findViewById(R.id.city);
		// The spinner fills only after the locations arrive, so this waits for at least one entry.
		waitFor(() -> city.getCount() > 0);
		return city;
	}

	/** The next activity started (Robolectric keeps one list for the app, newest first), waiting for it. */
	public static Intent nextIntent(Activity activity) {
		// peek waits without consuming, then get removes the intent so the next call sees a newer
		// start.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static String nextActivity(Activity activity) {
		return nextIntent(activity).getComponent().getClassName();
	}

	public static void waitForDialog(String text) {
		// The null check comes first because latestDialogText would fail without a dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && latestDialogText().contains(text));
	}

	public static void tapOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/** Opens the date-of-birth picker of Register or Settings and picks January 1 of this year. */
	public static void pickBirthDate(Activity activity, int year) {
		activity.findViewById(R.id.date_of_birth).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from 0, so 0 is January.
		picker.updateDate(year, 0, 1);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Births before this instant are 18 years ago or more. */
	public static long adultsBornBefore() {
		Calendar cutoff = Calendar.getInstance();
		// Now minus 18 years: a birth at or before this instant counts as adult.
		cutoff.add(Calendar.YEAR, -18);
		return cutoff.getTimeInMillis();
	}

	/** Fills Register's entries with valid values for this email. */
	public static void fillRegistration(Activity activity, String email) {
		// citySpinner waits for the cities first, so loadLocations must already have run.
		citySpinner(activity).setSelection(0);
		type(activity, R.id.first_name, "Grace");
		type(activity, R.id.last_name, "Hopper");
		// A different number from registerUser's, so it does not match the other test users' phone
		// numbers.
		type(activity, R.id.phone_number, "(555) 555-0120");
		type(activity, R.id.email, email);
		type(activity, R.id.password, "secret1");
		type(activity, R.id.confirm_pwd, "secret1");
		((Spinner) activity.findViewById(R.id.gender)).setSelection(2);
		((ToggleButton) activity.findViewById(R.id.agreetos)).setChecked(true);
	}
}
