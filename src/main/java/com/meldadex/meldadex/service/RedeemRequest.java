/*
 * Issues an authorized GET to the URL given at construction on a ThreadedRequest thread and
 * reports the result to the caller's Handler. A non-200 status is sent as
 * ERROR_WITH_RESPONSE_CODE, with the status in the message Bundle under RESPONSE_CODE. A 200 body
 * is parsed by RedemptionResponseHandler and then SUCCESS is sent. An unknown host gives
 * CONNECTION_ERROR and any other exception gives EXCEPTION.
 */
package com.meldadex.meldadex.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.meldadex.meldadex.xml.RedemptionResponseHandler;

import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class RedeemRequest extends ThreadedRequest {
	
	private String url;
	public static final String RESPONSE_CODE = "responseCode";
	
	public RedeemRequest(Context context, Handler handler, String url)
	{
		super(context, handler);
		this.url = url;
	}

	@Override
	protected void runRequest() 
	{
		HttpGet tempRequest = new HttpGet(url);
		Log.e("TEST_URL", url);
		
		try {
			setupAuthorization(tempRequest);
			
			HttpResponse redemptionResponse = mClient.execute(tempRequest);
			if (redemptionResponse.getStatusLine().getStatusCode() != HTTP_OK_200) {
				
				Log.e("REDEEM_REQUEST_ERROR", redemptionResponse.toString());
				// The receiver reads the status back with getData().getInt(RESPONSE_CODE); a 404,
				// for example, arrives as 404 with what set to ERROR_WITH_RESPONSE_CODE.
				Message response = Message.obtain();
	            Bundle data = new Bundle();
	            data.putInt(RESPONSE_CODE, redemptionResponse.getStatusLine().getStatusCode());
	            response.setData(data);
	            response.what = ERROR_WITH_RESPONSE_CODE;
	            getHandler().sendMessage(response);
			} else {
					
				RedemptionResponseHandler handler = new RedemptionResponseHandler();
				Xml.parse(new InputStreamReader(redemptionResponse.getEntity()
						.getContent()), handler);

				mClient.getConnectionManager().shutdown();
				
				getHandler().sendEmptyMessage(SUCCESS);
			}
		} catch (UnknownHostException e) {
			
			// This catch must stay ahead of the generic one, or a failed DNS lookup would be
			// reported as EXCEPTION instead of CONNECTION_ERROR.
			e.printStackTrace();
			getHandler().sendEmptyMessage(CONNECTION_ERROR);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			getHandler().sendEmptyMessage(EXCEPTION);
		}
	}

}
