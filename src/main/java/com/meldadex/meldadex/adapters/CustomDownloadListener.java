package com.meldadex.meldadex.adapters;

import android.content.ContentValues;

/**
 * Custom download listener for downloads from server.
 */
public interface CustomDownloadListener {
	/**
	 * Content downloaded/downloading event
	 * 
	 * @param content content being downloaded
	 */
    public void contentDownloaded(ContentValues content);
}
