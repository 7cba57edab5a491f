/*
 * An abstract Android Service that, on each start, runs the subclass's runRequest on one
 * background thread and stops itself once that thread finishes. The thread posts COMPLETE_REQUEST
 * to mHandler, so clearing requestThread and calling stopSelf both happen on the handler's thread
 * rather than the worker.
 */
package com.meldadex.meldadex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

public abstract class NetworkRequestService extends Service {
	
	public static final int HTTP_OK_200 = 200;
	public static final int HTTP_OK_201 = 201;
	public static final int HTTP_BAD_400 = 400;
	public static final int HTTP_BAD_401 = 401;
	public static final int HTTP_BAD_409 = 409;
	public static final int HTTP_BAD_417 = 417;
	public static final int HTTP_BAD_424 = 424;
	
	private static final int COMPLETE_REQUEST = 0;
	private static final int RETRY_REQUEST = 1;
	private Thread requestThread;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			case COMPLETE_REQUEST:
				requestThread = null;
				stopSelf();
				break;
			}
		}
	};
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		startNetworkRequest();
	}
	
	public void startNetworkRequest()
	{
		// The null check drops any start that arrives while a request is still running. The field
		// is reset only when the COMPLETE_REQUEST message is handled, which allows the next start.
		if(requestThread == null)
		{
			requestThread = new Thread() {
				public void run() {
					// make network request
					runRequest();
					
					mHandler.sendEmptyMessage(COMPLETE_REQUEST);
				}
			};
			requestThread.start();
		}
	}
	
	public abstract boolean runRequest();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
}
