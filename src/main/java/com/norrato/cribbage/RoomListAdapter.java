/*
 * Binds a shared list of game rooms to list rows. Each row shows the room's number, name, and
 * owner avatar and rating, plus icons for time limit, match length, privacy, chat, rating,
 * counting mode and gold stake. The list is held by reference, and roomPositions records each
 * room's index at construction or setRooms time so getItemId stays the same after rooms are
 * removed. Callers change the list through setRooms, removeRoom or disableRoom, and each of these
 * calls notifyDataSetChanged. getView resets every view it touches because rows are recycled.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.util.SimpleArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.RequestManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomListAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied, so changes the caller makes to the same list show up on the
	 * next getCount or getView.
	 */
	private CopyOnWriteArrayList<ClientRoom>	rooms;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private BitmapCache avatarSource;
	/**
	 * Maps each room to its index when the list was last set. Entries are never renumbered, so
	 * after removeRoom the remaining ids no longer match positions, which is what keeps them
	 * stable.
	 */
	private SimpleArrayMap<ClientRoom, Integer> roomPositions = new SimpleArrayMap<ClientRoom, Integer>();
	private boolean blockCustomAvatars = false;

	public RoomListAdapter(Context context, CopyOnWriteArrayList<ClientRoom> rooms) {
		this.rooms = rooms;
		imageLoader = RequestManager.getInstance(context).getImageLoader();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarSource = BitmapCache.getInstance(); 
		
		// Read once here; later preference changes reach the adapter only through
		// setBlockCustomAvatars.
		blockCustomAvatars = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("block_avatars_preference", false);
		
		// Create the position SimpleArrayMap so we have stable IDs for rooms
		for (int i=0; i<rooms.size(); i++) {
			roomPositions.put(rooms.get(i), i);
		}
	}
	
	public void setBlockCustomAvatars(boolean block) {
		// Takes effect on the next getView; rows already drawn keep their avatars until the list
		// redraws.
		blockCustomAvatars = block;
	}
	
	@Override
	public long getItemId(int position) {
		ClientRoom clientRoom = (ClientRoom)getItem(position);
		
		// Rooms missing from roomPositions, such as ones added to the shared list without
		// setRooms, fall back to their current position.
		if (clientRoom != null && roomPositions.get(clientRoom) != null)
		return roomPositions.get(clientRoom);
		else
		return position;
	}

	@Override
	public boolean hasStableIds() { 
		// True because getItemId draws on roomPositions, which ties an id to the room rather than
		// to its row.
		return true;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// False so the list asks isEnabled per row, and disabled rooms cannot be clicked.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Out-of-range or null entries count as disabled.
		if (rooms != null && rooms.size() > position && rooms.get(position) != null)
			return !rooms.get(position).isDisabled();
		else
			return false;
	}
	
	public CopyOnWriteArrayList<ClientRoom> getRooms() {
		return rooms;
	}

	public void setRooms(CopyOnWriteArrayList<ClientRoom> rooms) {
		this.rooms = rooms;
		
		// Reset the position SimpleArrayMap
		roomPositions.clear();
		// Rebuilt from scratch, so ids start again at 0 for the new list.
		for (int i=0; i<rooms.size(); i++) {
			roomPositions.put(rooms.get(i), i);
		}
		
		notifyDataSetChanged();
	}
	
	public void removeRoom(ClientRoom room) {
		rooms.remove(room);
		roomPositions.remove(room);
		notifyDataSetChanged();
	}
	
	public void disableRoom(ClientRoom room) {
		if (rooms.contains(room)) {
			// lastIndexOf picks the last of any equal entries, and the disabled flag is set on
			// that object in place.
			int position = rooms.lastIndexOf(room);
			ClientRoom roomToDisable = rooms.get(position);
			roomToDisable.setDisabled(true);
			rooms.set(position, roomToDisable);
			
			log("*** SET Room Disabled *** position:"+position+" room:"+roomToDisable);
			
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return rooms.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position past the end, which getItemId turns into a position-based
		// id.
		if (rooms != null && rooms.size() > position && rooms.get(position) != null) 
			return rooms.get(position);
		else
			return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClientRoom room;

		// A placeholder room keeps the row drawable when the position runs past the list, for
		// example if the list shrank before the view was requested.
		if (rooms != null && rooms.size() > position && rooms.get(position) != null)
			room = rooms.get(position);
		else
			room = new ClientRoom("");
		
		PlayerInfo roomOwner = room.getOwnerPlayer();
		
		// This writes to the owner's PlayerInfo, so the custom flag stays off for that object even
		// if blocking is later turned off.
		if (blockCustomAvatars && roomOwner != null) {
			roomOwner.setCustomAvatar(false);
		}

		if (convertView == null) {
			// A recycled row is reused as-is, so every view below must be set on each call.
			convertView = inflater.inflate(R.layout.gameitem, null);
		}

		TextView gameNum = (TextView) convertView.findViewById(R.id.gameNumber);
		AvatarImage gameAvatar = (AvatarImage) convertView.findViewById(R.id.gameAvatar);
		TextView gameName = (TextView) convertView.findViewById(R.id.gameName);
		TextView gameOwnerName = (TextView) convertView.findViewById(R.id.gameOwnerName);
		TextView gameOwnerLevel = (TextView) convertView.findViewById(R.id.gameOwnerLevel);
		RatingBar gameRatingBar = (RatingBar) convertView.findViewById(R.id.playerRatingBar);
		TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
		ImageView timeImageView = (ImageView) convertView.findViewById(R.id.timeImageView);
		ImageView bestofImageView = (ImageView) convertView.findViewById(R.id.bestofImageView);
		TextView countTextView = (TextView) convertView.findViewById(R.id.countTextView);
		ImageView countImageView = (ImageView) convertView.findViewById(R.id.countImageView);
		ImageView gamePrivateImageView = (ImageView) convertView.findViewById(R.id.gamePrivateImg);
		TextView gamePrivateTextView = (TextView) convertView.findViewById(R.id.gamePrivateTextView);
		ImageView gameChatImageView = (ImageView) convertView.findViewById(R.id.gameChatImageView);
		TextView gameChatTextView = (TextView) convertView.findViewById(R.id.gameChatTextView);
		ImageView gameRatedImageView = (ImageView) convertView.findViewById(R.id.ratedImageView);
		TextView gameRatedTextView = (TextView) convertView.findViewById(R.id.ratedTextView);
		ImageView goldImageView = (ImageView) convertView.findViewById(R.id.goldImageView);
		TextView goldTextView = (TextView) convertView.findViewById(R.id.goldTextView);

		// Row numbers are shown one-based.
		gameNum.setText(Integer.toString(position + 1));

		// Set the room name
		gameName.setText(room.getName());

		// Set the time icon
		if (room.getLimitSeconds() >= 99) {
			timeImageView.setImageResource(R.drawable.time_none);
			timeTextView.setText("None");
		} else if (room.getLimitSeconds() >= 60) {
			timeImageView.setImageResource(R.drawable.time_60);
			timeTextView.setText("60");
		} else if (room.getLimitSeconds() >= 30) {
			timeImageView.setImageResource(R.drawable.time_30);
			timeTextView.setText("30");
		} else if (room.getLimitSeconds() >= 15) {
			timeImageView.setImageResource(R.drawable.time_15);
			timeTextView.setText("15");
		} else {
			timeImageView.setImageResource(R.drawable.time_none);
			timeTextView.setText("None");
		}
		
		// Set the "Best of" / "Match to" icon
		switch (room.getBestOfGames()) { 
		case 1: bestofImageView.setImageResource(R.drawable.best_of_1); break;
		case 3: bestofImageView.setImageResource(R.drawable.best_of_3); break;
		case 5: bestofImageView.setImageResource(R.drawable.best_of_5); break;
		case 7: bestofImageView.setImageResource(R.drawable.best_of_7); break;
		default: bestofImageView.setImageResource(R.drawable.best_of_1);
		}

		// Set the initial avatar state
		gameAvatar.setImageUrl(null, imageLoader);
		gameAvatar.setUsernameOverlay(null);
		
		// Set the owner player info
		if (roomOwner != null) {
			gameOwnerName.setText(roomOwner.getName());
			gameOwnerLevel.setText("Level: " + roomOwner.getLevel());
			gameRatingBar.setRating(roomOwner.getRating());

			int avatarId = roomOwner.getAvatarId();
			
			log("RoomList playerId: "+roomOwner.getPlayerId()+" name: "+roomOwner.getName()+" isCustomAvatar: "+roomOwner.isCustomAvatar()+" getCustomAvatarImage: "+roomOwner.getCustomAvatarImage()+ " getAvatarId:"+roomOwner.getAvatarId());

			// If player has a custom avatar load it directly or by URL, else use a local avatar
			if (roomOwner.isCustomAvatar()) {
				// A loaded, enabled image is drawn directly with transparent placeholders.
				// Otherwise the avatar is fetched by URL, with the first alternate avatar shown
				// while loading and on error.
				if (roomOwner.getCustomAvatarImage() != null && roomOwner.getCustomAvatarImage().isEnabled()) {
					// Load the custom avatar image 
					gameAvatar.setDefaultImageResId(android.R.color.transparent);
					gameAvatar.setErrorImageResId(android.R.color.transparent);
					gameAvatar.setLocalImageBitmap(null);
					gameAvatar.setAvatar(roomOwner.getCustomAvatarImage());

					log("RoomList playerId: "+roomOwner.getPlayerId()+" using CustomAvatarImage...");
				} else {
					// Set the avatar to null bc we're loading from URL
					gameAvatar.setAvatar(null);
					gameAvatar.setLocalImageBitmap(null);
					gameAvatar.setDefaultImageResId(CribbagePro.avatarResIdsAlt[0]);
					gameAvatar.setErrorImageResId(CribbagePro.avatarResIdsAlt[0]);

					// Load player avatar from the custom avatar URL
					String uri = AvatarLoader.getAvatarURL(roomOwner.getPlayerId());				
					gameAvatar.setImageUrl(uri, imageLoader);

					log("RoomList playerId: "+roomOwner.getPlayerId()+" using URL: "+uri);
				}
			} else {
				gameAvatar.setAvatar(null);
				gameAvatar.setLocalImageBitmap(null);
				
				// avatarId indexes the local avatar table, and id 0 also gets the owner's name
				// drawn over it.
				gameAvatar.setDefaultImageResId(CribbagePro.avatarResIds[avatarId]);
				gameAvatar.setErrorImageResId(CribbagePro.avatarResIds[avatarId]);
				
				// Show the owner's name over the default avatar
				if (avatarId == 0)
					gameAvatar.setUsernameOverlay(roomOwner.getName());
				
				log("RoomList playerId: "+roomOwner.getPlayerId()+" using local avatar id: "+roomOwner.getAvatarId());
			}
		} else {
			// With no owner, the row shows the default avatar and empty name, level and rating.
			gameAvatar.setImageResource(CribbagePro.avatarResIds[0]);
			gameOwnerName.setText("");
			gameOwnerLevel.setText("");
			gameRatingBar.setRating(0);
		}

		if (room.isPrivate()) {
			gamePrivateImageView.setImageResource(R.drawable.private_game);
			gamePrivateTextView.setText("Private");
		} else {
			gamePrivateImageView.setImageResource(R.drawable.open_game);
			gamePrivateTextView.setText("Open");
		}
		
		if (room.isGameChat()) {
			gameChatImageView.setImageResource(R.drawable.chat_enabled);
			gameChatTextView.setText("Chat");
		} else {
			gameChatImageView.setImageResource(R.drawable.chat_disabled);
			gameChatTextView.setText("No Chat");
		}
		
		if (room.isGamePoints()) {
			gameRatedImageView.setImageResource(R.drawable.rated_game);
			gameRatedTextView.setText("Rated");
		} else {
			gameRatedImageView.setImageResource(R.drawable.not_rated_game);
			gameRatedTextView.setText("Unrated");
		}
		
		if (!room.isUserAutoPeg()) {
			countImageView.setImageResource(R.drawable.count_man);
			if (room.isAllowMug()) {
				countTextView.setText("Man. Mug");
			} else {
				countTextView.setText("Man.");
			}
		} else {
			countImageView.setImageResource(R.drawable.count_auto);
			countTextView.setText("Auto");
		}
		
		// Show the Gold icon instead of the rated icon if the game has a gold value
		if (room.getGoldValue() > 0) {
			gameRatedImageView.setVisibility(View.INVISIBLE);
			gameRatedTextView.setVisibility(View.INVISIBLE);
			goldImageView.setVisibility(View.VISIBLE);
			goldTextView.setVisibility(View.VISIBLE);
			goldTextView.setText(String.valueOf(room.getGoldValue()));
		} else {
			gameRatedImageView.setVisibility(View.VISIBLE);
			gameRatedTextView.setVisibility(View.VISIBLE);
			goldTextView.setVisibility(View.INVISIBLE);
			goldImageView.setVisibility(View.INVISIBLE);
		}

		// - - - - - - - -
		// Show "Start Time" overlay if the room has a scheduled start time
		TextView overlayTextView = (TextView) convertView.findViewById(R.id.overlayTextView);
		
		// Values above 100 are read as a start time in milliseconds and shown as a short date plus
		// hours, minutes, AM/PM and zone, all in the device time zone.
		if (room.getScheduledStartTime() > 100) {
			overlayTextView.setBackgroundResource(R.drawable.black_opaque_box);
			overlayTextView.setGravity(Gravity.CENTER);
			overlayTextView.setTextSize(18);
			overlayTextView.setVisibility(View.VISIBLE);
			DateFormat FORMAT_DATE = DateFormat.getDateInstance(DateFormat.SHORT);
			// Both formatters are built anew on each call.
			SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("hh:mm aa zzz");
			
			FORMAT_DATE.setTimeZone(TimeZone.getDefault());
			FORMAT_TIME.setTimeZone(TimeZone.getDefault());
			
			Date startDate = new Date(room.getScheduledStartTime());
			String startDateTimeStr = FORMAT_DATE.format(startDate) +" "+FORMAT_TIME.format(startDate);
			
			if (room.isPlayerWaiting()) {
				overlayTextView.setTextColor(Color.GREEN);
				overlayTextView.setText("Opp. Waiting!\nStart Time:\n"+startDateTimeStr);
			} else {
				// Colour is chosen by minutes left: 0 to 6 (e.g. 5) is green, below 0 (e.g. -2) is
				// red, and 7 or more is white.
				long minutes = room.getMinutesUntilStart();
				
				if (minutes >= 0 && minutes < 7) {
					overlayTextView.setTextColor(Color.GREEN);
				} else if (minutes < 0) {
					overlayTextView.setTextColor(Color.RED);
				} else {
					overlayTextView.setTextColor(Color.WHITE);
				}
				
				overlayTextView.setText("Start Time:\n"+startDateTimeStr);
			}
		} else if (room.getInvitedFriendPlayerId() > 1) {
			// Show that the room was created for invited friend
			overlayTextView.setBackgroundResource(R.drawable.black_semi_opaque_box);
			overlayTextView.setGravity(Gravity.TOP| Gravity.LEFT);
			overlayTextView.setTextSize(12);
			overlayTextView.setTextColor(Color.WHITE);
			// The label reads Contest when the room carries gold and Game otherwise.
			overlayTextView.setText(" - Invited "+(room.getGoldValue() > 0 ? "Contest" : "Game")+" - ");
			overlayTextView.setVisibility(View.VISIBLE);
		} else {
			overlayTextView.setVisibility(View.GONE);
		}
		
		// The disabled overlay appears only when neither a start-time nor an invited overlay is
		// shown, so those rows stay enabled even for a disabled room.
		if (overlayTextView.getVisibility() == View.GONE) {
			// Check the disabled state
			if (room.isDisabled()) {
				// This greys the row view, while isEnabled separately blocks clicks on it.
				convertView.setEnabled(false);
				
				overlayTextView.setBackgroundResource(R.drawable.black_opaque_box);
				overlayTextView.setGravity(Gravity.CENTER);
				overlayTextView.setTextSize(18);
				overlayTextView.setTextColor(Color.WHITE);
				overlayTextView.setText("Game Starting...");
				overlayTextView.setVisibility(View.VISIBLE);
			} else {
				convertView.setEnabled(true);
			}
		} else {
			// A recycled row may come from a disabled room.
			convertView.setEnabled(true);
		}
		
		return convertView;
	}

	private void log(String message) {
	}
}
