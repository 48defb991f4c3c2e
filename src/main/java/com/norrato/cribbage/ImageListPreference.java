/*
 * Shows a list preference whose dialog pairs each entry with a drawable. The constructor turns the
 * entryImages attribute into drawable resource ids, and each dialog build hands those ids, the
 * stored choice and the locked start index to ImageListAdapter.
 */
package com.norrato.cribbage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Loads a custom image list preference from xml
 *
 */
public class ImageListPreference extends ListPreference
{
	private int[] imageResIds = null;
	private int lockedStartIndex = 99;

    public ImageListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		lockedStartIndex = a.getInt(R.styleable.ImageListPreference_lockedStartIndex, 99);
		CharSequence[] entryImages = a.getTextArray(R.styleable.ImageListPreference_entryImages);

		imageResIds = new int[entryImages.length];

		for( int i = 0; i < entryImages.length; i++ )
		{
			String entryImageName = entryImages[i].toString();
			// Keeps the text between the first '/' and the last '.'. For example,
			// "drawable/red_back.png" has '/' at 8 and '.' at 17, giving "red_back". getIdentifier
			// yields 0 for a name it cannot find.
			int first = entryImageName.indexOf('/');
			int last = entryImageName.lastIndexOf('.');

			entryImageName = entryImageName.substring(first + 1, last);

			imageResIds[i] = context.getResources().getIdentifier(entryImageName, "drawable", context.getPackageName());
		}

		a.recycle();
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
    	// With nothing stored, the value "0" is looked up; a value that is not among the entry
    	// values gives index -1.
    	int checkedIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "0"));
    	
    	builder.setAdapter(new ImageListAdapter(getContext(), R.layout.imagelistitem, getEntries(), imageResIds, checkedIndex, lockedStartIndex), this);
    	
    	super.onPrepareDialogBuilder(builder);
    }

	public void setLockedStartIndex(int lockedStartIndex)
	{
		this.lockedStartIndex = lockedStartIndex;
	}
}
