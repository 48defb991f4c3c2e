/*
 * Adds no behaviour beyond settings: every constructor runs init, which marks the preference
 * persistent, enabled and selectable.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference editor for password in the app
 *
 */
public class PasswordPreference extends Preference
{
	public PasswordPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public PasswordPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public PasswordPreference(Context context)
	{
		super(context);
		init();
	}

	protected void init()
	{
		// Being persistent, any value it saves goes to the shared preferences under its key.
		setPersistent(true);
		setEnabled(true);
		setSelectable(true);
	}
}
