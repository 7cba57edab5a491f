/*
 * Stand-in for the Facebook SDK's graph request (see FacebookSdk): the "me" request answers, on
 * the main thread, with the profile that signed in with the given token.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setParameters ignores its bundle, unlike the Facebook SDK, where the fields parameter chooses
 * which fields come back, and executeAsync makes no network call.
 */
public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Profile profile = Profile.getCurrentProfile();
				JSONObject me = new JSONObject();
				try {
					if (profile != null && accessToken == AccessToken.getCurrentAccessToken()) {
						me.put("id", profile.getId());
						me.put("first_name", profile.getFirstName());
						me.put("last_name", profile.getLastName());
						me.put("email", profile.getEmail());
					}
				} catch (JSONException e) {
					throw new FacebookException(e.toString());
				}
				callback.onCompleted(me, new GraphResponse(me));
			}
		});
	}
}
