package com.meldadex.meldadex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.AccessToken;
import com.meldadex.meldadex.service.ThreadedRequest;
import com.meldadex.meldadex.service.UpdateSocialTokenRequest;

/**
 * Carries a Facebook sign-in the SDK already holds over to the server, with no screen.
 */
public class SocialHelper {

	private Activity mActivity;
	private Handler mHandler;

	public static SocialHelper newInstance(Activity activity, Handler handler) {
		SocialHelper helper = new SocialHelper();
		helper.mActivity = activity;
		helper.mHandler = handler;
		return helper;
	}

	/**
	 * With a current, unexpired access token: keeps it and sends it to the server, then tells the
	 * handler SUCCESS. Without one, tells it HTTP_ACCESS_DENIED.
	 */
	public void signInSilent() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {
			String expiration = accessToken.getExpires().toString();
			SharedPreferences.Editor editor = MeldaDexPreferences.getSharedPreferences(mActivity).edit();
			editor.putString("fb-access-token", accessToken.getToken());
			editor.putString("fb-expiration", expiration);
			editor.commit();

			new UpdateSocialTokenRequest(mActivity, null, accessToken.getToken(), expiration,
					UpdateSocialTokenRequest.TokenType.FACEBOOK).start();
			notifyHandler(ThreadedRequest.SUCCESS);
		} else {
			notifyHandler(ThreadedRequest.HTTP_ACCESS_DENIED);
		}
	}

	private void notifyHandler(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
