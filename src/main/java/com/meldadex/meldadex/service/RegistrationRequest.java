/*
 * Registers a new user by POSTing a user XML document built from the profile fields in shared
 * preferences, on a ThreadedRequest thread. It does not call setupAuthorization, so no session
 * cookie or Basic header is attached. Only a 201 reply counts as success: its body is parsed by
 * RegistrationResponseHandler and SUCCESS is sent. Any other status goes out as
 * ERROR_WITH_RESPONSE_CODE with the status in the Bundle. The temp body file is removed at the end
 * whatever the outcome.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.xml.RegistrationResponseHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class RegistrationRequest extends ThreadedRequest 
{
	public RegistrationRequest(Context context, Handler handler)
	{
		super(context, handler);
	}
	
	@Override
	protected void runRequest() 
	{
		File bodyFile = null;
		try
		{
			bodyFile = File.createTempFile("temp", "xml", getContext().getDir("temp", Context.MODE_PRIVATE));
			BufferedWriter tempWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bodyFile)));
			insertUserProfileXmlData(tempWriter);
			tempWriter.close();
			
			FileEntity fileEntity = new FileEntity(bodyFile, (String) null);
			fileEntity.setContentType("text/xml");
			
			HttpPost tempRequest = new HttpPost(SystemUtils.replaceTokens(MeldaDexPreferences.URL_REGISTRATION, getContext()));
			tempRequest.setEntity(fileEntity);
			
			HttpResponse registrationResponse = mClient.execute(tempRequest);
			// Only 201 takes the success branch. A 200 reply, for example, is reported as
			// ERROR_WITH_RESPONSE_CODE carrying 200.
			if(registrationResponse.getStatusLine().getStatusCode() != HTTP_OK_201)
			{
				Message response = Message.obtain();
				Bundle data = new Bundle();
				data.putInt(RESPONSE_CODE, registrationResponse.getStatusLine().getStatusCode());
				response.setData(data);
				response.what = ERROR_WITH_RESPONSE_CODE;
				getHandler().sendMessage(response);
			}
			else
			{
				RegistrationResponseHandler handler = new RegistrationResponseHandler(getContext());
				Xml.parse(new InputStreamReader(registrationResponse.getEntity().getContent()), handler);
				
				getHandler().sendEmptyMessage(SUCCESS);
			}
		}
		catch(SAXException e)
		{
			// A SAXException can only come from Xml.parse, which runs only after a 201 reply. A
			// reply body that fails to parse is therefore still reported as SUCCESS, not
			// EXCEPTION.
			getHandler().sendEmptyMessage(SUCCESS);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
		
		if (bodyFile != null)
		{
			bodyFile.delete();
		}
	}
	
	/**
	 * Builds a flat user element from preferences. String fields default to empty text, while
	 * sms-ok, autologon-enabled and email-ok are always "1". Gender defaults to 0 and location-id
	 * to -1 when absent. endDocument flushes the output before the caller closes the writer.
	 */
	public void insertUserProfileXmlData(BufferedWriter out) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		
		SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(getContext());
		
		serializer.setOutput(out);
		
		serializer.startTag("", "user");
		
			serializer.startTag("", "first-name");
			serializer.text(preferences.getString("first-name", ""));
			serializer.endTag("", "first-name");
			
			serializer.startTag("", "last-name");
			serializer.text(preferences.getString("last-name", ""));
			serializer.endTag("", "last-name");
			
			serializer.startTag("", "phone-number");
			serializer.text(preferences.getString("phone-number", ""));
			serializer.endTag("", "phone-number");
			
			serializer.startTag("", "email");
			serializer.text(preferences.getString("email", ""));
			serializer.endTag("", "email");
			
			serializer.startTag("", "sms-ok");
			serializer.attribute("", "type", "integer");
			serializer.text("1");
			serializer.endTag("", "sms-ok");
			
			serializer.startTag("", "autologon-enabled");
			serializer.attribute("", "type", "integer");
			serializer.text("1");
			serializer.endTag("", "autologon-enabled");
		
			serializer.startTag("", "email-ok");
			serializer.attribute("", "type", "integer");
			serializer.text("1");
			serializer.endTag("", "email-ok");
			
			serializer.startTag("", "dob");
			serializer.attribute("", "type", "datetime");
			// The birth date is stored as a long, presumably milliseconds; an unset value passes 0
			// to SystemUtils.encodeServerDate.
			serializer.text(SystemUtils.encodeServerDate(preferences.getLong("dob", 0)));
			serializer.endTag("", "dob");
			
			serializer.startTag("", "gender");
			serializer.attribute("", "type", "integer");
			serializer.text(String.valueOf(preferences.getInt("gender", 0)));
			serializer.endTag("", "gender");
			
			serializer.startTag("", "password");
			serializer.text(preferences.getString("password", ""));
			serializer.endTag("", "password");
			
			serializer.startTag("", "location-id");
			serializer.attribute("", "type", "integer");
			serializer.text(String.valueOf(preferences.getInt("location-id", -1)));
			serializer.endTag("", "location-id");
			
			serializer.startTag("", "fb-access-token");
			serializer.text(preferences.getString("fb-access-token", ""));
			serializer.endTag("", "fb-access-token");
			
			serializer.startTag("", "fb-expiration");
			serializer.text(preferences.getString("fb-expiration", ""));
			serializer.endTag("", "fb-expiration");
			
		serializer.endTag("", "user");
		
		serializer.endDocument();
	}

}
