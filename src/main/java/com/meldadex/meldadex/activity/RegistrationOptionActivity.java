/*
 * Gives a new user two buttons, each of which starts one screen: RegistrationFragmentActivity to
 * create an account, or LoginActivity to sign in. This screen never calls finish, so Back from
 * either one returns here.
 */
package com.meldadex.meldadex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldadex.meldadex.R;

/**
 * First screen of a new user: register, or sign in to an existing account.
 */
public class RegistrationOptionActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Calling super first lets BaseFragmentActivity mark this screen as the top activity.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_option);

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RegistrationOptionActivity.this, RegistrationFragmentActivity.class));
			}
		});

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RegistrationOptionActivity.this, LoginActivity.class));
			}
		});
	}
}
