/*
 * Sends the device's push token and a numeric token type to the backend as a GET, after first
 * saving the token locally through SystemUtils.storeRegistrationId. The URL comes from the
 * configured update URL with tokens substituted in. The response status is only logged, and
 * nothing is sent to the handler. An IOException other than UnknownHostException retries by
 * calling run() again, and count limits this to five retries.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.meldadex.meldadex.MeldaDexPreferences;
import com.meldadex.meldadex.SystemUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Will attempt to update the device token in the BE.
 */

public class UpdateDeviceTokenRequest extends ThreadedRequest {
    public static final int STATUS_UPDATED = 94;
    private String mDeviceToken;
    private int mType;
    /**
     * Retry counter kept on the instance, so it carries across the nested run() calls and stops
     * them after five.
     */
    private int count = 0;

    public UpdateDeviceTokenRequest(Context context, Handler handler, String deviceToken) {
        // Defaults the type to TokenType.ANDROID, which is 1.
        this(context, handler, deviceToken, TokenType.ANDROID);
    }
    
    public UpdateDeviceTokenRequest(Context context, Handler handler, String deviceToken, int type) {
        super(context, handler);
        mDeviceToken = deviceToken;
        mType = type;
    }
    
    @Override
    protected void runRequest() {
        Context context = getContext();        
        MeldaDexPreferences.getSharedPreferences(context);
        String tokenUrl = SystemUtils.replaceTokens(MeldaDexPreferences.URL_UPDATE_DEVICETOKEN, context);                            
        HttpGet httpGet = new HttpGet(SystemUtils.replaceTokensForDeviceTokenUpdate(tokenUrl, mDeviceToken, mType));        
        HttpResponse response;
        //Let's store the device token
        SystemUtils.storeRegistrationId(getContext(), mDeviceToken);

        try {
            setupAuthorization(httpGet);
            response = mClient.execute(httpGet);
            Log.i("UpdateDeviceToken", response.toString());
            
            if(response.getStatusLine().getStatusCode() != HTTP_OK_200) {
                Log.i("UpdateDeviceToken", response.getStatusLine().toString());
            } else {
                Log.i("UpdateDeviceToken", "Token HTTP 200");
            }            
            
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so this earlier catch takes it
            // first and that case is never retried.
            Log.e("UpdateDeviceToken Error", e.toString());
            e.printStackTrace();
            
        } catch (IOException e) {
            Log.e("UpdateDeviceToken Error", e.toString());
            e.printStackTrace();
            // Retry up to 5 times
            if(count < 5) {
                count++;
                run();
            }
        } catch(Exception e) {
            Log.e("UpdateDeviceToken Error", e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Integer codes passed as the type argument and sent in the URL through
     * replaceTokensForDeviceTokenUpdate.
     */
    public class TokenType {
        public static final int IPHONE = 0;
        public static final int ANDROID = 1;
        public static final int IPHONEIDFA = 10;
        public static final int ANDROID_ADVERTISER_ID = 11;
    }
}
