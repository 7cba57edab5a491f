/*
 * Binds event records (ContentValues) to list rows, each showing title, description, offer, an
 * attendance line, a vertical RSVP or REDEEM badge and an image. getView inflates or reuses a row,
 * caches its child views in a ViewHolder tag and fills the text from the event's keys. It then
 * registers a one-shot layout listener that, once the row is measured, sizes the icon from the
 * text views and shows the image. Every constructor calls initialize to set up the handler and the
 * application-wide image table.
 */
package com.meldadex.meldadex.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldadex.meldadex.AnimateFirstDisplayListener;
import com.meldadex.meldadex.MeldaDexApplication;
import com.meldadex.meldadex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Hashtable;
import java.util.List;

/**
 * Adapter for a list of events in a listview.
 */
public class EventListAdapter extends ArrayAdapter<ContentValues>{
	
	
	/**
	 * Animate the image display
	 */
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Height last computed for an icon; every row's layout callback overwrites it, so it holds
	 * whichever row was laid out most recently.
	 */
	int mImageHeight = 0;
	/**
	 * Built only by the constructor taking a ContentValues array; the other constructors leave it
	 * null.
	 */
	private DisplayImageOptions options;
	private Hashtable<Integer, Bitmap> imageTable;
	private Handler mHandler;
	/** Image loader/downloader engine */
	private ImageLoader _imageLoader;
	
