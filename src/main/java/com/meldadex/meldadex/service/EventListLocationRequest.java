/*
 * Sends an authorized GET for the events of mLocationId and streams the XML through
 * EventListContentHandler. Results go to the result listener, not to the handler passed to
 * ThreadedRequest. A non-200 status puts the code in the data bundle under RESPONSE_CODE. Any
 * other thrown error is reported as EXCEPTION.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.adapters.CustomDownloadListener;
import com.meldadex.meldadex.adapters.ModelResultListener;
import com.meldadex.meldadex.xml.EventListContentHandler;

import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches the events of one location. Each event goes to the download listener as it is parsed;
 * the result listener hears of errors (ERROR with the response code, CONNECTION_ERROR) and, last,
 * END_REQUEST.
 */
public class EventListLocationRequest extends ThreadedRequest {

	private CustomDownloadListener mDownloadListener;
	private ModelResultListener mResultListener;
	private int mLocationId;

	public EventListLocationRequest(Context context, Handler handler, CustomDownloadListener downloadListener,
			ModelResultListener resultListener, int locationId) {
		super(context, handler);
		mDownloadListener = downloadListener;
		mResultListener = resultListener;
		mLocationId = locationId;
	}

	@Override
	protected void runRequest() {
		// {user_id} is filled from the preferences first, then {location_id} from the constructor
		// argument.
		HttpGet tempRequest = new HttpGet(SystemUtils.replaceTokens(MeldaDexPreferences.URL_GET_EVENTS, getContext())
				.replace("{location_id}", String.valueOf(mLocationId)));
		try {
			// The authorization has to be set before the request is executed.
			setupAuthorization(tempRequest);

			HttpResponse eventsResponse = mClient.execute(tempRequest);
			// Nothing is parsed on a non-200 status, so the download listener receives no events.
			if (eventsResponse.getStatusLine().getStatusCode() != HTTP_OK_200) {
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putInt(RESPONSE_CODE, eventsResponse.getStatusLine().getStatusCode());
				msg.setData(data);
				msg.what = ERROR;
				mResultListener.modelResult(msg);
			} else {
				// Events are handed to the download listener as they are parsed. If parsing fails
				// partway, the events already delivered stay delivered and EXCEPTION follows.
				Xml.parse(new InputStreamReader(eventsResponse.getEntity().getContent()),
						new EventListContentHandler(getContext(), mDownloadListener));
			}
		} catch (UnknownHostException | ConnectException e) {
			mResultListener.modelResult(Message.obtain(null, CONNECTION_ERROR));
		} catch (Exception e) {
			e.printStackTrace();
			mResultListener.modelResult(Message.obtain(null, EXCEPTION));
		}
		// This line sits outside the try, so END_REQUEST comes last on every path, including after
		// ERROR, CONNECTION_ERROR or EXCEPTION.
		mResultListener.modelResult(Message.obtain(null, END_REQUEST));
	}
}
