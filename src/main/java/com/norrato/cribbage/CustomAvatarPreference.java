package com.norrato.cribbage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.ui.AvatarImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Custom preference for using an image from sdcard as a avatar in the interface.
 *
 */
public class CustomAvatarPreference extends Preference
{
	protected TextView titleView = null;
	protected TextView summaryView = null;
	protected AvatarImage avatarImage = null;
	/**
	 * Holds either a file path or, for the customized key, a hex string of an avatar id. The same
	 * string is what gets persisted, and every method that assigns it keeps it non-null.
	 */
	protected String avatarPath = "";
	/**
	 * Mirrors the last setCustomEnabled call so onBindView can reapply it. It is separate from
	 * Preference's own enabled state.
	 */
	private boolean enabled;

	public CustomAvatarPreference(Context context)
	{
		super(context);
		init();
	}

	public CustomAvatarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public CustomAvatarPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The view changes only once onBindView has found avatarImage, but the value is persisted
	 * either way. A null path is stored as "".
	 */
	protected void setAvatarImage(String aPath, Bitmap validBitmap)
	{

		if( validBitmap != null )
		{
			if( avatarImage != null )
			{
				avatarImage.setAvatar(null);
				avatarImage.setLocalImageBitmap(validBitmap);
			}
		}
		else
		{
			if( avatarImage != null )
			{
				avatarImage.setAvatar(null);
				avatarImage.setLocalImageBitmap(null);
			}
		}

		avatarPath = (aPath == null) ? "" : aPath;
		persistString(avatarPath);
	}

	/**
	 * Ids of length 0 or 1 clear the image, yet their hex form is still persisted.
	 */
	protected void setAvatarImageFromCustomId(byte[] customId)
	{

		if( customId != null && customId.length > 1 )
		{
			if( avatarImage != null )
			{
				// Transparent placeholder, default and error images keep anything else from
				// showing while the Avatar loads.
				avatarImage.setImageResource(android.R.color.transparent);
				avatarImage.setDefaultImageResId(android.R.color.transparent);
				avatarImage.setErrorImageResId(android.R.color.transparent);
				avatarImage.setLocalImageBitmap(null);
				avatarImage.setAvatar(new Avatar(customId));
			}
		}
		else
		{
			if( avatarImage != null )
			{
				avatarImage.setAvatar(null);
				avatarImage.setLocalImageBitmap(null);
			}
		}

		avatarPath = CryptoUtils.toHex(customId);
		persistString(avatarPath);
	}

	protected String getValue()
	{
		// Null when nothing has been persisted yet.
		return getPersistedString(null);
	}

	/**
	 * code common to multiple constructors
	 */
	protected void init()
	{
		setLayoutResource(R.layout.customavatar);
		setPersistent(true);
		setEnabled(true);
		setSelectable(true);
		enabled = true;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onBindView(android.view.View)
	 */
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);

		// Views are looked up again on every bind, since the row view handed in can change between
		// binds.
		titleView = (TextView) view.findViewById(R.id.titleText);
		titleView.setText(getTitle());

		summaryView = (TextView) view.findViewById(R.id.summaryText);
		summaryView.setText(getSummary());

		CribbageApp app = (CribbageApp) getContext().getApplicationContext();

		avatarImage = (AvatarImage) view.findViewById(R.id.avatarImage);

		// The image is reloaded first. setCustomEnabled(false) then clears it and persists "", so
		// binding while disabled discards the stored value.
		loadImageFromPath();

		setCustomEnabled(enabled);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onGetDefaultValue(android.content.res.TypedArray, int)
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// A non-string default yields null, which onSetInitialValue treats as "".
		String ret = null;
		try
		{
			ret = a.getString(index);
		}
		catch(ClassCastException ce){}
		return ret;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		Log.d("CribbagePro_Pref", "Setting initial value.");

		if( restoreValue )
		{
			try
			{
				Log.d("CribbagePro_Pref", "Reading initial value.");
				avatarPath = getPersistedString((String)defaultValue);
			}
			catch(ClassCastException ce)
			{
				Log.d("CribbagePro_Pref", "ERROR Reading initial value.");
				avatarPath = null;
			}
		}
		else
		{
			Log.d("CribbagePro_Pref", "Setting default initial value.");
			// A non-string default is persisted as "".
			String defVal = (defaultValue instanceof String) ? (String) defaultValue : "";
			avatarPath = defVal;
			persistString(defVal);
		}

