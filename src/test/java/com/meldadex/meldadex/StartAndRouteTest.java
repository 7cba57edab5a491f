package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.meldadex.meldadex.activity.LoadingActivity;
import com.meldadex.meldadex.activity.LoginActivity;
import com.meldadex.meldadex.activity.RegistrationOptionActivity;
import com.meldadex.meldadex.activity.RootViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher routes a new user, a signed-out user, and signs in with auto-logon. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRouteTest {

	/**
	 * Returns the intent LoadingActivity started, waiting through TestSupport.nextIntent because
	 * routing can finish only after a server reply.
	 */
	private Intent launch() {
		MeldaDexApplication app = (MeldaDexApplication) RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		return TestSupport.nextIntent(loading);
	}

	private Intent launchWithAutoLogon(String password) throws Exception {
		// registerUser stores the profile with password "secret1"; the edit below then replaces
		// that password. commit writes synchronously, so the values are in place before launch
		// reads them.
		TestSupport.registerUser("(555) 555-0110");
		MeldaDexPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autologon-enabled", true).putBoolean("LOGGED_IN", true)
				.putString("password", password).commit();
		return launch();
	}

	@Test
	public void newUserReachesRegistrationOptions() {
		Intent next = launch();
		assertEquals(RegistrationOptionActivity.class.getName(), next.getComponent().getClassName());
		// Setting up the registration options screen checks that the routed intent can actually
		// start it.
		Robolectric.buildActivity(RegistrationOptionActivity.class, next).setup();
	}

	@Test
	public void loggedInUserWithoutAutoLogonReachesLogin() {
		MeldaDexPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("LOGGED_IN", true).commit();
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void autoLogonReachesEventList() throws Exception {
		assertEquals(RootViewActivity.class.getName(), launchWithAutoLogon("secret1").getComponent().getClassName());
	}

	@Test
	public void autoLogonWithWrongPasswordReachesLogin() throws Exception {
		assertEquals(LoginActivity.class.getName(), launchWithAutoLogon("wrong-password").getComponent().getClassName());
	}
}