	public EventListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.initialize();
	}
	
	public EventListAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.initialize();
	}

	public EventListAdapter(Context context, int resource,
			int textViewResourceId, List<ContentValues> objects) {
		super(context, resource, textViewResourceId, objects);
		this.initialize();
	}

	public EventListAdapter(Context context, int resource,
			int textViewResourceId, ContentValues[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.initialize();
	}

	public EventListAdapter(Context context, int resource,
			List<ContentValues> objects) {
		super(context, resource, objects);
		this.initialize();
	}

	public EventListAdapter(Context context, int resource,
			ContentValues[] objects) {
		// Passing R.id.event_title as the text field makes ArrayAdapter write each item's toString
		// into that view when it inflates a row; getView then replaces that text.
		super(context, resource, R.id.event_title, objects);
		this.initialize();
		
		_imageLoader = ImageLoader.getInstance();

		// Empty or failed image URLs show the novenue drawable; loaded bitmaps are cached in
		// memory and on disk and fade in over 500 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.novenue)
				.showImageOnFail(R.drawable.novenue)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(500))
				.build();
	}
	
	/**
	 * Initialize any components for the adapter
	 */
	private void initialize() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		
		if (imageTable == null) {
			// The image table is shared across the app and fetched from the application context,
			// which must be a MeldaDexApplication or the cast throws.
			imageTable = ((MeldaDexApplication) this.getContext().getApplicationContext()).getImageTable();
		}
	}
	
	private class ViewHolder {
		public ImageView icon;
		public ImageView pawn;
		public TextView title;
		public TextView description;
		public TextView offer;
		public TextView friendsGoing;
		public TextView badge;
		public TextView shade;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null)
		{
			// ArrayAdapter inflates the layout resource given to the constructor, so that layout
			// must contain every id looked up below.
			v = super.getView(position, convertView, parent);
			holder = new ViewHolder();
			holder.icon = v.findViewById(R.id.event_icon_image);
			holder.pawn = v.findViewById(R.id.event_pawn);
			holder.title = v.findViewById(R.id.event_title);
			holder.description = v.findViewById(R.id.event_description);
			holder.offer = v.findViewById(R.id.event_text_condition);
			holder.friendsGoing = v.findViewById(R.id.friends_going);
			holder.shade = v.findViewById(R.id.shade);
			holder.badge = v.findViewById(R.id.event_list_item_badge);
			
			// View.setAlpha is unavailable before Honeycomb, so a zero-length animation that fills
			// after holds the shade view at 30% opacity instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlphaAnimation anim = new AlphaAnimation(0.3f, 0.3f);
				anim.setDuration(0);
				anim.setFillAfter(true);
				holder.shade.startAnimation(anim);
			}
			
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		
		final ContentValues event = this.getItem(position);
		
		// The title view gets the event's description value in upper case and the description view
		// gets its title value; a missing description makes toUpperCase throw.
		holder.title.setText(event.getAsString("description").toUpperCase());
		holder.description.setText(event.getAsString("title"));
		holder.offer.setText(event.getAsString("OFFER"));
		String imageUrl = event.getAsString("elimageUrl");
		
		Bitmap image = this.animateFirstListener.getCachedImage(imageUrl);
		
		// Each event must carry all four integer keys; a missing one unboxes null and throws
		// NullPointerException.
		int rsvps = event.getAsInteger("rsvpsCount");
		int maxRsvp = event.getAsInteger("maxRsvp");
		int trueRsvpCount = event.getAsInteger("trueRsvpCount");
		int rsvpType = event.getAsInteger("rsvpType");
		
		// recycled rows may have had the badge hidden and the count's background whitened by a full
		// guest list
		holder.badge.setVisibility(View.VISIBLE);
		holder.friendsGoing.setBackgroundColor(Color.TRANSPARENT);
		// A maxRsvp of zero or less means no cap, so the count and badge show unconditionally.
		// With maxRsvp 100: trueRsvpCount 40 leaves 60 spots, over 50, so the count shows in
		// white; 70 leaves 30, shown in red as remaining spots; 100 or more marks the list full.
		if (maxRsvp > 0) {
			int spotsLeft = maxRsvp - trueRsvpCount;
			
			if (trueRsvpCount < maxRsvp) {
				if (spotsLeft > 50) {
					// The count uses rsvpsCount, not trueRsvpCount; 1 yields "1 Person Attending",
					// any other value "People".
					holder.friendsGoing.setText(String.format("%d %s Attending", rsvps, (rsvps != 1 ? "People" : "Person")));
					holder.friendsGoing.setTextColor(this.getContext().getResources().getColorStateList(R.color.white));
					if (rsvpType > 0) {
						holder.badge.setText("R\nE\nD\nE\nE\nM");
					} else {
						holder.badge.setText("R\nS\nV\nP");
					}
				} else {
					holder.friendsGoing.setText(String.format("Only %d RSVP's Remain Available", spotsLeft));
					holder.friendsGoing.setTextColor(this.getContext().getResources().getColorStateList(R.color.red));
					if (rsvpType > 0) {
						holder.badge.setText("R\nE\nD\nE\nE\nM");
					} else {
						holder.badge.setText("R\nS\nV\nP");
					}
				}
			} else {
				holder.friendsGoing.setText(" Guest List Full ");
				holder.friendsGoing.setBackgroundColor(Color.WHITE);
				holder.friendsGoing.setTextColor(this.getContext().getResources().getColorStateList(R.color.red));
				if (rsvpType > 0) {
					holder.badge.setText("R\nE\nD\nE\nE\nM");
				} else {
					// A full list hides the badge for RSVP events but keeps it for REDEEM events,
					// where rsvpType is positive.
					holder.badge.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			holder.friendsGoing.setText(String.format("%d %s Attending", rsvps, (rsvps != 1 ? "People" : "Person")));
			holder.friendsGoing.setTextColor(this.getContext().getResources().getColorStateList(R.color.white));
			if (rsvpType > 0) {
				holder.badge.setText("R\nE\nD\nE\nE\nM");
			} else {
				holder.badge.setText("R\nS\nV\nP");
			}
		}		
		
		final View capturedView = v;
		// Child heights are known only after layout, so the icon is sized and filled in this
		// callback rather than immediately.
		v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Removing itself first makes each registration run once; otherwise every later
				// layout pass would resize the icon and reload the image again.
				capturedView.removeOnLayoutChangeListener(this);
				// For example title 40, description 60, pawn 20 and offer 30 pixels give 40 + 55 +
				// 60 + 20 + 30 = 205.
				mImageHeight = holder.title.getHeight() + 55 + holder.description.getHeight() + holder.pawn.getHeight() + holder.offer.getHeight();
				holder.icon.getLayoutParams().height = mImageHeight;
				
				// A bitmap found in the listener's cache is set directly; otherwise ImageLoader
				// fetches it with this adapter's display options.
				if (image != null) {
					holder.icon.setImageBitmap(image);
				} else {
					ImageLoader.getInstance().displayImage(imageUrl, holder.icon, options, animateFirstListener);
				}
			}
		});
		
		
		return v;
	}
}
