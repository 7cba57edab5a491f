/*
 * Robolectric tests that drive the account screens end to end against the server that
 * TestSupport.server() reaches: registration, phone verification, the city spinners, settings
 * saves and the device token upload. Each test works with its own user, made either by
 * registerUser or by a fresh email, so server records from other tests cannot collide with it.
 * Tests read the shared preferences that the screens write, and overwrite session-token and
 * password there to make the server refuse a request. A request started on its own thread is
 * awaited through LastWhat.await or join before its results are checked.
 */
package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldadex.meldadex.activity.PhoneNumberVerificationActivity;
import com.meldadex.meldadex.activity.RegistrationFragmentActivity;
import com.meldadex.meldadex.activity.RootViewActivity;
import com.meldadex.meldadex.activity.SettingsFragmentActivity;
import com.meldadex.meldadex.service.UpdateDeviceTokenRequest;
import com.meldadex.meldadex.service.UserProfileUpdateRequest;

import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Registration, phone verification, cities, settings, device token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * The application context, used to read and change the same shared preferences the screens
	 * use.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test, because both the registration and settings screens fill their city
	 * spinner from the stored locations, and citySpinnersListTheServersLocations expects exactly
	 * two.
	 */
	@Before
	public void loadCities() throws Exception {
		TestSupport.loadLocations();
	}

	/**
	 * Builds the screen through setup(), so it is created, started and resumed, then fills it and
	 * taps the Register action; it does not wait for the outcome, so callers check the next
	 * activity or a dialog themselves.
	 */
	private RegistrationFragmentActivity register(String email) {
		RegistrationFragmentActivity activity = Robolectric.buildActivity(RegistrationFragmentActivity.class).setup().get();
		TestSupport.fillRegistration(activity, email);
		TestSupport.clickAction(activity, "Register");
		return activity;
	}

	@Test
	public void registrationReachesPhoneVerificationAndRefusesTheSameEmailAgain() throws Exception {
		// nanoTime keeps the address unique, so the first registration is not refused because an
		// earlier run already holds this email on the server.
		String email = "grace." + System.nanoTime() + "@example.com";
		RegistrationFragmentActivity first = register(email);
		// A successful registration moves straight to phone verification, and the ids in
		// preferences must equal the server's record for this email.
		assertEquals(PhoneNumberVerificationActivity.class.getName(), TestSupport.nextActivity(first));
		Map<String, String> user = TestSupport.server().user(email);
		assertEquals(user.get("user-id"), MeldaDexPreferences.getSharedPreferences(app).getString("user-id", null));
		assertEquals(user.get("session-token"), MeldaDexPreferences.getSharedPreferences(app).getString("session-token", null));
		// fillRegistration's gender choice reaches the server stored as "1".
		assertEquals("1", user.get("gender"));

		// The same email a second time must be answered with the "Account exists" dialog instead
		// of a new account.
		register(email);
		TestSupport.waitForDialog("Account exists");
	}

	@Test
	public void phoneVerificationWithTheIssuedCodeReachesEventList() throws Exception {
		String email = TestSupport.registerUser("(555) 555-0130");
		// The controller is kept so that the screen can be recreated later while a request is in
		// flight.
		ActivityController<PhoneNumberVerificationActivity> screen = Robolectric.buildActivity(PhoneNumberVerificationActivity.class).setup();
		PhoneNumberVerificationActivity activity = screen.get();

		// a refusal by the server (here: not signed in) is answered too
		MeldaDexPreferences.getSharedPreferences(app).edit().putString("session-token", "stale")
				.putString("password", "wrong-password").commit();
		activity.findViewById(R.id.submitPhoneNumberVerificationCode).performClick();
		TestSupport.waitForDialog("Verify code and try again?");
		// secret1 is the password the registration helpers use (RulesTest confirms with it), so
		// later submits can get past the refusal above; the token stays "stale".
		MeldaDexPreferences.getSharedPreferences(app).edit().putString("password", "secret1").commit();

		// A wrong code gets the same retry dialog as a refused request, so the two failures are
		// not told apart on screen.
		TestSupport.type(activity, R.id.txtPhoneNumberVerificationPinEntry, "wrong");
		activity.findViewById(R.id.submitPhoneNumberVerificationCode).performClick();
		TestSupport.waitForDialog("Verify code and try again?");

		// the answer reaches the screen as it is after a rotation
		TestSupport.type(activity, R.id.txtPhoneNumberVerificationPinEntry, TestSupport.server().verificationCode("(555) 555-0130"));
		activity.findViewById(R.id.submitPhoneNumberVerificationCode).performClick();
		// Recreating right after the click, before the answer arrives, checks that the dialog, the
		// finish and the next activity land on the new instance rather than the destroyed one.
		PhoneNumberVerificationActivity rotated = screen.recreate().get();
		TestSupport.waitForDialog("Setting Saved.");
		TestSupport.tapOk();
		assertTrue(rotated.isFinishing());
		assertEquals(RootViewActivity.class.getName(), TestSupport.nextActivity(rotated));
		// The server marks the number as validated with "1".
		assertEquals("1", TestSupport.server().user(email).get("phone-number-validated"));
	}

	@Test
	public void citySpinnersListTheServersLocations() {
		// Both screens hold a city spinner fed by the same locations, so the same checks are run
		// on each.
		for (Class<? extends Activity> screen : new Class[] { RegistrationFragmentActivity.class, SettingsFragmentActivity.class }) {
			Spinner city = TestSupport.citySpinner(Robolectric.buildActivity(screen).setup().get());
			// Column 1 of each spinner row's cursor holds the city name, and the rows keep the
			// server's order.
			assertEquals(2, city.getCount());
			assertEquals("Springfield", ((Cursor) city.getItemAtPosition(0)).getString(1));
			assertEquals("Riverton", ((Cursor) city.getItemAtPosition(1)).getString(1));
		}
	}

	@Test
	public void settingsSaveUpdatesTheServerAndAChangedPhoneNumberLeadsToVerification() throws Exception {
		String email = TestSupport.registerUser("(555) 555-0140");
		SettingsFragmentActivity activity = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
		TestSupport.citySpinner(activity);
		assertEquals("Ada", ((EditText) activity.findViewById(R.id.first_name)).getText().toString());

		// a date of birth under 18 is refused and not saved
		TestSupport.pickBirthDate(activity, Calendar.getInstance().get(Calendar.YEAR) - 10);
		TestSupport.waitForDialog("You must be at least 18 years old");
		TestSupport.tapOk();

		TestSupport.type(activity, R.id.first_name, "Augusta");
		TestSupport.clickAction(activity, "Save");
		TestSupport.waitForDialog("Setting Saved.");
		TestSupport.tapOk();
		assertEquals("Augusta", TestSupport.server().user(email).get("first-name"));
		assertTrue(MeldaDexPreferences.getSharedPreferences(app).getLong("dob", 0) < TestSupport.adultsBornBefore());
		// With the phone number unchanged, saving starts no verification screen.
		assertNull(shadowOf(activity).peekNextStartedActivity());

		// A changed number is saved, leads to phone verification and makes the server issue a code
		// for the new number.
		TestSupport.type(activity, R.id.phone_number, "(555) 555-0141");
		TestSupport.clickAction(activity, "Save");
		TestSupport.waitForDialog("Setting Saved.");
		TestSupport.tapOk();
		assertEquals(PhoneNumberVerificationActivity.class.getName(), TestSupport.nextActivity(activity));
		assertTrue(TestSupport.server().verificationCode("(555) 555-0141") != null);

		// a refused update tells the handler the server's status
		MeldaDexPreferences.getSharedPreferences(app).edit().putString("session-token", "stale")
				.putString("password", "wrong-password").commit();
		// LastWhat records the message the request hands its handler; with a stale token and wrong
		// password the request reports 10, with the server's 401 status attached.
		TestSupport.LastWhat refused = new TestSupport.LastWhat();
		new UserProfileUpdateRequest(app, refused).start();
		assertEquals(10, refused.await());
		assertEquals(401, refused.responseCode);
	}

	@Test
	public void deviceTokenIsKeptByTheServerAndTheRegistrationIdInPrefs() throws Exception {
		String userId = TestSupport.server().user(TestSupport.registerUser("(555) 555-0150")).get("user-id");
		// A null handler is passed, so nothing reports back; join waits for the request's thread
		// to end before the server and preferences are read.
		UpdateDeviceTokenRequest request = new UpdateDeviceTokenRequest(app, null, "device-token-1");
		request.start();
		request.join();
		assertEquals("device-token-1", TestSupport.server().deviceToken(userId).get("token"));
		// The server stores the token with type "1", and the same token is kept under
		// PROPERTY_REG_ID.
		assertEquals("1", TestSupport.server().deviceToken(userId).get("type"));
		assertEquals("device-token-1", MeldaDexPreferences.getSharedPreferences(app)
				.getString(MeldaDexPreferences.PROPERTY_REG_ID, null));
	}
}
