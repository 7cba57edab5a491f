/*
 * Serves as the launch screen and decides which screen the user sees first. If auto-logon is
 * enabled, it runs a LoginRequest and sends a SUCCESS result to RootViewActivity and any other
 * result to LoginActivity. Otherwise the LOGGED_IN flag chooses between LoginActivity and
 * RegistrationOptionActivity. Each launch also stores the application context in a static field
 * and starts a silent social sign-in. The activity finishes on pause, so it never stays in the
 * back stack.
 */
package com.meldadex.meldadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.SocialHelper;
import com.meldadex.meldadex.service.LoginRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

/**
 * Loading Screen when app is started
 */
public class LoadingActivity extends Activity {
	/**
	 * State variable for application context
	 */
	public static Context contextOfApplication;
	/**
	 * Thread handler for executing server requests
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading_dialog);
		// This holds the application context rather than the activity, so code that calls
		// getContextOfApplication is not tied to this screen's lifetime.
		contextOfApplication = getApplicationContext();

		initHandler();

		// This runs on every creation, whichever branch onResume takes next.
		SocialHelper.newInstance(this, null).signInSilent();
	}

	public static Context getContextOfApplication() {
		return contextOfApplication;
	}

	/**
	 * Initialize the thread handler
	 */
	private void initHandler() {
		// The handler is built on the main thread, so handleMessage already runs there and each
		// runOnUiThread call runs its Runnable at once.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every code other than SUCCESS, whether an error or a denial, falls back to the
				// manual login screen.
				switch (msg.what) {
					case ThreadedRequest.SUCCESS:
						runOnUiThread(new Runnable() {
							// Start root view activity
							public void run() {
								Intent main = new Intent(LoadingActivity.this,
										RootViewActivity.class);
								startActivity(main);
							}
						});
						break;
					default:
						runOnUiThread(new Runnable() {
							// Start login activity
							public void run() {
								Intent intent = new Intent(LoadingActivity.this,
										LoginActivity.class);
								startActivity(intent);
							}
						});
						break;
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(this);
		// Start automatic auth if applicable
		if (preferences.getBoolean("autologon-enabled", false)
				&& preferences.getBoolean("LOGGED_IN", true)) {
			// The handler is passed to the request so its result code reaches handleMessage above.
			// Posting it means the request starts only after onResume returns.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					new LoginRequest(LoadingActivity.this, mHandler).start();

				}
			});
			// Start login else registration
		} else if (preferences.getBoolean("LOGGED_IN", false)) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, RegistrationOptionActivity.class);
			startActivity(intent);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing once another activity covers this one means pressing Back never returns to the
		// loading screen.
		finish();
	}

}
