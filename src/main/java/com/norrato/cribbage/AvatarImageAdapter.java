/*
 * Supplies square image views for a Gallery, one per drawable resource id in the array it is
 * given. The constructor converts a base size of 50 into pixels once, using the screen density.
 * getView either reuses a recycled view or builds a new one at that size. It then shows the image
 * for that position and falls back to the user drawable if loading fails.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class AvatarImageAdapter extends BaseAdapter {
	protected int[] imageIds;
	private Context context;
	private int imageSize=50;

	public AvatarImageAdapter(Context context, int[] imageIds) {
		this.context = context;
		this.imageIds=imageIds;
		final float scale = context.getResources().getDisplayMetrics().density;
		// Converts density-independent units to pixels, rounded to the nearest pixel: at density
		// 1.5, 50*1.5+0.5 = 75.5, which truncates to 75.
		imageSize = (int) (imageSize * scale + 0.5f);
		Log.d("Crib_AvatarImgAdapter", "scaledDimension: "+imageSize);
	}

	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, not the resource id stored at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = null; 		
		// Only a fresh view gets layout params and FIT_XY. A recycled view already carries them,
		// so it is just rebound to the new image.
		if (convertView == null) {
			i = new ImageView(context);
			Gallery.LayoutParams lp=new Gallery.LayoutParams(imageSize, imageSize);
			i.setLayoutParams(lp);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			i = (ImageView) convertView;
		}
		
		try {
			i.setImageResource(imageIds[position]);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			try {
				i.setImageResource(R.drawable.user);
			}
			catch (Exception f) {			
			}
		}
		catch (Exception e) {
			e.printStackTrace();			
			try {
				i.setImageResource(R.drawable.user);
			}
			catch (Exception f) {			
			}
		}
		return i;		
	}
	
	  
}
