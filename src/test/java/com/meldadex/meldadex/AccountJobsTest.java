package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.meldadex.meldadex.activity.PhoneNumberVerificationActivity;
import com.meldadex.meldadex.activity.RegistrationFragmentActivity;
import com.meldadex.meldadex.activity.RootViewActivity;
import com.meldadex.meldadex.activity.SettingsFragmentActivity;
import com.meldadex.meldadex.service.UpdateDeviceTokenRequest;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3, 4, 9, 14 and 18: registration, phone verification, cities, settings, device token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void loadCities() throws Exception {
		Backend.loadLocations();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static Spinner citySpinner(Activity activity) {
		Spinner city = activity.findViewById(R.id.city);
		Backend.waitFor(() -> city.getCount() > 0);
		return city;
	}

	private static String nextActivity(Activity activity) {
		Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void waitForDialog(String text) {
		Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && Backend.latestDialogText().contains(text));
	}

	private static void tapOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Backend.waitFor(() -> true);
	}

	private RegistrationFragmentActivity register(String email) {
		RegistrationFragmentActivity activity = Robolectric.buildActivity(RegistrationFragmentActivity.class).setup().get();
		citySpinner(activity).setSelection(0);
		type(activity, R.id.first_name, "Grace");
		type(activity, R.id.last_name, "Hopper");
		type(activity, R.id.phone_number, "(555) 555-0120");
		type(activity, R.id.email, email);
		type(activity, R.id.password, "secret1");
		type(activity, R.id.confirm_pwd, "secret1");
		((Spinner) activity.findViewById(R.id.gender)).setSelection(2);
		((ToggleButton) activity.findViewById(R.id.agreetos)).setChecked(true);
		Backend.clickAction(activity, "Register");
		return activity;
	}

	@Test
	public void registrationReachesPhoneVerificationAndRefusesTheSameEmailAgain() throws Exception {
		String email = "grace." + System.nanoTime() + "@example.com";
		RegistrationFragmentActivity first = register(email);
		assertEquals(PhoneNumberVerificationActivity.class.getName(), nextActivity(first));
		Map<String, String> user = Backend.server().user(email);
		assertEquals(user.get("user-id"), MeldaDexPreferences.getSharedPreferences(app).getString("user-id", null));
		assertEquals(user.get("session-token"), MeldaDexPreferences.getSharedPreferences(app).getString("session-token", null));
		assertEquals("1", user.get("gender"));

		register(email);
		waitForDialog("Account exists");
	}

	@Test
	public void phoneVerificationWithTheIssuedCodeReachesEventList() throws Exception {
		String email = Backend.registerUser("(555) 555-0130");
		PhoneNumberVerificationActivity activity = Robolectric.buildActivity(PhoneNumberVerificationActivity.class).setup().get();

		type(activity, R.id.txtPhoneNumberVerificationPinEntry, "wrong");
		activity.findViewById(R.id.submitPhoneNumberVerificationCode).performClick();
		waitForDialog("Verify code and try again?");

		type(activity, R.id.txtPhoneNumberVerificationPinEntry, Backend.server().verificationCode("(555) 555-0130"));
		activity.findViewById(R.id.submitPhoneNumberVerificationCode).performClick();
		waitForDialog("Setting Saved.");
		tapOk();
		assertEquals(RootViewActivity.class.getName(), nextActivity(activity));
		assertEquals("1", Backend.server().user(email).get("phone-number-validated"));
	}

	@Test
	public void citySpinnersListTheServersLocations() {
		for (Class<? extends Activity> screen : new Class[] { RegistrationFragmentActivity.class, SettingsFragmentActivity.class }) {
			Spinner city = citySpinner(Robolectric.buildActivity(screen).setup().get());
			assertEquals(2, city.getCount());
			assertEquals("Springfield", ((Cursor) city.getItemAtPosition(0)).getString(1));
			assertEquals("Riverton", ((Cursor) city.getItemAtPosition(1)).getString(1));
		}
	}

	@Test
	public void settingsSaveUpdatesTheServerAndAChangedPhoneNumberLeadsToVerification() throws Exception {
		String email = Backend.registerUser("(555) 555-0140");
		SettingsFragmentActivity activity = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
		citySpinner(activity);
		assertEquals("Ada", ((EditText) activity.findViewById(R.id.first_name)).getText().toString());

		type(activity, R.id.first_name, "Augusta");
		Backend.clickAction(activity, "Save");
		waitForDialog("Setting Saved.");
		tapOk();
		assertEquals("Augusta", Backend.server().user(email).get("first-name"));
		assertNull(shadowOf(activity).peekNextStartedActivity());

		type(activity, R.id.phone_number, "(555) 555-0141");
		Backend.clickAction(activity, "Save");
		waitForDialog("Setting Saved.");
		tapOk();
		assertEquals(PhoneNumberVerificationActivity.class.getName(), nextActivity(activity));
		assertTrue(Backend.server().verificationCode("(555) 555-0141") != null);
	}

	@Test
	public void deviceTokenIsKeptByTheServerAndTheRegistrationIdInPrefs() throws Exception {
		String userId = Backend.server().user(Backend.registerUser("(555) 555-0150")).get("user-id");
		UpdateDeviceTokenRequest request = new UpdateDeviceTokenRequest(app, null, "device-token-1");
		request.start();
		request.join();
		assertEquals("device-token-1", Backend.server().deviceToken(userId).get("token"));
		assertEquals("1", Backend.server().deviceToken(userId).get("type"));
		assertEquals("device-token-1", MeldaDexPreferences.getSharedPreferences(app)
				.getString(MeldaDexPreferences.PROPERTY_REG_ID, null));
	}
}
