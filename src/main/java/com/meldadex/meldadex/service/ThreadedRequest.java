/*
 * Base class for the app's HTTP calls. Each request is a Thread whose run method first builds the
 * shared preferences and a DefaultHttpClient in setup, then calls the subclass's runRequest. It
 * shuts the client's connection manager down in a finally block whether runRequest returns or
 * throws. Subclasses may call setupAuthorization to add a session cookie and a Basic Authorization
 * header. They report results by sending the what codes declared here, 10 to 17, to the Handler
 * given at construction, with HTTP statuses placed in a Bundle under RESPONSE_CODE.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.meldadex.meldadex.MeldaDexPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;

public abstract class ThreadedRequest extends Thread implements Runnable {

	public static final int HTTP_OK_200 = 200;
	public static final int HTTP_OK_201 = 201;
	public static final int HTTP_BAD_400 = 400;
	public static final int HTTP_ACCESS_DENIED = 401;
	public static final int HTTP_BAD_409 = 409;
	public static final int HTTP_BAD_417 = 417;
	public static final int HTTP_BAD_424 = 424;

	public static final int ERROR_WITH_RESPONSE_CODE = 10;
	public static final int SUCCESS = 11;
	public static final int EXCEPTION = 12;
	public static final int ERROR = 13;
	public static final int END_REQUEST = 14;
	public static final int CONNECTION_ERROR = 15;
	public static final int SUCCESS_UPDATE = 16;
	public static final int EXISTS = 17;

	public static final String RESPONSE_CODE = "responseCode";

	protected static final int RETRIES = 3;
	protected DefaultHttpClient mClient;
	protected SharedPreferences mPreferences;
	protected int mCount = 0;

	private Handler mHandler;
	private Context mContext;

	/**
	 * A null handler leaves mHandler null. The subclasses shown call getHandler().send... without
	 * a check, so they need a non-null handler.
	 */
	public ThreadedRequest(Context context, Handler handler) {
		mContext = context;
		if (handler != null)
			mHandler = handler;
	}

	/**
	 * setup must come first, because runRequest and setupAuthorization use mClient and
	 * mPreferences. Starting the thread runs this off the caller's thread; calling run directly
	 * would do the network work on the caller's thread.
	 */
	public void run() {
		setup();
		try {
			runRequest();
		} finally {
			mClient.getConnectionManager().shutdown();
		}
	}

	protected abstract void runRequest();

	protected void setup() {
		mPreferences = MeldaDexPreferences
				.getSharedPreferences(mContext);
		mClient = new DefaultHttpClient();
		mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
						MeldaDexPreferences.HTTP_USER_AGENT);
	}

	protected void dumpRequest(String url, HttpRequest request) {
		String dump = url + "\n";
		dump += request.toString() + "\n";
		dump += request.getParams() + "\n";
		// The Authorization header holds the user's email and password, so its value is left out
		for (Header header : request.getAllHeaders())
			dump += header.getName() + ":" + (header.getName().equalsIgnoreCase("Authorization") ? "" : header.getValue()) + "\n";

		Log.d("HTTP_REST_REQUEST", dump);
	}

	/**
	 * This reads the entity's content stream, which a response from DefaultHttpClient lets you
	 * read only once. The body cannot be parsed after it has been dumped.
	 */
	protected void dumpResponse(HttpResponse response) throws IOException {
		dumpResponse(response.getEntity().getContent());
	}

	protected void dumpResponse(InputStream response) throws IOException {
		// Read response data into buffer
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(response));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine strips line terminators, so each line is re-terminated with the platform
		// separator to keep the logged layout.
		String NL = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
			sb.append(line).append(NL);
		}
		Log.d("HTTP_REST_RESPONSE", sb.toString());
	}

	/**
	 * Adds authorization headers to the provided http request.
	 */
	protected boolean setupAuthorization(HttpRequestBase request) {
		// Add the cookie to the request
		String sessionToken = mPreferences
				.getString("session-token", null);

		if (sessionToken != null) {

			// Compute a date 100 years from now
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, 100);
			cal.getTime();

			mClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);
			// A fresh cookie store replaces any earlier one, so the request carries only the
			// glnauth cookie, scoped to the URL_SERVER host and path "/".
			mClient.setCookieStore(new BasicCookieStore());
			BasicClientCookie loginCookie = new BasicClientCookie("glnauth",
					sessionToken);
			loginCookie.setDomain(URI.create(MeldaDexPreferences.URL_SERVER).getHost());
			loginCookie.setPath("/");

			mClient.getCookieStore().addCookie(loginCookie);

		}

		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
				mPreferences.getString("email", "") + ":"
						+ mPreferences.getString("password", ""));
		BasicScheme basicAuth = new BasicScheme();
		try {
			request.addHeader(basicAuth.authenticate(creds, request));
		} catch (AuthenticationException e) {
			return false;
		}

		return true;
	}

	protected Handler getHandler() {
		return mHandler;
	}

	protected Context getContext() {
		return mContext;
	}

}
