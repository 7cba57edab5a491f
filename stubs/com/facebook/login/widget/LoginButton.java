/*
 * Stand-in for the Facebook SDK's sign-in button (see com.facebook.FacebookSdk). A tap answers at
 * once: onSuccess with the current access token when a profile is signed in, else onCancel.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback == null) {
					return;
				}
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				if (accessToken != null && !accessToken.isExpired()) {
					callback.onSuccess(new LoginResult(accessToken));
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}
}
