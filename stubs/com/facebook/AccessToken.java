/*
 * Stand-in for the Facebook SDK's access token (see FacebookSdk): the current one is set only by
 * FacebookSdk.signInForTest and cleared by LoginManager.logOut.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
	private final String token;
	private final String userId;
	private final Date expires;

	AccessToken(String token, String userId, Date expires) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return FacebookSdk.currentAccessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}
}
