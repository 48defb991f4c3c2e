package com.norrato.cribbage;

import android.view.View;

/**
 * Tapping the row's text toggles the same flag that the check box sets.
 */
class HomeActivity$10$2
	implements View.OnClickListener
{

	final HomeActivity$10 this$1;

	HomeActivity$10$2(HomeActivity$10 adapter)
	{
		this$1 = adapter;
	}

	@Override
	public void onClick(View v)
	{
		this$1.toggleCheckBoxSelected();
	}
}
