package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.xml.ConstantXmlTags.RegistrationXmlTags;
import com.meldadex.meldadex.xml.RegistrationResponseHandler;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Signs in with the stored Facebook token. The server answers with the user that registered with
 * that token, with a session-token, or with an empty session-token when it knows no such user.
 */
public class FacebookSignInRequest extends ThreadedRequest {

	public FacebookSignInRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected void runRequest() {
		try {
			StringWriter body = new StringWriter();
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(body);
			s.startTag("", RegistrationXmlTags.USER);
			s.startTag("", RegistrationXmlTags.FACEBOOK_ACCESS_TOKEN);
			s.text(mPreferences.getString(RegistrationXmlTags.FACEBOOK_ACCESS_TOKEN, ""));
			s.endTag("", RegistrationXmlTags.FACEBOOK_ACCESS_TOKEN);
			s.startTag("", RegistrationXmlTags.FACEBOOK_EXPIRATION);
			s.text(mPreferences.getString(RegistrationXmlTags.FACEBOOK_EXPIRATION, ""));
			s.endTag("", RegistrationXmlTags.FACEBOOK_EXPIRATION);
			s.endTag("", RegistrationXmlTags.USER);
			s.endDocument();

			StringEntity entity = new StringEntity(body.toString(), "UTF-8");
			entity.setContentType("text/xml");
			HttpPost tempRequest = new HttpPost(
					SystemUtils.replaceTokens(MeldaDexPreferences.URL_FACEBOOKAUTHENTICATION, getContext()));
			tempRequest.setEntity(entity);

			HttpResponse response = mClient.execute(tempRequest);
			if (response.getStatusLine().getStatusCode() != HTTP_OK_200) {
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				data.putInt(RESPONSE_CODE, response.getStatusLine().getStatusCode());
				msg.setData(data);
				msg.what = ERROR_WITH_RESPONSE_CODE;
				getHandler().sendMessage(msg);
			} else {
				Xml.parse(new InputStreamReader(response.getEntity().getContent()),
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
