package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.EditText;

import backend.BackendStandIn;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.meldadex.meldadex.activity.LoadingActivity;
import com.meldadex.meldadex.activity.LoginActivity;
import com.meldadex.meldadex.activity.PhoneNumberVerificationActivity;
import com.meldadex.meldadex.activity.RegistrationFragmentActivity;
import com.meldadex.meldadex.activity.RootViewActivity;
import com.meldadex.meldadex.activity.WebPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Email sign-in, forgot password, Facebook sign-in, silent social sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Application context used to read and clear the app's shared preferences through
	 * MeldaDexPreferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * FacebookSdk's current token is static, so a token set by signInForTest in one test would
	 * otherwise still be signed in for the next.
	 */
	@After
	public void signOutOfFacebook() {
		FacebookSdk.signOut();
	}

	/** The login screen as the app reaches it, after LoadingActivity (whose own start is dropped). */
	private LoginActivity login() {
		// Robolectric keeps one list of started activities for the whole app, so LoadingActivity's
		// own route is cleared here. Otherwise a later nextActivity call could return that route
		// instead of what the login screen starts.
		shadowOf(Robolectric.buildActivity(LoadingActivity.class).setup().get()).clearNextStartedActivities();
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private LoginActivity signIn(String email, String password) {
		LoginActivity activity = login();
		TestSupport.type(activity, R.id.username_field, email);
		TestSupport.type(activity, R.id.password, password);
		activity.findViewById(R.id.login_button).performClick();
		// The condition is already true, so this only idles the main looper once: it does not wait
		// for the server's reply, and callers wait on a dialog or activity themselves.
		TestSupport.waitFor(() -> true);
		return activity;
	}

	@Test
	public void emailSignInReachesEventListAndAWrongPasswordShowsLoginError() throws Exception {
		String email = TestSupport.registerUser("(555) 555-0210");
		// registerUser leaves the new user's profile and password in shared preferences; clearing
		// them means the sign-ins below depend only on the typed fields.
		MeldaDexPreferences.clearSharedPreferences(app);

		signIn(email, "wrong-password");
		TestSupport.waitForDialog("Login Error");

		// "secret1" is the password registerUser stored on the server.
		assertEquals(RootViewActivity.class.getName(), TestSupport.nextActivity(signIn(email, "secret1")));
		assertEquals(true, MeldaDexPreferences.getSharedPreferences(app).getBoolean("LOGGED_IN", false));
	}

	@Test
	public void emptyOrMalformedEmailSendsNoRequest() {
		signIn("", "secret1");
		// One looper pass after the click: no dialog means the app stopped before sending
		// anything.
		assertNull(ShadowDialog.getLatestDialog());

		// An address without a domain suffix; the app is expected to colour the field red rather
		// than send the request.
		LoginActivity activity = signIn("ada@example", "secret1");
		assertEquals(Color.RED, ((EditText) activity.findViewById(R.id.username_field)).getCurrentTextColor());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void unreachableServerShowsConnectionError() {
		TestSupport.stopServer();
		signIn("ada@example.com", "secret1");
		TestSupport.waitForDialog("Connection Error");
	}

	@Test
	public void forgotPasswordOpensTheResetPage() {
		LoginActivity activity = login();
		activity.findViewById(R.id.forgot_password).performClick();
		// Read without waiting, so the click must start the page directly rather than after
		// background work.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
		assertEquals(MeldaDexPreferences.URL_FORGOT_PASSWORD,
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// backing out of the page leaves the login screen open
		shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
		assertFalse(MeldaDexPreferences.getSharedPreferences(app).getBoolean("LOGGED_IN", false));
	}

	@Test
	public void facebookSignInRegistersAnUnknownTokenThenSignsItIn() throws Exception {
		TestSupport.loadLocations();
		String email = "alan." + System.nanoTime() + "@example.com";
		FacebookSdk.signInForTest("fb-42", "Alan", "Turing", email);

		LoginActivity first = login();
		// No stored user holds this token yet, so facebookSignIn replies with an empty session
		// token and the app is expected to open registration.
		first.findViewById(R.id.signinFacebook).performClick();
		Intent registration = TestSupport.nextIntent(first);
		assertEquals(RegistrationFragmentActivity.class.getName(), registration.getComponent().getClassName());

		RegistrationFragmentActivity register = Robolectric.buildActivity(RegistrationFragmentActivity.class, registration)
				.setup().get();
		assertEquals("Alan", ((EditText) register.findViewById(R.id.first_name)).getText().toString());
		assertEquals(email, ((EditText) register.findViewById(R.id.email)).getText().toString());
		// fillRegistration overwrites the prefilled names but keeps this email, so the account is
		// tied to the Facebook address.
		TestSupport.fillRegistration(register, email);
		TestSupport.clickAction(register, "Register");
		assertEquals(PhoneNumberVerificationActivity.class.getName(), TestSupport.nextActivity(register));

		LoginActivity second = login();
		second.findViewById(R.id.signinFacebook).performClick();
		assertEquals(RootViewActivity.class.getName(), TestSupport.nextActivity(second));
	}

	@Test
	public void facebookSignInWithTheServerDownShowsLoginError() {
		FacebookSdk.signInForTest("fb-43", "Alan", "Turing", "alan@example.com");
		TestSupport.stopServer();
		login().findViewById(R.id.signinFacebook).performClick();
		TestSupport.waitForDialog("Login Error");
		// A failed Facebook sign-in must also drop the SDK's current token.
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void silentSocialSignInSendsTheCurrentTokenToTheServer() throws Exception {
		BackendStandIn server = TestSupport.server();
		String email = TestSupport.registerUser("(555) 555-0220");
		FacebookSdk.signInForTest("fb-44", "Ada", "Lovelace", email);
		String token = AccessToken.getCurrentAccessToken().getToken();

		// Only starting LoadingActivity is needed; its silent sign-in sends the token without any
		// click.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// keepSocialToken sets fb-access-token on the user only for a signed-in request of type 0,
		// so a match proves the update reached the server.
		TestSupport.waitFor(() -> token.equals(server.user(email).get("fb-access-token")));
		assertEquals(token, MeldaDexPreferences.getSharedPreferences(app).getString("fb-access-token", null));
		// the request is logged without the Basic credentials
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// "Basic " would appear only if the Authorization header value had been written to the
			// log.
			assertFalse(item.msg, item.msg.contains("Basic "));
		}
	}
}
