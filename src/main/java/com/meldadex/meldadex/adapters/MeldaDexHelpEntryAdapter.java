/*
 * Shows help items in a list where no row is selectable. Each HelpItem keeps its own inflated
 * view, so getView inflates an item's layout only once and then returns that stored view, ignoring
 * convertView; section items get their title and optional font size, other items get their bitmap.
 */
package com.meldadex.meldadex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldadex.meldadex.MeldaDexEntryHelpItem;
import com.meldadex.meldadex.MeldaDexSectionHelpItem;
import com.meldadex.meldadex.HelpItem;

import java.util.ArrayList;

public class MeldaDexHelpEntryAdapter extends ArrayAdapter<HelpItem>
{


    private ArrayList<HelpItem> items;
    private LayoutInflater inflater;

    public MeldaDexHelpEntryAdapter(Context context, ArrayList<HelpItem> items)
    {
        super(context, 0, items);
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Returning false for every position makes all rows unclickable and unselectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        try
        {
            HelpItem item = items.get(position);
            if (item != null)
            {
	            if (!item.hasValidView())
	            {
		            // Inflated without a parent, the view is stored on the item and reused on
		            // later calls.
		            item.setView(inflater.inflate(item.getLayout(), null));
	            }
	            convertView = item.getView();

	            if (item.isSection())
	            {
		            MeldaDexSectionHelpItem sectionItem = (MeldaDexSectionHelpItem)item;
		            TextView view = (TextView) sectionItem.getSectionTextView();
		            // The font size is applied only when the section customizes it; otherwise the
		            // layout's size stays.
		            if (sectionItem.hasCustomizedFontSize()) {
			            view.setTextSize(sectionItem.getFontSize());
		            }
	                view.setText(sectionItem.getTitle());
	            }
	            else
	            {
		            MeldaDexEntryHelpItem entryItem = (MeldaDexEntryHelpItem)item;
		            ImageView imageView = (ImageView) entryItem.getEntryImageView();
		            imageView.setImageBitmap(entryItem.img);
	            }
            }
        }
        catch (Exception e)
        {

        }
        return convertView;
    }
    
}
