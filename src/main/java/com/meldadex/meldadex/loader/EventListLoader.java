package com.meldadex.meldadex.loader;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.adapters.CustomDownloadListener;
import com.meldadex.meldadex.adapters.ModelResultListener;
import com.meldadex.meldadex.service.AsyncResult;
import com.meldadex.meldadex.service.EventListLocationRequest;
import com.meldadex.meldadex.service.KeyValuePair;
import com.meldadex.meldadex.service.ThreadedRequest;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Loads the events for one location and groups them into sections, one per calendar day, in the
 * order the days first arrive.
 */
public class EventListLoader extends AsyncTaskLoader<AsyncResult<List<KeyValuePair<List<ContentValues>>>>> {

    
    int _selectedLocation;

    public EventListLoader(Context context, int selectedLocation) {
       
    	super(context);
		_selectedLocation = selectedLocation;
    }

    @Override
	public AsyncResult<List<KeyValuePair<List<ContentValues>>>> loadInBackground() {

    	// Give this background thread a looper; fails harmlessly if it already has one
		try {
			Looper.prepare();
		}
		catch (Exception exc){
		    Log.d("GLN_EventListLoader", exc.toString());
		}

		Context context = getContext();
		final AsyncResult<List<KeyValuePair<List<ContentValues>>>> result = new AsyncResult<List<KeyValuePair<List<ContentValues>>>>();
		
		((MeldaDexApplication)context).resetRsvps();
		
		// firstEntry limits run to one pass. It fetches a bitmap for each image url the
		// application has not cached yet.
		class DownloadThumbnails extends Thread {
	
			Exception _exception;
			boolean firstEntry = true;
			public void run()
			{
				if (firstEntry)
				{
					firstEntry = false;
					try
					{
						MeldaDexApplication context = (MeldaDexApplication)getContext();
						
						Hashtable<Integer, String> urls = context.getImageUrls();
						
						// The keys are copied first, so urls can be removed from while iterating.
						for (int id : new ArrayList<Integer>(urls.keySet()))
						{
							if (!context.hasImage(id))
							{
								try {
									URL url = new URL(urls.get(id));
								    URLConnection connection = url.openConnection();
								    connection.connect();
								 
								    // Let's decode the stream into bitmap with all at once
								    BufferedInputStream bufferedStream = new BufferedInputStream(connection.getInputStream());
								    Bitmap bitmap = BitmapFactory.decodeStream(bufferedStream);
								    bufferedStream.close();
								    context.addImageToTable(id, bitmap);
								    // A url is removed only after its image is added, so failed
								    // downloads stay in the table.
								    urls.remove(id);
								}
								catch (java.net.UnknownHostException e) { _exception = e; }
								catch (Exception e) { _exception = e; }
							}
						}
					}
					catch (java.util.ConcurrentModificationException e) { _exception = e; }
				}
			}
			
			public Exception getException() { return _exception; }
		};
		
		final DownloadThumbnails downloadThumbnails = new DownloadThumbnails();
		
		class DataReceiver implements CustomDownloadListener, ModelResultListener {
			
			List<KeyValuePair<List<ContentValues>>> _sections = new ArrayList<KeyValuePair<List<ContentValues>>>();
			Hashtable<String, Integer> _indexMap = new Hashtable<String, Integer>();
			Exception _exception = null;
			
			public DataReceiver()
			{				
			}
			
			@Override
			public void contentDownloaded(final ContentValues eventDownloaded)
			{
				try
				{
					// Section headers
					// 1. Build hash table of headers (or existing indexes) so we can calculate an index into sections
					// 2. new sections not seen before we create a new header
					// 3. With index of section we can access subsection and then add all our events
					
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(eventDownloaded.getAsLong("date"));
					// The key has weekday, month name, two-digit day and year, so all events on
					// the same local day share one section.
					String key = DateFormat.format("EEEE, MMMM dd, yyyy", cal.getTime()).toString();
					
					List<ContentValues> eventList;
					
					// _indexMap maps a day key to its position in _sections. New keys are
					// appended, so sections keep first-seen order.
					if (_indexMap.containsKey(key))
					{
						eventList = _sections.get(_indexMap.get(key)).getValue();
					}
					else
					{
						eventList = new ArrayList<ContentValues>();
						_indexMap.put(key, _sections.size());
						KeyValuePair<List<ContentValues>> pair = new KeyValuePair<List<ContentValues>>(key, eventList);
						_sections.add(pair);
					}

					// The section is created before the location check, so a day whose events are
					// all elsewhere still yields an empty section. A missing locationId throws on
					// unboxing and is caught below.
					if (eventDownloaded.getAsInteger("locationId") == _selectedLocation) {
						eventList.add(eventDownloaded);
					}
				}
				catch (Exception e)
				{
					_exception = e;
				}
			}
			
			public List<KeyValuePair<List<ContentValues>>> getData() { return _sections; }
			public Exception getException() { return _exception; }

			@Override
			public void modelResult(Message msg) {

				// ERROR is an HTTP error split by responseCode, with 401 meaning unauthorized.
				// HTTP_ACCESS_DENIED means access denied, CONNECTION_ERROR is a connection error with
				// no exception object, and END_REQUEST starts the thumbnails and waits for them.
				// Other codes are ignored.
				switch(msg.what)
				{
				case ThreadedRequest.ERROR:
					int responseCode = msg.getData().getInt("responseCode");
					if (responseCode == ThreadedRequest.HTTP_ACCESS_DENIED){
						result.addException("UNAUTHORIZED", new Exception());
					}
					else{
						result.addException("ERROR", new Exception());
					}
					break;
				case ThreadedRequest.HTTP_ACCESS_DENIED:
					result.addException("HTTP_ACCESS_DENIED", new Exception());
					break;
				case ThreadedRequest.CONNECTION_ERROR:
					result.addException("CONNECTION_ERROR", null);
					break;
				case ThreadedRequest.END_REQUEST:
					try
					{
						downloadThumbnails.start();
						downloadThumbnails.join();
					}
					catch (InterruptedException e) { result.addException("THUMBSFAILED", new Exception()); }
					break;
				}
			}
		}
		
		DataReceiver receiver = new DataReceiver();

		try {
			EventListLocationRequest eventListRequest = new EventListLocationRequest(getContext(), null, receiver, receiver, _selectedLocation);
			eventListRequest.start();
			// After the wait the result is built from whatever sections have arrived. The request
			// thread is not stopped.
			eventListRequest.join(30000);	// Wait at most 30 seconds so loading never gets stuck
			result.setData(receiver.getData());
		} catch (InterruptedException e) { result.addException("EventListLocationRequest invocation", e); }
		
		// Failures are collected into the result next to the data instead of being thrown, so
		// callers must check both.
		if (receiver.getException() != null)
			result.addException("DataReceiver", receiver.getException());
		
		if (downloadThumbnails.getException() != null)
			result.addException("DownloadThumbnails", downloadThumbnails.getException());
		
		return result;
	}
	
	
	    /**
    * Called when there is new data to deliver to the client.  The
    * super class will take care of delivering it; the implementation
    * here just adds a little more logic.
    */
    @Override public void deliverResult(AsyncResult<List<KeyValuePair<List<ContentValues>>>> results) {
        // Results that arrive while the loader is stopped are dropped.
        if (isStarted()) {
            super.deliverResult(results);
        }
    }

   @Override protected void onStartLoading() {
       // Every start forces a fresh load, and no earlier result is reused.
       forceLoad();
   }
}
