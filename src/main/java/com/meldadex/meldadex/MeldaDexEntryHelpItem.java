/*
 * A non-section help list entry that uses the entry layout and holds an address and a bitmap; it
 * looks up its image view on the first request and reuses that reference afterwards.
 */
package com.meldadex.meldadex;

import android.graphics.Bitmap;
import android.view.View;

public class MeldaDexEntryHelpItem extends HelpItem {	
	public final String address;
	public Bitmap img;
	
	private View entryImageView = null;

	public MeldaDexEntryHelpItem(View convertView, String address, Bitmap img){
		super(R.layout.help_list_item_entry, null);
		
		this.address = address;
		this.img = img;
	}

	@Override
	public boolean isSection() {
		return false;
	}
	
	public View getEntryImageView(){
		if(entryImageView == null){
			entryImageView = getView().findViewById(R.id.help_list_item_entry_drawable);
		}
		
		return entryImageView;
	}
}
