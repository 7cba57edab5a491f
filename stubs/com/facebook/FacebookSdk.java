/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the members the
 * app calls. Nobody is signed in unless a test's own call to signInForTest signs a profile in.
 */
package com.facebook;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

public final class FacebookSdk {
	static AccessToken currentAccessToken;
	static Profile currentProfile;

	private static String applicationId;

	public static void sdkInitialize(Context context) {
	}

	public static void setApplicationId(String id) {
		applicationId = id;
	}

	/**
	 * Signs the profile in with a new access token that expires in 60 days. Stand-in only.
	 */
	public static void signInForTest(String id, String firstName, String lastName, String email) {
		currentProfile = new Profile(id, firstName, lastName, email);
		currentAccessToken = new AccessToken(UUID.randomUUID().toString(), id,
				new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
	}

	/**
	 * Signs the current profile out. Stand-in only.
	 */
	public static void signOut() {
		currentProfile = null;
		currentAccessToken = null;
	}
}
