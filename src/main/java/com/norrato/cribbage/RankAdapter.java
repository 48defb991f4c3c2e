/*
 * Feeds a ranking list view with one row per PlayerInfo in the supplied list, showing rank number,
 * avatar, name, level, points and win/loss counts. The constructor reads the shared image loader,
 * the bitmap cache and the block-avatars preference once, so a preference change only applies to a
 * newly built adapter. getView reuses recycled rows, highlights the row whose player id equals
 * currentPlayerId, and picks one of three avatar sources for each player.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.RequestManager;

import java.util.ArrayList;

public class RankAdapter extends BaseAdapter {
	private static final String TAG = RankAdapter.class.getName();
	
	private Context context = null;
	private LayoutInflater inflater = null;
	private ImageLoader imageLoader = null;
	private ArrayList<PlayerInfo> players = null;
	private long currentPlayerId = 0L;
	private int rankLimit = 0;
	private BitmapCache avatarCache = null;
	private boolean blockAvatars = false;
	
	public RankAdapter(Context context, ArrayList<PlayerInfo> players, long currentPlayerId, int rankLimit) {
		super();
		
		this.context = context;
		this.imageLoader = RequestManager.getInstance(this.context).getImageLoader();
		this.players = players;
		this.currentPlayerId = currentPlayerId;
		this.rankLimit = rankLimit;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarCache = BitmapCache.getInstance();
		// Read only once here; when true, getView turns off the custom avatar flag on each player
		// it shows.
		blockAvatars = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("block_avatars_preference", false);
	}

	@Override
	public int getCount() {
		return players.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for an empty list or a position past the end, e.g.
		// position 5 of a 5-item list.
		return (players == null || players.size() <= 0 || players.size() - 1 < position ? null : players.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlayerInfo player = players.get(position);
		
		// This changes the PlayerInfo object held in the list, not just the row, so the player
		// keeps no custom avatar after this call.
		if (blockAvatars) {
			if (player != null) {
				player.setCustomAvatar(false);
			}
		}
		
		// A recycled row keeps whatever its previous player set, so every field below is rewritten
		// on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.rankitem, null);
		}
		
		if (player.getPlayerId() == currentPlayerId) {
			convertView.setBackgroundResource(R.drawable.rank_bg_sel);
		} else {
			convertView.setBackgroundResource(R.drawable.rank_bg);
		}
		
		TextView rankView = (TextView) convertView.findViewById(R.id.rankText);
		AvatarImage avatarView = (AvatarImage) convertView.findViewById(R.id.avatar);
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		TextView levelView = (TextView) convertView.findViewById(R.id.level);
		TextView scoreView = (TextView) convertView.findViewById(R.id.score);
		TextView skunkView = (TextView) convertView.findViewById(R.id.skunk);
		TextView xskunkView = (TextView) convertView.findViewById(R.id.xskunk);
		TextView winsView = (TextView) convertView.findViewById(R.id.wins);
		TextView lossesView = (TextView) convertView.findViewById(R.id.losses);
		TextView totalView = (TextView) convertView.findViewById(R.id.total);
		
		// Positions count from 0: with rankLimit 100, position 49 shows "50" and position 50 shows
		// "**"; with rankLimit 50 or less, every row shows position+1.
		if (position > 49 && rankLimit > 50) {
			rankView.setText("**");
		} else {
			rankView.setText(Integer.toString(position + 1));
		}
		
		try {
			// Clears the URL first, since a recycled row may still hold the previous player's
			// remote avatar; only the second branch below sets a new one.
			avatarView.setImageUrl(null, this.imageLoader);
			// Custom avatars use the player's enabled avatar image with transparent placeholders,
			// or else the remote avatar URL for the player id with the first alternate built-in
			// image as placeholder; non-custom players use the built-in image at their avatarId
			// index.
			if (player.isCustomAvatar()) {
				if (player.getCustomAvatarImage() != null && player.getCustomAvatarImage().isEnabled()) {
					avatarView.setDefaultImageResId(android.R.color.transparent);
					avatarView.setErrorImageResId(android.R.color.transparent);
					avatarView.setLocalImageBitmap(null);
					avatarView.setAvatar(player.getCustomAvatarImage());
				} else {
					avatarView.setAvatar(null);
					avatarView.setLocalImageBitmap(null);
					avatarView.setDefaultImageResId(CribbagePro.avatarResIdsAlt[0]);
					avatarView.setErrorImageResId(CribbagePro.avatarResIdsAlt[0]);
					avatarView.setImageUrl(AvatarLoader.getAvatarURL(player.getPlayerId()), this.imageLoader);
				}
			} else {
				avatarView.setAvatar(null);
				avatarView.setLocalImageBitmap(null);
				avatarView.setDefaultImageResId(CribbagePro.avatarResIds[player.getAvatarId()]);
				avatarView.setErrorImageResId(CribbagePro.avatarResIds[player.getAvatarId()]);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			BitmapCache.cleanup();
			System.gc();
		}
		
		nameView.setText(player.getName());
		levelView.setText("Level: " + Integer.toString(player.getLevel()));
		
		SpannableString scoreString = new SpannableString("Points: " + Integer.toString(player.getScore()));
		// Index 8 is the length of "Points: ", so only the number is bold, e.g. "121" in "Points:
		// 121".
		scoreString.setSpan(new StyleSpan(Typeface.BOLD), 8, scoreString.length(), 0);
		scoreView.setText(scoreString);
		
        skunkView.setText(Integer.toString(player.getSkunk()));
        xskunkView.setText(Integer.toString(player.getXskunk()));
        
        winsView.setText("Win: " + player.getWins());
        lossesView.setText("Loss: " + player.getLosses());
        totalView.setText("Total: " + player.getTotal());
        
		return convertView;
	}

}
