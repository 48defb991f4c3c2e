/*
 * Feeds a multiple-choice list of game sort options. The labels come from a string array resource,
 * and the check states come from a boolean array the caller supplies and can swap with
 * setSelectedItems. getView builds each row from these, checking it by isSelected and enabling or
 * greying it by isOptionEnabled, which makes the first eight options pairwise exclusive.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class SortOptionsAdapter extends BaseAdapter {
    private static final String TAG = SortOptionsAdapter.class.getName();
	
    private String[] entries;
    /**
     * Held by reference, so changes the caller makes show on the next redraw; setSelectedItems
     * also forces one.
     */
    private boolean[] selectedItems;
    private LayoutInflater inflater;
    
    public SortOptionsAdapter(Context context, boolean[] selectedItems) {
        // Cache the LayoutInflater to avoid asking for a new one each time.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = context.getResources();
        entries = res.getStringArray(R.array.entries_game_sort);
        this.selectedItems = selectedItems;
    }
    
    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        if (entries != null && entries.length > 0 && (entries.length - 1)>=position) {
            return entries[position];
        }
        return null;
    }

    public boolean isSelected(int position) {
    	// A null array or out-of-range position reads as unselected instead of throwing.
    	if (selectedItems != null && selectedItems.length > 0 && (selectedItems.length - 1)>=position) {
    		return selectedItems[position];
    	}
        return false;
    }
    
    public void setSelectedItems(boolean[] selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    // The first 8 options come in pairs; an option is disabled while its partner is selected
    public boolean isOptionEnabled(int position) {
    	boolean enabled = true;
    	if (position < 8) {
    		// Even position p pairs with p+1 and odd p with p-1, giving 0-1, 2-3, 4-5 and 6-7; for
    		// example position 3 is disabled while selectedItems[2] is true. The array must have
    		// at least eight entries whenever a position below 8 is asked for. Positions 8 and up
    		// are always enabled.
    		if (position == 0 || position%2 == 0) {
    			if (selectedItems[position+1]) {
    				enabled = false;
    			}
    		} else {
    			if (selectedItems[position-1]) {
    				enabled = false;
    			}
    		}
    	}
    	return enabled;
    }
    
    // Debug logging is disabled
    private void log(String string) {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (convertView == null) {
            // A recycled row can be reused as is, because text, check state, enabled state and
            // colour are all reset below for each position.
            view = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
        } else {
            view = convertView;
        }

        CheckedTextView option = (CheckedTextView)view;
        option.setText(entries[position]);
        option.setChecked(isSelected(position));
        boolean optionEnabled = isOptionEnabled(position);
        log("getView position:" + position + " enabled:" + optionEnabled);
        option.setEnabled(optionEnabled);
        // Grey text marks the option whose partner is currently selected.
        option.setTextColor(optionEnabled?Color.BLACK:Color.LTGRAY);
        return view;
    }
    
}
