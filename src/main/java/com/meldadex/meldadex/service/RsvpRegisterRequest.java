/*
 * Posts an RSVP for one event, containing its eventId, the stored user-id and a guest count, as
 * authorized XML on a ThreadedRequest thread. A 200 or 201 reply records the event locally through
 * MeldaDexApplication.addToRsvpTable and sends SUCCESS_UPDATE. Other statuses send ERROR and
 * exceptions send EXCEPTION. The XML body is written to a private temp file that is deleted after
 * the request.
 */
package com.meldadex.meldadex.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xmlpull.v1.XmlSerializer;

public class RsvpRegisterRequest extends ThreadedRequest {
	private int numGuests;
	private ContentValues event;

	public RsvpRegisterRequest(Context context, Handler handler,
			ContentValues event, int numGuests) {
		super(context, handler);
		this.numGuests = numGuests;
		this.event = event;
	}

	@Override
	public void runRequest() {
		// This cast and the preference lookup run before the try block. If either throws, the
		// exception leaves runRequest with no message sent to the handler, and only run's finally
		// block executes.
		MeldaDexApplication appContext = (MeldaDexApplication) getContext()
				.getApplicationContext();
		SharedPreferences preferences = MeldaDexPreferences
				.getSharedPreferences(getContext());
		HttpPost tempRequest = new HttpPost(
				SystemUtils
						.replaceTokens(
								MeldaDexPreferences.URL_RSVP,
								getContext().getApplicationContext()));
		File bodyFile = null;
		try {
			bodyFile = File.createTempFile("temp", "xml", getContext().getDir(
					"temp", Context.MODE_PRIVATE));
			BufferedWriter tempWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(bodyFile)));
			insertRsvpXmlData(tempWriter);
			tempWriter.close();

			FileEntity fileEntity = new FileEntity(bodyFile, (String) null);
			fileEntity.setContentType("text/xml");
			tempRequest.setEntity(fileEntity);
			setupAuthorization(tempRequest);

			HttpResponse updateResponse = mClient.execute(tempRequest);
			if ((updateResponse.getStatusLine().getStatusCode() == HTTP_OK_200)
					|| (updateResponse.getStatusLine().getStatusCode() == HTTP_OK_201)) {
				// The local RSVP table is updated only after the server accepts the request, so a
				// failed post leaves it unchanged.
				appContext.addToRsvpTable(event);
				getHandler().sendEmptyMessage(SUCCESS_UPDATE);
			} else {
				getHandler().sendEmptyMessage(ERROR);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		} catch (IOException e) {
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		} catch (Exception e) {
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
		if (bodyFile != null) {
			bodyFile.delete();
		}
	}

	private void insertRsvpXmlData(BufferedWriter out)
			throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		MeldaDexApplication appContext = (MeldaDexApplication) getContext()
				.getApplicationContext();

		SharedPreferences preferences = MeldaDexPreferences
				.getSharedPreferences(getContext());

		serializer.setOutput(out);

		serializer.startTag("", "rsvp");
		serializer.startTag("", "event-id");
		serializer.attribute("", "type", "integer");
		// If the ContentValues hold no eventId, getAsInteger returns null and String.valueOf
		// writes the text "null".
		serializer.text(String.valueOf(event.getAsInteger("eventId")));
		serializer.endTag("", "event-id");

		serializer.startTag("", "user-id");
		serializer.attribute("", "type", "integer");
		// user-id is read as a String preference; when it is absent the element carries "-1".
		serializer.text(preferences.getString("user-id", "-1"));
		serializer.endTag("", "user-id");

		serializer.startTag("", "guest-count");
		serializer.attribute("", "type", "integer");
		// The count is written as plain decimal text, so 2 guests gives "2".
		serializer.text(numGuests + "");
		serializer.endTag("", "guest-count");

		serializer.endTag("", "rsvp");
		serializer.endDocument();
	}

}
