package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.xml.ConstantXmlTags.RegistrationXmlTags;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Signs in with the stored Facebook token. The server answers with the user that registered with
 * that token, with a session-token, or with an empty session-token when it knows no such user;
 * the answer is handled as LoginRequest handles it.
 */
public class FacebookSignInRequest extends LoginRequest {

	public FacebookSignInRequest(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected HttpRequestBase createRequest() throws IOException {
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
		return tempRequest;
	}
}
