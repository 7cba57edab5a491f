package com.meldadex.meldadex.service;

/**
 * A value under a string key, such as one day's events under the day.
 */
public class KeyValuePair<T> {
	private final String key;
	private final T value;

	public KeyValuePair(String key, T value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}
}
