/*
 * Stand-in for the Facebook SDK's profile (see FacebookSdk).
 */
package com.facebook;

/**
 * The name getters are package-private here, while the Facebook SDK's Profile makes them public.
 */
public final class Profile {
	private final String id;
	private final String firstName;
	private final String lastName;
	private final String email;

	Profile(String id, String firstName, String lastName, String email) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public static Profile getCurrentProfile() {
		return FacebookSdk.currentProfile;
	}

	public String getId() {
		return id;
	}

	String getFirstName() {
		return firstName;
	}

	String getLastName() {
		return lastName;
	}

	String getEmail() {
		return email;
	}
}
