package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.xml.RegistrationResponseHandler;

import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Signs in with the stored email and password. The user the server sends back is stored in the
 * preferences.
 */
public class LoginRequest extends ThreadedRequest {

	public LoginRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected void runRequest() {
		HttpGet tempRequest = new HttpGet(MeldaDexPreferences.URL_AUTHENTICATION);
		try {
			setupAuthorization(tempRequest);

			HttpResponse loginResponse = mClient.execute(tempRequest);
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
		} catch (UnknownHostException e) {
			getHandler().sendEmptyMessage(CONNECTION_ERROR);
		} catch (ConnectException e) {
			getHandler().sendEmptyMessage(CONNECTION_ERROR);
		} catch (Exception e) {
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
	}
}
