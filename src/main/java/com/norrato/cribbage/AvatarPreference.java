/*
 * A settings preference that shows a horizontal gallery of avatar images and stores the chosen
 * position. The position is persisted as an int and falls back to a string when an int call throws
 * ClassCastException. Change listeners are called when the gallery selection or setCustomEnabled
 * changes the position. Views are looked up again on each bind. setCustomEnabled swaps the gallery
 * for a "Custom Avatar in Use" message and touches the views only once they are bound. Instance
 * state carries the position only when the preference is not persistent.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AvatarPreference extends Preference {

	protected Gallery gallery;
	protected LinearLayout galleryLayout;
	protected TextView titleView;
	protected TextView defaultAvatarView;
	/**
	 * Gallery position of the chosen avatar; this is the value that is persisted and passed to
	 * change listeners.
	 */
	protected int selectedPosition;

	/**
	 * Whether the gallery is shown; it is kept so that a rebind restores the same state.
	 */
	private boolean customEnabled;

	public AvatarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AvatarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AvatarPreference(Context context) {
		super(context);
		init();
	}

	protected void init() {
		setLayoutResource(R.layout.gallery);
		setPersistent(true);
		setEnabled(true);
		setSelectable(true);
		customEnabled = true;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		titleView = (TextView) view.findViewById(R.id.titleText);
		titleView.setText(getTitle());

		defaultAvatarView = (TextView) view.findViewById(R.id.defaultAvatarText);

		CribbageApp app = (CribbageApp) getContext().getApplicationContext();

		galleryLayout = (LinearLayout) view.findViewById(R.id.galleryLayout);
		gallery = (Gallery) view.findViewById(R.id.galleryview);

		gallery.setFocusable(true);
		gallery.setFocusableInTouchMode(true);
		// Gallery items come from CribbagePro.avatarResIdsAlt, so the positions index that array.
		gallery.setAdapter(new AvatarImageAdapter(getContext(), CribbagePro.avatarResIdsAlt));
		gallery.setSpacing(2);
		// Passing false restores the saved position without a scroll animation.
		gallery.setSelection(selectedPosition, false);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				selectedPosition = position;

				if (v instanceof ImageView) {
					((ImageView)v).setBackgroundColor(255);
				}

				// An int call that throws ClassCastException means the stored value has another
				// type, so the position is written as a string instead.
				try {
					persistInt(selectedPosition);
					callChangeListener(selectedPosition);
				} catch (ClassCastException ex) {
					persistString(Integer.toString(selectedPosition));
					callChangeListener(selectedPosition);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				try {
					persistInt(selectedPosition);
					callChangeListener(selectedPosition);
				} catch (ClassCastException ex) {
					persistString(Integer.toString(selectedPosition));
					callChangeListener(selectedPosition);
				}

			}

		});

		// Reapplies the stored visibility; because selectedPosition is passed, nothing is
		// persisted here.
		setCustomEnabled(customEnabled, selectedPosition);

	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		Integer def = 0;

		// Reads an integer attribute and parses it as text if it was given as a string.
		try {
			def = a.getInteger(index, 0);
		} catch (ClassCastException ex) {
			def = Integer.parseInt(a.getString(index));
		}

		return def;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistentValue, Object defaultValue) {

		if (restorePersistentValue) {
			try {
				// The current position is the fallback when nothing is stored; a stored string is
				// parsed, with "0" as its fallback.
				selectedPosition = getPersistedInt(selectedPosition);
			} catch (ClassCastException ex) {
				selectedPosition = Integer.parseInt(getPersistedString("0"));
			}
		} else {
			// A default that is neither an Integer nor a String leaves position 0; the chosen
			// value is persisted at once.
			int selected = 0;

			if (defaultValue instanceof Integer) {
				selected = (Integer) defaultValue;
			} else if (defaultValue instanceof String) {
				selected = Integer.parseInt((String) defaultValue);
			}

			selectedPosition = selected;
			persistInt(selectedPosition);
		}
	}

	public void setCustomEnabled(boolean enabled) {
		setCustomEnabled(enabled, selectedPosition);
	}

	public void setCustomEnabled(boolean enabled, int selectedIndex) {
		customEnabled = enabled;

		// Saving and notifying listeners happen only when the index differs from the current
		// position.
		boolean positionChanged = false;
		if (selectedIndex != selectedPosition) {
			positionChanged = true;
		}
		if (positionChanged) {
			selectedPosition = selectedIndex;
		}

		Log.d("CribbagePro_Gallery", "Gallery enabled called");
		// Before the first bind the views are null, so only the flag and the position are updated.
		if (gallery != null && galleryLayout != null) {
			Log.d("CribbagePro_Gallery", "Changing Gallery state:" + enabled);
			galleryLayout.setEnabled(enabled);
			if (enabled == true) {
				titleView.setText(getTitle());
				gallery.setVisibility(View.VISIBLE);
				defaultAvatarView.setVisibility(View.GONE);
			} else {
				titleView.setText("Custom Avatar in Use");
				gallery.setVisibility(View.GONE);
				defaultAvatarView.setVisibility(View.VISIBLE);
			}
			gallery.setEnabled(enabled);
			gallery.setClickable(enabled);
			gallery.setFocusable(enabled);
			gallery.setFocusableInTouchMode(enabled);
			gallery.invalidate();
			galleryLayout.invalidate();
		}

		if (positionChanged) {
			try {
				persistInt(selectedPosition);
				callChangeListener(selectedPosition);
			} catch (ClassCastException ex) {
				persistString(Integer.toString(selectedPosition));
				callChangeListener(selectedPosition);
			}
		}

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference restores its position from storage instead.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.selectedPosition = selectedPosition;
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Any state other than this SavedState goes to the superclass unchanged.
		if (!state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		selectedPosition = myState.selectedPosition;
		gallery.setSelection(selectedPosition, false);
	}

	private static class SavedState extends BaseSavedState {
		int selectedPosition;

		/**
		 * Reads in the same order writeToParcel writes: the superclass state first, then the
		 * position.
		 */
		public SavedState(Parcel source) {
			super(source);
			selectedPosition = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(selectedPosition);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
