package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.xml.RegistrationResponseHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Signs in with the stored email and password. The user the server sends back is stored in the
 * preferences. Subclasses sign in another way by overriding createRequest.
 */
public class LoginRequest extends ThreadedRequest {

	public LoginRequest(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * The sign-in request: the stored email and password to URL_AUTHENTICATION.
	 */
	protected HttpRequestBase createRequest() throws IOException {
		HttpGet tempRequest = new HttpGet(MeldaDexPreferences.URL_AUTHENTICATION);
		setupAuthorization(tempRequest);
		return tempRequest;
	}

	@Override
	protected void runRequest() {
		try {
			HttpResponse loginResponse = mClient.execute(createRequest());
			if (loginResponse.getStatusLine().getStatusCode() != HTTP_OK_200) {
				Message response = Message.obtain();
				Bundle data = new Bundle();
				data.putInt(RESPONSE_CODE, loginResponse.getStatusLine().getStatusCode());
				response.setData(data);
				response.what = ERROR_WITH_RESPONSE_CODE;
				getHandler().sendMessage(response);
			} else {
				Xml.parse(new InputStreamReader(loginResponse.getEntity().getContent()),
						new RegistrationResponseHandler(getContext()));
				getHandler().sendEmptyMessage(SUCCESS);
			}
		} catch (UnknownHostException | ConnectException e) {
			getHandler().sendEmptyMessage(CONNECTION_ERROR);
		} catch (Exception e) {
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
	}
}
