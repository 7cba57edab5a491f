/*
 * Collects a verification code, stores it in shared preferences, then runs a background request
 * that reports back through a Handler. Each click shows a progress dialog, commits the code and
 * starts a PhoneNumberVerificationCodeRequest with the current static handler. The handler
 * dismisses that dialog and shows one of two alerts. On failure the user may stay and retry, or
 * leave. On success the user can only leave. Leaving starts RootViewActivity and finishes this
 * screen.
 */
package com.meldadex.meldadex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.service.PhoneNumberVerificationCodeRequest;
import com.meldadex.meldadex.service.ThreadedRequest;

public class PhoneNumberVerificationActivity extends Activity {
	/**
	 * The id is passed to onCreateDialog and removeDialog to pick which managed dialog is built or
	 * discarded.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_ERROR = 1;

	/**
	 * This is static and replaced on each onCreate. A request gets whichever handler is current
	 * when the button is clicked; a reply reaching the handler of a screen that has since been
	 * destroyed goes on to the current one.
	 */
	private static Handler mHandler;

	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_number_verification);
		setupHandler();

		final TextView txtPhoneNumberVerificationPinEntry = findViewById(R.id.txtPhoneNumberVerificationPinEntry);

		final View btnSubmitPhoneNumberVerificationCode = findViewById(R.id.submitPhoneNumberVerificationCode);
		btnSubmitPhoneNumberVerificationCode
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new dialog is made on each click and the field keeps only the latest.
						// On a second click before a reply arrives, the handler can dismiss only
						// the second dialog.
						progressDialog = new ProgressDialog(
								PhoneNumberVerificationActivity.this);
						progressDialog.setMessage("Saving ...");
						progressDialog.show();

						SharedPreferences.Editor editor = MeldaDexPreferences
								.getSharedPreferences(
										MeldaDexApplication
												.getAppContext()).edit();

						editor.putString("verification-code",
								txtPhoneNumberVerificationPinEntry.getText()
										.toString());
						// commit() writes synchronously, so the code is stored before req.start()
						// runs below.
						editor.commit();

						PhoneNumberVerificationCodeRequest req = new PhoneNumberVerificationCodeRequest(
								PhoneNumberVerificationActivity.this, mHandler);
						req.start();

					}
				});

	}

	public void onResume() {
		super.onResume();
		MeldaDexApplication application = (MeldaDexApplication) getApplication();
		application.trackView(" PhoneNumber Verification View");
	}

	/**
	 * Builds a managed dialog for the given id. Any id other than the two constants returns null.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch(id) {
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage("Please wait...");
			dialog = progress;
			break;
		case DIALOG_ERROR:
			dialog = new AlertDialog.Builder(this).setMessage(
					"An error has occured. Please try again.")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface a_dialog,
										final int which) {
									// removeDialog discards the cached instance rather than hiding
									// it, so a later request for DIALOG_ERROR builds a fresh
									// dialog.
									removeDialog(DIALOG_ERROR);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface a_dialog) {
							removeDialog(DIALOG_ERROR);
						}
					}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void setupHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				// A destroyed screen cannot show dialogs. If a newer screen has set the static
				// handler, the message is passed on to it. If this handler is still the current
				// one, the message is dropped.
				if (isDestroyed()) {
					if (mHandler != this) {
						mHandler.handleMessage(msg);
					}
					return;
				}

				// A click on this screen created progressDialog, unless the request began on a screen
				// since recreated. Every message, success or failure, dismisses it.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Any what value other than ThreadedRequest.SUCCESS takes the failure branch,
				// whatever the specific code.
				if (msg.what != ThreadedRequest.SUCCESS) {

					new AlertDialog.Builder(PhoneNumberVerificationActivity.this)
							.setTitle("An error occurred")
							.setMessage(
									"An error has occurred processing your request. Verify code and try again?")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												final int which) {
											// "Yes" only closes the alert and leaves the screen
											// and its entered code in place, so the user can edit
											// the code and submit again.
											dialog.dismiss();
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												final int which) {
											// "No" abandons verification and sends the user to
											// RootViewActivity. finish() then takes this screen
											// off the back stack.
											dialog.dismiss();
											setResult(RESULT_CANCELED);
											PhoneNumberVerificationActivity.this
													.startActivity(new Intent(
															PhoneNumberVerificationActivity.this,
															RootViewActivity.class));
											finish();

										}
									}).show();

				} else {
					removeDialog(DIALOG_PROGRESS);
					new AlertDialog.Builder(PhoneNumberVerificationActivity.this)
							.setMessage("Setting Saved.")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												final int which) {
											dialog.dismiss();
											setResult(RESULT_CANCELED);
											PhoneNumberVerificationActivity.this
													.startActivity(new Intent(
															PhoneNumberVerificationActivity.this,
															RootViewActivity.class));
											finish();

										}
									}).show();

				}
				super.handleMessage(msg);
			}
		};
	}

}
