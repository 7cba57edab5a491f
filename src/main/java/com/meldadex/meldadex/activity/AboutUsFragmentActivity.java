/*
 * Shows the app name followed by the build's version name, and opens the terms of service in
 * WebPageActivity. Each resume reports this screen to the application's view tracking.
 */
package com.meldadex.meldadex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldadex.meldadex.BuildConfig;
import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;

/**
 * About the app, with its version, and the way to the terms of service.
 */
public class AboutUsFragmentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs first, so BaseFragmentActivity records this screen as the top
		// activity before the layout is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);

		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " "
				+ BuildConfig.VERSION_NAME);

		findViewById(R.id.terms_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsFragmentActivity.this, WebPageActivity.class);
				// The terms URL is passed as Intent.EXTRA_TEXT, so the receiving screen has to
				// read it under that key.
				intent.putExtra(Intent.EXTRA_TEXT, MeldaDexPreferences.URL_TERMS_AND_CONDITIONS);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		// This runs on every resume, so coming back to this screen counts as another view.
		super.onResume();
		((MeldaDexApplication) getApplication()).trackView("About View");
	}
}
