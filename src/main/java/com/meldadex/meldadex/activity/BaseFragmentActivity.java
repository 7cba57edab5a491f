package com.meldadex.meldadex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.meldadex.meldadex.MeldaDexApplication;

/**
 * Base of the app's action bar screens: each records itself as the topmost activity.
 */
public class BaseFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MeldaDexApplication.topActivity = this;
	}
}
