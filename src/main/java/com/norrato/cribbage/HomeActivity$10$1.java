package com.norrato.cribbage;

import android.widget.CompoundButton;

/**
 * Records the check box state on the adapter so that rebinding the last row shows it again.
 */
class HomeActivity$10$1 implements CompoundButton.OnCheckedChangeListener {

	final HomeActivity$10 this$1;

	HomeActivity$10$1(HomeActivity$10 adapter) {
		this$1 = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonview, boolean ischecked)
	{
		this$1.checkBoxSelected = ischecked;
	}
}
