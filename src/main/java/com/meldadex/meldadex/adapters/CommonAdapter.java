package com.meldadex.meldadex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Common adapter.  Provides common methods shared
 * all adapters. 
 */
public class CommonAdapter<T> extends ArrayAdapter<T>{
	
	protected int _resourceId;														// resource id
	protected List<T> _items;														// underlying collection 
	protected Context _context;														// context
	protected LayoutInflater _inflator;												// xml layout inflator
	
	public List<T> getItems () {
		return _items;
	}
	
	/**
	 * The same list passed to ArrayAdapter is kept in _items, so getItems() returns the collection
	 * this adapter displays; edits made through it are not announced by notifyDataSetChanged.
	 */
	public CommonAdapter (Context context, int textViewResourceId, List<T> items) {
		super (context, textViewResourceId, items);		
		_items = items;			
		_context = context;
		_resourceId = textViewResourceId;		

		_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	/**
	 * Set the text value for a textview
	 * 
	 * @param valueTextView textview to set text on
	 * @param value text value to set
	 */
	protected void setTextView (TextView valueTextView, String value) {
		// A null view is skipped, so layouts that lack a given field do not throw.
		if (valueTextView != null)
			valueTextView.setText(value);
	}
}
