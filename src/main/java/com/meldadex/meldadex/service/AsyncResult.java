package com.meldadex.meldadex.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loader's data together with the failures met while loading it, each under a name. An
 * exception may be null where only the name tells what failed.
 */
public class AsyncResult<T> {
	private T data;
	private final Map<String, Exception> exceptions = new LinkedHashMap<String, Exception>();

	public void setData(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public void addException(String name, Exception exception) {
		exceptions.put(name, exception);
	}

	public Map<String, Exception> getExceptions() {
		return exceptions;
	}
}
