/*
 * Collects the server endpoints and the shared-preferences helpers used across the app. Endpoints
 * are built by string concatenation from URL_ROOT at class load, so changing the root changes
 * every derived URL. The preference helpers that name a file all use the same private file,
 * "preference.db". initializeVersion appends the installed version name to the user agent.
 */
package com.meldadex.meldadex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.meldadex.meldadex.activity.LoadingActivity;

public class MeldaDexPreferences {
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String GUEST_LIST_NATION_LOG_TAG = "GUEST_LIST_NATION_LOG";	
	
	public static final boolean _IS_PRODUCTION = true;
	/**
	 * The system property meldadex.url.root points the app at another server, such as the backend
	 * stand-in on this machine.
	 */
	public static final String URL_ROOT = System.getProperty("meldadex.url.root",
			"https://www.events-host.example/");
	public static final String URL_TERMS_AND_CONDITIONS = URL_ROOT
			+ "TermsOfService.aspx";
	public static final String URL_FORGOT_PASSWORD = URL_ROOT
			+ "PasswordResetRequest.aspx";
	/**
	 * Example: URL_RSVP is URL_ROOT + "component/gs-rest" + "/rsvps/xml", with no slash added
	 * between root and path, so URL_ROOT must end in one.
	 */
	public static final String URL_SERVER = URL_ROOT + "component/gs-rest";
	public static final String URL_REGISTRATION = URL_SERVER
			+ "/users/xml";
	public static final String URL_AUTHENTICATION = URL_SERVER
			+ "/users/auth/xml";
	public static final String URL_GET_LOCATION = URL_SERVER
			+ "/locations/xml";
	/**
	 * Brace segments such as {user_id} are placeholders that have to be replaced before a request
	 * is made.
	 */
	public static final String URL_REDEEM_TICKET = URL_SERVER
			+ "/redemption/{user_id}/{event_id}/{latitude}/{longitude}/xml";
	public static final String URL_GET_EVENTS = URL_SERVER
			+ "/events/{user_id}/{location_id}/xml";
	public static final String URL_RSVP = URL_SERVER + "/rsvps/xml";
	public static final String URL_UPDATE_DEVICETOKEN = URL_SERVER
			+ "/device_tokens/{user_id}/{token}/{type}/xml";
	public static final String URL_UPDATE_USER = URL_SERVER
			+ "/users/{user_id}/xml";
	//facebook
	public static final String URL_FACEBOOKAUTHENTICATION = URL_SERVER
			+ "/users/authfacebook/{user_id}/xml";
	public static final String URL_UPDATE_SOCIAL_TOKEN = URL_SERVER 
			+ "/tokenupdate/xml";
	public static final String URL_PHONE_NUMBER_VERIFICATION_CODE = URL_SERVER 
			+ "/users/verify-phonenumber-code/xml";
	
	
	/**
	 * Not final, because initializeVersion extends it, and each call appends the version again.
	 */
	public static String HTTP_USER_AGENT = "GLN-ANDROID-";	

	/**
	 * A null context falls back to the context from LoadingActivity.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		if (context == null) {
			context = LoadingActivity.getContextOfApplication();
		}
		return context.getSharedPreferences("preference.db",
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSharedPreferences() {
		Context context = LoadingActivity.getContextOfApplication();
		return context.getSharedPreferences("preference.db",
				Context.MODE_PRIVATE);
	}

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.meldadex.meldadex.provider.DatabaseContentProvider/");

	public static final String GUEST_LIST_NATION = "GUEST_LIST_NATION";

	/**
	 * If the package cannot be found, the stack trace is printed and the user agent keeps its bare
	 * prefix.
	 */
	public static void initializeVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			HTTP_USER_AGENT = HTTP_USER_AGENT + packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * commit writes synchronously on the calling thread and returns whether it succeeded; that
	 * result is ignored here.
	 */
	public static void setLoggedOut(Context context) {
		SharedPreferences sp = context.getSharedPreferences("preference.db",
				Context.MODE_PRIVATE);

		Editor ed = sp.edit();
		ed.putBoolean("LOGGED_IN", false);

		ed.commit();

	}

	/**
	 * Returns an empty string when no id has been saved; MeldaDexApplication.onCreate must have
	 * run first, or getAppContext is null.
	 */
	public static String getEventIdToOpen() {
		SharedPreferences sp = MeldaDexApplication.getAppContext().getSharedPreferences("preference.db",
				Context.MODE_PRIVATE);

		String eventId = sp.getString("EVENT_ID_TO_OPEN", "");

		return eventId;
	}

	public static void setEventIdToOpen(String eventId) {
		SharedPreferences sp = MeldaDexApplication.getAppContext().getSharedPreferences("preference.db",
				Context.MODE_PRIVATE);

		Editor ed = sp.edit();
		ed.putString("EVENT_ID_TO_OPEN", eventId);

		ed.commit();

	}

	/**
	 * Removes every key in the file, including the logged-in flag and the saved event id.
	 */
	public static void clearSharedPreferences(Context context) {
		SharedPreferences sp = context.getSharedPreferences("preference.db",
				Context.MODE_PRIVATE);

		Editor ed = sp.edit();
		ed.clear();

		ed.commit();
	}
	/**
	 * A missing package is turned into an unchecked RuntimeException rather than returned as a
	 * default.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
