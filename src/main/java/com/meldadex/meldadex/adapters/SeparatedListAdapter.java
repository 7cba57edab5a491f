package com.meldadex.meldadex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens the sections in insertion order: each contributes one header row, then its adapter's
 * rows. Example: A with 2 items and B with 3 gives header A at 0, A's items at 1–2, header B at 3,
 * B's items at 4–6, and a count of 7.
 */
public class SeparatedListAdapter extends BaseAdapter {

    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;
 
    public SeparatedListAdapter(Context context, int sectionIndicatorLayout) {
       headers = new ArrayAdapter<String>(context, sectionIndicatorLayout);
    }
 
    /**
     * The section name is both the map key and the header text. Headers and map keys are appended
     * together, so header index n matches the nth section.
     */
    public void addSection(String section, Adapter adapter) {
       headers.add(section);
       sections.put(section, adapter);
       
       notifyDataSetChanged();
    }
 
    public Object getItem(int position) {
       for(Object section : this.sections.keySet()) {
           Adapter adapter = sections.get(section);
           int size = adapter.getCount() + 1;
 
           // check if position inside this section
           if(position == 0) return section;
           if(position < size) return adapter.getItem(position - 1);
 
           // otherwise jump into next section
           position -= size;
       }
       return null;
    }
 
    public int getCount() {
       // total together all sections, plus one for each section header
       int total = 0;
       for(Adapter adapter : this.sections.values()) 
          if (adapter != null)
	          total += adapter.getCount()  + 1;
       return total;
    }
 
    @Override
    public int getViewTypeCount() {
       // assume that headers count as one, then total all sections
       int total = 1;
       for(Adapter adapter : this.sections.values()) 
          if (adapter != null)
	          total += adapter.getViewTypeCount();
       return total;
    }
 
    @Override
    public int getItemViewType(int position) {
       // The list does not recycle rows, so section adapters never receive another section's view
       // as convertView.
       return IGNORE_ITEM_VIEW_TYPE;
    }
    
    @Override
    public boolean isEnabled(int position)
    {
       for(Object section : this.sections.keySet()) {
           Adapter adapter = sections.get(section);
           int size = adapter.getCount() + 1;

           // check if position inside this section
           if(position == 0) return false;
           if(position < size) return true;
           // otherwise jump into next section
           position -= size;
       }
       return false;
    }
    
    @Override
    public long getItemId(int position) {
    	// The id is the flattened position, so it changes whenever an earlier section changes
    	// size.
    	return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
       int sectionnum = 0;
       for(Object section : this.sections.keySet()) {
           Adapter adapter = sections.get(section);
           int size = adapter.getCount() + 1;
 
           // check if position inside this section
           if(position == 0) {
        	   // sectionnum counts sections in key order, matching the order of the header
        	   // strings.
        	   View v = headers.getView(sectionnum, convertView, parent);
        	   v.setBackgroundColor(Color.parseColor("#2b2b2b"));
        	   v.setEnabled(false);
        	   v.setFocusable(false);
        	   return v;
           }
           
           if(position < size) 
        	   return adapter.getView(position - 1, convertView, parent);
 
           // otherwise jump into next section
           position -= size;
           sectionnum++;
       }
       return null;
    }
    
    /**
     * Both collections are cleared together so header indexes stay aligned with sections.
     */
    public void clear()
    {
       this.sections.clear();
       this.headers.clear();
       notifyDataSetChanged();
    }
 }
