/*
 * Adds one checked flag for the whole adapter to a standard ArrayAdapter. The setter and the
 * toggle both go through setCheckBoxSelected, which calls notifyDataSetChanged so attached list
 * views rebind with the new flag.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

// Array adapter that keeps a single checkbox-selected state for its views.
class CheckableArrayAdapter<T> extends ArrayAdapter<T>
{
	protected boolean checkBoxSelected = false;
	public CheckableArrayAdapter(@NonNull Context context, @LayoutRes int resource,
								 @IdRes int textViewResourceId, @NonNull T[] objects) {
		super(context, resource, textViewResourceId, objects);
		checkBoxSelected = false;
	}

	public boolean getCheckBoxSelected() {
		return checkBoxSelected;
	}

	public void toggleCheckBoxSelected() {
		setCheckBoxSelected(! checkBoxSelected);
	}

	public void setCheckBoxSelected(boolean sel) {
		checkBoxSelected = sel;
		// This runs even when the value is unchanged, so every set triggers a rebind.
		notifyDataSetChanged();
	}
}
