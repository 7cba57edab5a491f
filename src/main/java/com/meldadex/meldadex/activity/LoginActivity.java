/*
 * Logs the user in either with email and password or through the Facebook SDK. The login button
 * sends LOGIN to mHandler; loginRequest validates the fields, stores them in preferences and
 * starts a LoginRequest, whose result code returns to the same handler to set LOGGED_IN and open
 * RootViewActivity or show an error dialog. A Facebook login stores the token, fetches the profile
 * with a Graph request, saves the names and email, and starts a FacebookSignInRequest. Its result
 * goes to mFBServerHandler, which opens registration when no session token is stored and the root
 * view otherwise. Dialogs use the legacy showDialog and onCreateDialog ids.
 */
package com.meldadex.meldadex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.R;
import com.meldadex.meldadex.service.FacebookSignInRequest;
import com.meldadex.meldadex.service.LoginRequest;
import com.meldadex.meldadex.service.ThreadedRequest;
import com.meldadex.meldadex.service.UpdateSocialTokenRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * This message code shares mHandler with the ThreadedRequest result codes, so it must stay
	 * different from them.
	 */
	private static final int LOGIN = 0;

	private EditText userNameEditText;
	private EditText passwordEditText;

	/**
	 * These ids go to showDialog and removeDialog and are mapped to dialogs in onCreateDialog.
	 * CONNECTION_ERROR_DIALOG continues the same numbering.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_SUCCESS = 1;
	private static final int DIALOG_ERROR = 2;
	private final int CONNECTION_ERROR_DIALOG = 3;
	private String _FacebookUserId = null;
	private AccessToken _FacebookAccessToken;
	private String _FacebookProfileImageUrl = null;
	private String _FacebookEmail = null;
	private String _FacebookFirstName = null;
	private String _FacebookLastName = null;
	private Context _context;
	/**
	 * This flag makes onResume attempt auto-login only once per activity instance. Without it, the
	 * login would run again on returning from the forgot-password or registration screens.
	 */
	private boolean loginRequest = true;
	/**
	 * onActivityResult hands activity results to this manager, which is how the callback
	 * registered on the Facebook button gets its outcome.
	 */
	private CallbackManager mCallbackManager;
	private Boolean _isOpen;
	private ProfileTracker _profileTracker;
	private Handler mHandler;
	private Handler mSocialHandler;
	private Handler mFBServerHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_screen);

		// This result stays in place unless a login succeeds. Success sets RESULT_CANCELED, so a
		// caller can tell the two apart.
		setResult(RESULT_FIRST_USER);

		userNameEditText = this.findViewById(R.id.username_field);
		userNameEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Typing in the field resets the red colour that loginRequest sets on a bad
				// format.
				userNameEditText.setTextColor(Color.BLACK);
				return false;
			}
		});

		passwordEditText = this.findViewById(R.id.password);

		initHandler();

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(LOGIN);
			}
		});

		findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, WebPageActivity.class);
				intent.putExtra(Intent.EXTRA_TEXT, MeldaDexPreferences.URL_FORGOT_PASSWORD);
				// The two screens use request codes 2 and 1. Only code 1 (registration) gets
				// special handling in onActivityResult.
				startActivityForResult(intent, 2);
			}
		});

		findViewById(R.id.register_user).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						RegistrationFragmentActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		// Facebook
		mCallbackManager = CallbackManager.Factory.create();

		LoginButton loginButton = findViewById(R.id.signinFacebook);
		// The email permission is what allows the Graph response below to include an email field.
		loginButton.setReadPermissions(Arrays.asList("email"));
		loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d("Facebook", "Facebook login success");
				// This id is replaced later by the id read in the Graph callback.
				_FacebookUserId = loginResult.getAccessToken()
						.getUserId();
				_FacebookAccessToken = loginResult.getAccessToken();
				Log.i("Social Helper", "Logged in...");
				SharedPreferences.Editor editor = MeldaDexPreferences.getSharedPreferences().edit();
				// The expiry is stored as the Date's toString text, the same form
				// UpdateSocialTokenRequest receives in facebookLoginStateChange.
				editor.putString("fb-access-token", _FacebookAccessToken.getToken());
				editor.putString("fb-expiration", _FacebookAccessToken.getExpires().toString());
				editor.commit();
				// The SDK's ProfileTracker begins tracking when it is constructed. This one only
				// logs the current profile id.
				_profileTracker = new ProfileTracker() {
					@Override
					protected void onCurrentProfileChanged(
							Profile oldProfile,
							Profile currentProfile) {
						Profile profile = Profile.getCurrentProfile();
						if (profile != null) {
							Log.d("Facebook ID: ", profile.getId());

						}
					}
				};


				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(
									JSONObject object,
									GraphResponse response) {
								Log.i("LoginActivity",
										response.toString());

								Bundle bFacebookData = getFacebookData(object);
								// Bundle.getString returns null for fields the response left out.
								// Writing null through putString then removes that preference key.
								_FacebookEmail = bFacebookData.getString("email");
								_FacebookFirstName = bFacebookData.getString("first_name");
								_FacebookLastName = bFacebookData.getString("last_name");
								_FacebookUserId = bFacebookData.getString("idFacebook");
								_FacebookProfileImageUrl = bFacebookData
										.getString("profile_pic");

								// Registration fills its fields from these when the server knows
								// no account for the token.
								SharedPreferences.Editor profileEditor = MeldaDexPreferences
										.getSharedPreferences(LoginActivity.this).edit();
								profileEditor.putString("first-name", _FacebookFirstName);
								profileEditor.putString("last-name", _FacebookLastName);
								profileEditor.putString("email", _FacebookEmail);
								profileEditor.commit();


								Log.i("INFO", "Facebook logged in");

								// The progress dialog stays open until mFBServerHandler removes it
								// on SUCCESS.
								showDialog(DIALOG_PROGRESS);
								new FacebookSignInRequest(
										LoginActivity.this,
										mFBServerHandler).start();

							}
						});
				Bundle parameters = new Bundle();
				// These field names match the keys getFacebookData reads. "location" comes back as
				// an object whose "name" is copied.
				parameters.putString(
						"fields",
						"id, first_name, last_name, email,gender, birthday, location");
				request.setParameters(parameters);
				request.executeAsync();

			}

			@Override
			public void onCancel() {
				Log.i("Facebook",
						"Facebook login cancelled");
			}

			@Override
			public void onError(FacebookException e) {
				Log.e("Facebook",
						String.format("Error: %s",
								e.toString()));

				// This sends HTTP_ACCESS_DENIED to mSocialHandler, whose default branch shows the
				// error dialog.
				facebookLoginStateChange(false);
			}
		});
	}

	/**
	 * A true value sends the stored token and expiry to the server and then signals SUCCESS. A
	 * false value signals HTTP_ACCESS_DENIED. In this class only onError calls it, and always with
	 * false.
	 */
	private void facebookLoginStateChange(boolean isOpen) {

		if (isOpen) {

			new UpdateSocialTokenRequest(_context, null,
					_FacebookAccessToken.getToken(),
					_FacebookAccessToken.getExpires()
							.toString(),
					0)
					.start();

			if (mSocialHandler != null) {

				Message msg = new Message();
				msg.what = ThreadedRequest.SUCCESS;
				mSocialHandler.sendMessage(msg);
			}
		} else {

			if (mSocialHandler != null) {

				Message msg = new Message();
				msg.what = ThreadedRequest.HTTP_ACCESS_DENIED;
				mSocialHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Returns null if "id" is missing or if any field read throws. Otherwise it holds the id, a
	 * 300 by 300 profile picture URL built from the id, and each optional field that is present.
	 * For example, {"id":"42","first_name":"A"} gives idFacebook "42", first_name "A", a picture
	 * URL for 42, and no email key.
	 */
	public Bundle getFacebookData(JSONObject object) {

		try {
			Bundle bundle = new Bundle();
			String id = object.getString("id");

			try {
				URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=300&height=300");
				Log.i("profile_pic", profile_pic + "");
				bundle.putString("profile_pic", profile_pic.toString());

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}

			bundle.putString("idFacebook", id);
			if (object.has("first_name"))
				bundle.putString("first_name", object.getString("first_name"));
			if (object.has("last_name"))
				bundle.putString("last_name", object.getString("last_name"));
			if (object.has("email"))
				bundle.putString("email", object.getString("email"));
			if (object.has("gender"))
				bundle.putString("gender", object.getString("gender"));
			if (object.has("birthday"))
				bundle.putString("birthday", object.getString("birthday"));
			if (object.has("location"))
				bundle.putString("location", object.getJSONObject("location").getString("name"));

			return bundle;
		} catch (Exception exception) {
			Log.d("Facebook Data", String.format("Error: %s",
					exception.toString()));
			return null;
		}

	}

	/**
	 * Initialize the thread handler
	 */
	private void initHandler() {
		// This one handler takes the LOGIN code from the button as well as the result codes from
		// every LoginRequest this activity starts.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case LOGIN:
						// A null result means validation passed and the request has started. A
						// non-null result is a validation message, in which case no dialog opens.
						if (loginRequest() == null) {
							showDialog(DIALOG_PROGRESS);
						}
						break;
					case ThreadedRequest.SUCCESS:
						removeDialog(DIALOG_PROGRESS);
						LoginActivity.this.setResult(RESULT_CANCELED);
						SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(LoginActivity.this);
						SharedPreferences.Editor editor = preferences.edit();
						// LoadingActivity reads this flag on the next launch to choose between the
						// login screen and the registration options.
						editor.putBoolean("LOGGED_IN", true);
						editor.commit();

						Intent main = new Intent(LoginActivity.this, RootViewActivity.class);
						startActivity(main);
						LoginActivity.this.finish();
						break;
					// Only a connection failure gets its own dialog. Every other code is shown as
					// wrong email or password.
					case ThreadedRequest.CONNECTION_ERROR:
						removeDialog(DIALOG_PROGRESS);
						showDialog(CONNECTION_ERROR_DIALOG);
						break;
					default:
						removeDialog(DIALOG_PROGRESS);
						showDialog(DIALOG_ERROR);
						break;
				}

				super.handleMessage(msg);
			}
		};

		mSocialHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case ThreadedRequest.SUCCESS:
						removeDialog(DIALOG_PROGRESS);

						SharedPreferences preferences = MeldaDexPreferences
								.getSharedPreferences(LoginActivity.this);
						String sessionToken = preferences
								.getString("session-token", null);

						if ((sessionToken == null)
								|| sessionToken.equals("")) {
							Intent main = new Intent(
									LoginActivity.this,
									RegistrationFragmentActivity.class);
							startActivity(main);
						} else {
							Intent main = new Intent(LoginActivity.this,
									RootViewActivity.class);
							startActivity(main);
							LoginActivity.this.finish();
						}

						LoginActivity.this.finish();
						break;
					default:

						showDialog(DIALOG_ERROR);
						break;
				}

				super.handleMessage(msg);
			}
		};

		// This handler receives the messages from facebookLoginStateChange. SUCCESS opens the
		// progress dialog and anything else opens the error dialog.
		mSocialHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

					case ThreadedRequest.SUCCESS:
						showDialog(DIALOG_PROGRESS);
						break;

					default:
						showDialog(DIALOG_ERROR);
						break;
				}

				super.handleMessage(msg);
			}
		};
		mFBServerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case ThreadedRequest.SUCCESS:
						removeDialog(DIALOG_PROGRESS);

						SharedPreferences preferences = MeldaDexPreferences
								.getSharedPreferences(LoginActivity.this);
						String sessionToken = preferences
								.getString("session-token", null);

						// onResume resets session-token to empty, so an empty value here means
						// nothing has stored a token since then. That case goes to registration,
						// which prefills from the saved profile fields.
						if ((sessionToken == null)
								|| sessionToken.equals("")) {
							Intent main = new Intent(
									LoginActivity.this,
									RegistrationFragmentActivity.class);
							startActivity(main);
							LoginActivity.this.finish();
						} else {
							Intent main = new Intent(LoginActivity.this,
									RootViewActivity.class);
							startActivity(main);
							LoginActivity.this.finish();
						}

						LoginActivity.this.finish();
						break;
					default:

						showDialog(DIALOG_ERROR);
						// Logging the SDK out after a failure returns the Facebook button to its
						// signed-out state, so the next attempt starts fresh.
						LoginManager.getInstance().logOut();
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
		SharedPreferences.Editor editor = preferences.edit();
		// Clearing the token on every resume means the checks in the Facebook handlers see only a
		// token stored after this point.
		editor.putString("session-token", "");
		editor.commit();
		MeldaDexApplication application = (MeldaDexApplication) getApplication();
		application.trackView("Login View");
		preferences = MeldaDexPreferences.getSharedPreferences(this);
		// Auto-login fills the fields with the stored email and password, then posts the request
		// with a progress dialog. The request's result comes back to mHandler like a manual login.
		if (loginRequest && preferences.getBoolean("autologon-enabled", false)) {
			userNameEditText.setText(preferences.getString("email", ""));
			passwordEditText.setText(preferences.getString("password", ""));
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showDialog(DIALOG_PROGRESS);
					new LoginRequest(LoginActivity.this, mHandler)
							.start();
				}
			});
			loginRequest = false;
		}
	}

	private String loginRequest() {
		SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		String text = userNameEditText.getText().toString().trim();
		if (text.length() > 0) {
			if (!text.contains("@") || !text.contains(".")
					|| text.lastIndexOf("@") > text.lastIndexOf(".")) {
				userNameEditText.setTextColor(Color.RED);
				return "Incorrect Format";
			}
			editor.putString("email", text);
		} else {
			return "Enter Username";
		}
		text = passwordEditText.getText().toString().trim();
		if (text.length() > 0) {
			editor.putString("password", text);
		} else {
			return "Enter Password";
		}
		editor.commit();

		new LoginRequest(this, mHandler).start();
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registration (request 1) answers RESULT_CANCELED once it has signed the user up
		if (resultCode != RESULT_CANCELED || requestCode != 1) {
			// Results other than a cancelled registration, including the Facebook login activity's
			// result, go to the CallbackManager so the SDK callback above fires.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		} else {
			SharedPreferences preferences = MeldaDexPreferences
					.getSharedPreferences(LoginActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			// A finished registration counts as logged in. This screen closes without opening the
			// root view itself.
			editor.putBoolean("LOGGED_IN", true);
			editor.commit();
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id and reuses the dialog afterwards. Each alert
		// removes itself on OK or cancel, so the next showDialog builds a fresh one.
		switch (id) {
			case DIALOG_PROGRESS:
				// The progress dialog has no buttons and stays up until a handler calls
				// removeDialog(DIALOG_PROGRESS).
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage("Please wait...");
				return dialog;
			case DIALOG_SUCCESS:
				return new AlertDialog.Builder(this)
						.setMessage("Successfully logged in")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										removeDialog(DIALOG_SUCCESS);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(DIALOG_SUCCESS);
							}
						}).create();
			case DIALOG_ERROR:
				return new AlertDialog.Builder(this)
						.setTitle("Login Error")
						.setMessage(
								"Your email or password is incorrect. Please try again.")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										removeDialog(DIALOG_ERROR);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(DIALOG_ERROR);
							}
						}).create();
			case CONNECTION_ERROR_DIALOG:
				return new AlertDialog.Builder(this)
						.setTitle("Connection Error")
						.setMessage(
								"Your device is not connected to the internet. Please connect your device and try again.")
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										removeDialog(CONNECTION_ERROR_DIALOG);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(CONNECTION_ERROR_DIALOG);
							}
						}).create();
		}
		return super.onCreateDialog(id);
	}

}
