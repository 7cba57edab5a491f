/*
 * Plays a 500 ms fade-in the first time each image URI finishes loading into an ImageView, and
 * keeps that first bitmap in a static map that getCachedImage reads. Later loads of the same URI
 * show without animation and leave the map as it is.
 */
package com.meldadex.meldadex;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	/**
	 * Static, so every listener instance shares one record of the URIs already faded in.
	 */
	final static List<String> displayedImages = Collections
			.synchronizedList(new LinkedList<String>());

	final static Map<String, Bitmap> cache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			// fade in only the first time an image is shown
			if (!displayedImages.contains(imageUri)) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
				cache.put(imageUri, loadedImage);
			}
		}
	}

	public Bitmap getCachedImage(String imageUri) {
		return cache.containsKey(imageUri) ? cache.get(imageUri) : null;
	}

}
