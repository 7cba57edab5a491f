/*
 * Stand-in for the Facebook SDK's callback manager (see FacebookSdk). The stand-in's LoginButton
 * answers at once, so no activity result is ever the sign-in's.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
