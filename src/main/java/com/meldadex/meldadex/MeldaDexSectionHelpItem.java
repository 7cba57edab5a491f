/*
 * A section header in the help list that carries a title and an optional font size; it finds its
 * text view on the first request and reuses it afterwards.
 */
package com.meldadex.meldadex;

import android.view.View;

public class MeldaDexSectionHelpItem extends HelpItem {
	/**
	 * Sentinel meaning no custom size; hasCustomizedFontSize compares against it.
	 */
	public static final int FONT_SIZE_UNDEF = -1;
	
	private final String title;
	private int fontSize;
	
	private View sectionTextView = null;
		
	public MeldaDexSectionHelpItem(View convertView, String title, int fontSize) {
		super(R.layout.help_list_item_section, null);
		
		this.title = title;
		this.fontSize = fontSize;
	}
	
	public String getTitle(){
		return title;
	}
	
	public int getFontSize(){
		return fontSize;
	}

	@Override
	public boolean isSection() {
		return true;
	}
	
	public View getSectionTextView(){
		if(sectionTextView == null){
			sectionTextView = getView().findViewById(R.id.help_list_item_section_text);
		}
		
		return sectionTextView;
	}
	
	public boolean hasCustomizedFontSize(){
		return fontSize != FONT_SIZE_UNDEF;
	}
}
