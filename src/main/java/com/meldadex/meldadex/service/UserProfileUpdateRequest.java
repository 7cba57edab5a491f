/*
 * Builds the user's profile XML from values in the app's shared preferences, posts it to the
 * user-update URL with authorization, and tells the caller's handler the outcome. runRequest
 * creates a private temp file, fills it through insertUserProfileXmlData and sends it as a
 * text/xml entity. On status 200 it runs the body through RegistrationResponseHandler before
 * signalling. The preference keys read are the same strings as the XML tag names in
 * ConstantXmlTags.RegistrationXmlTags, so code that saves the profile must use those keys. The
 * temp file is removed after the try block whether the request succeeded or raised an Exception.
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
import com.meldadex.meldadex.xml.ConstantXmlTags;
import com.meldadex.meldadex.xml.RegistrationResponseHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Posts the profile stored in preferences as XML to the user's record. Results go to the handler
 * as ERROR_WITH_RESPONSE_CODE (status other than 200, given under responseCode), SUCCESS (200, or a
 * body that fails to parse) and EXCEPTION (any other exception).
 */
public class UserProfileUpdateRequest extends ThreadedRequest {

    public UserProfileUpdateRequest(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void runRequest() {
        // Declared outside the try so the cleanup after the catch blocks can delete it; it stays
        // null if createTempFile itself throws.
        File tempFile = null;
        
        try {     
            // Get Preferences
            MeldaDexPreferences.getSharedPreferences(getContext());

            // A fresh, uniquely named file on each run, placed in the app-private "temp"
            // directory.
            tempFile = File.createTempFile("temp",
                "xml", getContext().getDir("temp", Context.MODE_PRIVATE));            

            // Generate the XML data
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

            insertUserProfileXmlData(out);
            // Closing flushes the writer so the entity sent below contains the full document.
            out.close();

            // Content type is null here and is set to text/xml on the next line.
            FileEntity fileEntity = new FileEntity(tempFile, (String) null);
            fileEntity.setContentType("text/xml");
            
            // Perform the POST
            String profileURL = SystemUtils.replaceTokens(MeldaDexPreferences.URL_UPDATE_USER, getContext());
            HttpPost httppost = new HttpPost(profileURL);

            setupAuthorization(httppost);
            
            httppost.setEntity(fileEntity);

            // Handle the response
            HttpResponse httpResponse = mClient.execute(httppost);
            StatusLine statusLine = httpResponse.getStatusLine();
            int responseCode = statusLine.getStatusCode();

            if (responseCode != HTTP_OK_200) {
                // Message.obtain takes a pooled message; the status code goes into its data bundle
                // under the key responseCode.
                Message msg = Message.obtain();
                Bundle responseBundle = new Bundle();
                responseBundle.putInt("responseCode", statusLine.getStatusCode());
                msg.setData(responseBundle);
                // Error response
                msg.what = ERROR_WITH_RESPONSE_CODE;
                getHandler().sendMessage(msg);
            }
            else {
                // Parse response, get results, and broadcast the success message
                Xml.parse(new InputStreamReader(httpResponse.getEntity().getContent()), new RegistrationResponseHandler(getContext())); 
                getHandler().sendEmptyMessage(SUCCESS);
            }
        } catch (SAXException e) {
            getHandler().sendEmptyMessage(SUCCESS); 
        } catch (Exception e) {
            e.printStackTrace();
            // Unknown error
            getHandler().sendEmptyMessage(EXCEPTION);
        }
        // Runs after both the normal path and the caught exceptions, so temp files do not pile up
        // across requests.
        if (tempFile != null) {
            tempFile.delete();
        }

    }

    /**
     * Writes one user element whose children come from shared preferences, with missing values
     * falling back to defaults. Text falls back to an empty string, location-id to -1, gender to
     * 0, the date of birth passed to encodeServerDate to 0, and flags to false. Flags are written
     * as integers, so an sms-ok preference of true becomes 1 and a missing one 0.
     * registration-completed is always 1, and password is written only when a non-empty one is
     * stored. endDocument closes open tags and flushes; the caller closes the writer.
     */
    public void insertUserProfileXmlData(BufferedWriter out) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        SharedPreferences preferences = MeldaDexPreferences.getSharedPreferences(getContext());       

        s.setOutput(out);

        s.startTag("", ConstantXmlTags.RegistrationXmlTags.USER);

        // First Name
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.FIRST_NAME);
        s.text(preferences.getString(ConstantXmlTags.RegistrationXmlTags.FIRST_NAME, ""));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.FIRST_NAME);

        // Last Name
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.LAST_NAME);
        s.text(preferences.getString(ConstantXmlTags.RegistrationXmlTags.LAST_NAME, ""));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.LAST_NAME);

        // Phone Number
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.PHONE_NUMBER);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.STRING);
        s.text(preferences.getString(ConstantXmlTags.RegistrationXmlTags.PHONE_NUMBER, ""));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.PHONE_NUMBER);

        // Location ID
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.LOCATION_ID);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);
        // A stored location of 42 is written as 42; with none stored the element reads -1.
        s.text(String.valueOf(preferences.getInt(ConstantXmlTags.RegistrationXmlTags.LOCATION_ID, -1)));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.LOCATION_ID);

        // Email
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.EMAIL);
        s.text(preferences.getString(ConstantXmlTags.RegistrationXmlTags.EMAIL, ""));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.EMAIL);

        // SMS OK
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.SMS_OK);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);
        s.text(String.valueOf((preferences.getBoolean(ConstantXmlTags.RegistrationXmlTags.SMS_OK, false)) ? 1 : 0));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.SMS_OK);

               
        // Autologon ON
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.AUTOLOGON);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);
        s.text(String.valueOf((preferences.getBoolean(ConstantXmlTags.RegistrationXmlTags.AUTOLOGON, false)) ? 1 : 0));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.AUTOLOGON);

        // Email OK
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.EMAIL_OK);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);
        s.text(String.valueOf((preferences.getBoolean(ConstantXmlTags.RegistrationXmlTags.EMAIL_OK, false)) ? 1 : 0));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.EMAIL_OK);

        // DOB
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.DATE_OF_BIRTH);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.DATE_TIME);
        // Stored as a long; encodeServerDate turns it into the server's date text, and a missing
        // value passes 0.
        s.text(SystemUtils.encodeServerDate(preferences.getLong(ConstantXmlTags.RegistrationXmlTags.DATE_OF_BIRTH, 0)));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.DATE_OF_BIRTH);

        // Registration Completed
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.REGISTRATION_COMPLETED);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);
        s.text("1");
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.REGISTRATION_COMPLETED);

        
        // Gender
        s.startTag("", ConstantXmlTags.RegistrationXmlTags.GENDER);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);        
        
        s.text(String.valueOf(preferences.getInt(ConstantXmlTags.RegistrationXmlTags.GENDER, 0)));
        s.endTag("", ConstantXmlTags.RegistrationXmlTags.GENDER);

        // Password
        if (!preferences.getString(ConstantXmlTags.RegistrationXmlTags.PASSWORD, "").equalsIgnoreCase("")) {
            s.startTag("", ConstantXmlTags.RegistrationXmlTags.PASSWORD);
            s.text(preferences.getString(ConstantXmlTags.RegistrationXmlTags.PASSWORD, ""));
            s.endTag("", ConstantXmlTags.RegistrationXmlTags.PASSWORD);
        }


        s.endTag("", ConstantXmlTags.RegistrationXmlTags.USER);
        s.endDocument();
    }
}
