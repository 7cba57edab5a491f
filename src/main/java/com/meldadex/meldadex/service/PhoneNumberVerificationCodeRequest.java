/*
 * Sends the stored phone number and verification code to the server as an XML POST on a
 * ThreadedRequest thread and reports the outcome to the caller's Handler. The body is serialized
 * into a private temp file and sent as a text/xml FileEntity with authorization headers. A 200
 * reply is parsed by PhoneNumberVerificationCodeResponseHandler, and its success flag is saved as
 * "phone-number-validated" in shared preferences and sent as SUCCESS or ERROR. Other statuses send
 * ERROR and exceptions send EXCEPTION. The temp file is deleted after either outcome.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.xml.PhoneNumberVerificationCodeResponseHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class PhoneNumberVerificationCodeRequest extends ThreadedRequest {

	public PhoneNumberVerificationCodeRequest(Context context, Handler handler)
	{
		super(context, handler);
	}

	@Override
	public void runRequest() {
		HttpPost tempRequest = new HttpPost(SystemUtils.replaceTokens(MeldaDexPreferences.URL_PHONE_NUMBER_VERIFICATION_CODE, getContext().getApplicationContext()));
		File bodyFile = null;
		try
		{
			// If parsing the 200 reply throws, the inner catch leaves this at 0 and 0 is the
			// message sent. 0 matches none of the ThreadedRequest codes, which run from 10 to 17.
			int msgCode = 0;
			bodyFile = File.createTempFile("temp", "xml", getContext().getDir("temp", Context.MODE_PRIVATE));
			BufferedWriter tempWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bodyFile)));
			insertXmlData(tempWriter);
			// Closing the writer flushes the BufferedWriter, so the file holds the whole XML
			// document before FileEntity reads it for sending.
			tempWriter.close();
			
			FileEntity fileEntity = new FileEntity(bodyFile, (String) null);
			fileEntity.setContentType("text/xml");
			tempRequest.setEntity(fileEntity);
			
			// This uses mPreferences and mClient, which ThreadedRequest.setup creates in run.
			// runRequest must therefore run through the thread's run method, not be called
			// directly.
			setupAuthorization(tempRequest);
			
			HttpResponse registrationResponse = mClient.execute(tempRequest);
			if(registrationResponse.getStatusLine().getStatusCode() == HTTP_OK_200)
			{
				// parse the verification result
				try 
				{
					PhoneNumberVerificationCodeResponseHandler responseHandler = new PhoneNumberVerificationCodeResponseHandler(getContext());
					
					XMLReader reader = SAXParserFactory.newInstance()
							.newSAXParser().getXMLReader();
					reader.setContentHandler(responseHandler);
					reader.parse(new InputSource(new InputStreamReader(registrationResponse.getEntity().getContent())));
					
					boolean okStatus = responseHandler.getSuccess();
					
					if(okStatus) {
						SharedPreferences.Editor editor = MeldaDexPreferences.getSharedPreferences(getContext()).edit();
						editor.putBoolean("phone-number-validated", true);
						editor.commit();
						
						msgCode = SUCCESS;
					} else {
						SharedPreferences.Editor editor = MeldaDexPreferences.getSharedPreferences(getContext()).edit();
						editor.putBoolean("phone-number-validated", false);
						editor.commit();
						
						msgCode = ERROR;
					}
					
					System.out.println(responseHandler.getResult());
				} 
				catch (Exception e) 
				{
					System.out.println(e.getStackTrace().toString());
				}
				
				mClient.getConnectionManager().shutdown();
				getHandler().sendEmptyMessage(msgCode);
			}
			else
			{
				getHandler().sendEmptyMessage(ERROR);
			}
		}
		catch(ClientProtocolException e)
		{
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
		
		if (bodyFile != null)
			bodyFile.delete();
	}
	
	/**
	 * Writes a phone-number-verification-code element with two string-typed children. An unset
	 * preference yields an empty element. endDocument closes open tags and flushes the serializer
	 * into the writer, which must happen before the caller closes it.
	 */
	private void insertXmlData(BufferedWriter out) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		
		SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(getContext());
		
		String phoneNumber = preferences.getString("phone-number", "");
		String verificationCode = preferences.getString("verification-code", "");
		
		serializer.setOutput(out);
		
		serializer.startTag("", "phone-number-verification-code");
		
			serializer.startTag("", "phone-number");
			serializer.attribute("", "type", "string");
			serializer.text(phoneNumber);
			serializer.endTag("", "phone-number");
			
			serializer.startTag("", "verification-code");
			serializer.attribute("", "type", "string");
			serializer.text(verificationCode);
			serializer.endTag("", "verification-code");		
			
		serializer.endTag("", "phone-number-verification-code");
		
		serializer.endDocument();
	}
}