		// From here on avatarPath is never null.
		if( avatarPath == null )
		{
			avatarPath = "";
		}
	}

	/**
	 * Sets the view states to be enabled or disabled
	 */
	public void setCustomEnabled(boolean enabled)
	{
		this.enabled = enabled;

		Log.d("CribbagePro_Avatar", "Avatar enabled called");

		// Before the first bind, only the flag is recorded.
		if( (avatarImage != null) && (summaryView != null) )
		{
			Log.d("CribbagePro_Avatar", "Changing Avatar state:" + enabled);

			avatarImage.setEnabled(enabled);

			if( enabled )
			{
				summaryView.setText("Using the custom avatar shown");
			}
			else
			{
				// Disabling wipes the image and persists an empty value.
				setAvatarImage(null, null);
				summaryView.setText(getSummary());
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onSaveInstanceState()
	 */
	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		// init makes this preference persistent, so normally only the superclass state is saved.
		if (isPersistent())
		{
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.savedPath = avatarPath;
		return myState;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// This is an exact class match: a subclass of SavedState would take the superclass path.
		if( !state.getClass().equals(SavedState.class) )
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		Log.d("CribbagePro_Pref", "Loading instance state.");

		SavedState myState = (SavedState) state;

		super.onRestoreInstanceState(myState.getSuperState());

		avatarPath = myState.savedPath;

		if( avatarPath == null )
		{
			avatarPath = "";
		}

		loadImageFromPath();
	}

	/**
	 * Holds the avatar value across instance state saves when the preference is not persistent.
	 */
	private static class SavedState extends BaseSavedState
	{
		String savedPath;

		public SavedState(Parcel source)
		{
			super(source);
			savedPath = source.readString();
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(savedPath);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
	  	{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}

	/**
	 * Shows the configured avatar in the image view: a custom avatar id for the customized
	 * preference, otherwise an image bitmap loaded from the configured path, or no image if
	 * none can be loaded.
	 */
	private void loadImageFromPath()
	{
		// Call only after onBindView has set avatarImage.
		Log.d("CribbagePro_Pref", "loadImageFromPath - Loading custom avatar image from:" + avatarPath);

		if( avatarPath == null )
		{
			avatarPath = "";
		}

		// The customized key stores a hex avatar id, which is turned back into bytes here.
		if("customized_customavatar_preference".equals( getKey() ))
		{
			avatarImage.setImageResource(android.R.color.transparent);
			avatarImage.setDefaultImageResId(android.R.color.transparent);
			avatarImage.setErrorImageResId(android.R.color.transparent);
			avatarImage.setLocalImageBitmap(null);
			avatarImage.setAvatar(new Avatar(CryptoUtils.toByte(avatarPath)));
		}
		else
		{
			// Only a name equal to "avatarImage.png", ignoring case, is read from the app's
			// internal files. Any other value goes through Preferences.getImageFromFilePath.
			Bitmap validBitmap = "avatarImage.png".equalsIgnoreCase(avatarPath) ? getImageUsingFileStream( getContext(), avatarPath) : Preferences.getImageFromFilePath(avatarPath);

			if( validBitmap != null )
			{
				Log.d("CribbagePro_Pref", "Rendering custom avatar image.");
				avatarImage.setAvatar(null);
				avatarImage.setLocalImageBitmap(validBitmap);
			}
			else
			{
				Log.d("CribbagePro_Pref", "loadImageFromPath - Unable to load image.");
				avatarImage.setAvatar(null);
				avatarImage.setLocalImageBitmap(null);
			}
		}
	}

	/**
	 * Loads the image from the local path indicated.  The path is assumed to be an
	 * internal application path, and not a full path to the external sdcard filesystem.  The
	 * image, if any, must appear directly in the internal dir found by:
	 *
	 * <code>context.getFileStreamPath(filePath)</code>
	 *
	 * @param context the application context to find the local file path
	 * @param filePath the internal file name
	 * @return the image loaded from the local path, if any, null otherwise
	 */
	public static Bitmap getImageUsingFileStream(Context context, String filePath)
	{
		Bitmap ret = null;

		Log.d("CribbagePro_Pref", "Loading custom avatar image.");

		// Names of one character or less are rejected without touching the filesystem.
		if( (filePath != null) && (filePath.length() > 1) )
		{
			File localFile = context.getFileStreamPath(filePath);

			if( (localFile != null) && localFile.exists() && localFile.canRead() && localFile.isFile() )
			{
				Log.d("CribbagePro_Pref", "Decoding custom avatar image.");

				BufferedInputStream bis = null;
				FileInputStream fis = null;

				try
				{
					fis = new FileInputStream(localFile);
					bis = new BufferedInputStream(fis, 1070);
					// decodeStream returns null for data it cannot decode, so that case is logged
					// rather than thrown.
					ret = BitmapFactory.decodeStream(bis);

					if( ret == null )
					{
						Log.d("CribbagePro_Pref", "getImageUsingFileStream - Unable to load image.");
					}
				}
				catch( Exception e )
				{
					// Read errors are logged and the method returns null.
					e.printStackTrace();
				}
				finally
				{
					// Both streams are closed, and close failures are ignored. Closing an already
					// closed FileInputStream has no effect.
					if( bis != null )
					{
						try
						{
							bis.close();
						}
						catch( Exception e ){}
					}

					if( fis != null )
					{
						try
						{
							fis.close();
						}
						catch( Exception e ){}
					}
				}				
			}
		}

		return ret;
	}
}
