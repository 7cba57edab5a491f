package com.meldadex.meldadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meldadex.meldadex.activity.LoadingActivity;
import com.meldadex.meldadex.activity.LoginActivity;
import com.meldadex.meldadex.activity.RegistrationOptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher routes a new user and a signed-out user. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRouteTest {

	private Intent launch() {
		MeldaDexApplication app = (MeldaDexApplication) RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		return shadowOf(loading).getNextStartedActivity();
	}

	@Test
	public void newUserReachesRegistrationOptions() {
		Intent next = launch();
		assertEquals(RegistrationOptionActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(RegistrationOptionActivity.class, next).setup();
	}

	@Test
	public void loggedInUserWithoutAutoLogonReachesLogin() {
		MeldaDexPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("LOGGED_IN", true).commit();
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
	}
}
