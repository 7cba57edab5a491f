/*
 * Reports a social-network access token, its expiration and a numeric type to the backend as an
 * XML POST. runRequest writes the XML through insertSocialTokenXmlData into a temp file in the
 * app's private "temp" directory and wraps that file as a text/xml entity. It then adds
 * authorization, logs the request and response with dumpRequest and dumpResponse, and deletes the
 * file. The status code is read but not acted on, and the handler gets no message. An IOException
 * other than UnknownHostException triggers run() again, up to five times, tracked by count.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;
import com.meldadex.meldadex.xml.ConstantXmlTags;
import com.meldadex.meldadex.xml.ConstantXmlTags.SocialTokenXmlTags;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xmlpull.v1.XmlSerializer;

public class UpdateSocialTokenRequest extends ThreadedRequest {
    public static final int STATUS_UPDATED = 94;
    
    /**
     * Retry counter on the instance, shared by every nested run() call from the IOException
     * branch.
     */
    private int count = 0;
    
    private String mToken;
    private String mExpiration;
    /**
     * Boxed so insertSocialTokenXmlData can call toString on it; set from an int such as
     * TokenType.FACEBOOK.
     */
    private Integer mType;

    public UpdateSocialTokenRequest(Context context, Handler handler, String token, String expiration, int type) {
        super(context, handler);

        mToken = token;
        mExpiration = expiration;
        mType = type;
    }
    
    @Override
    protected void runRequest() {
        Context context = getContext();
        try {            
            File tempFile = File.createTempFile("temp",
                "xml", context.getDir("temp", Context.MODE_PRIVATE));
            
            // Generate the XML data
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

            insertSocialTokenXmlData(out);
            // Closing flushes the buffered writer so the file holds the whole document before
            // FileEntity reads it.
            out.close();

            // Built with no content type, which the next line sets to text/xml.
            FileEntity fileEntity = new FileEntity(tempFile, (String) null);
            fileEntity.setContentType("text/xml");

            // Perform the POST
            String tokenUrl = SystemUtils.replaceTokens(MeldaDexPreferences.URL_UPDATE_SOCIAL_TOKEN, getContext());                         
            HttpPost httppost = new HttpPost(tokenUrl);
            httppost.setEntity(fileEntity);

            setupAuthorization(httppost);
            
            dumpRequest(tokenUrl, httppost);

            Log.d("HTTP_REQUEST_BODY", fileEntity.getContent().toString());
            // Handle the response
            HttpResponse httpResponse = mClient.execute(httppost);
            httpResponse.getStatusLine().getStatusCode();

            dumpResponse(httpResponse);

            tempFile.delete();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Retry up to 5 times
            if(count < 5) {
                count++;
                run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a social-token element with token, expiration (typed datetime) and type (typed
     * integer) children; for TWITTER the type element's text is 1. No XML declaration is written
     * because startDocument is never called. endDocument closes any open tags and flushes the
     * output.
     */
    public void insertSocialTokenXmlData(BufferedWriter out) throws IOException {
        XmlSerializer s = Xml.newSerializer();
        s.setOutput(out);

        s.startTag("", SocialTokenXmlTags.SOCIALTOKEN);
        
        s.startTag("", SocialTokenXmlTags.TOKEN);
        s.text(mToken);
        s.endTag("", SocialTokenXmlTags.TOKEN);
        
        s.startTag("", SocialTokenXmlTags.EXPIRATION);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.DATE_TIME);
        s.text(mExpiration);
        s.endTag("", SocialTokenXmlTags.EXPIRATION);
        
        s.startTag("", SocialTokenXmlTags.TYPE);
        s.attribute("", ConstantXmlTags.TYPE, ConstantXmlTags.INTEGER);
        s.text(mType.toString());
        s.endTag("", SocialTokenXmlTags.TYPE);
        
        s.endTag("", SocialTokenXmlTags.SOCIALTOKEN);
        
        s.endDocument();
    }
    
    /**
     * Values for the type argument, written as the text of the type element.
     */
    public class TokenType {
        public static final int FACEBOOK = 0;
        public static final int TWITTER = 1;
    }
}
