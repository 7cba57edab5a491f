/*
 * Stand-in for the Facebook SDK's profile tracker (see FacebookSdk): profiles change only through
 * LoginManager, so there is nothing to tell it.
 */
package com.facebook;

public abstract class ProfileTracker {
	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
