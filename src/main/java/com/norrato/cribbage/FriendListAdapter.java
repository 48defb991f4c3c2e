/*
 * Binds a list of PlayerInfo friends to frienditem rows showing presence, avatar, name, level, and
 * either a status line or an unread-message count depending on friend type. The list is held by
 * reference and swapped through setFriendList, which refreshes the views. An avatar comes from an
 * enabled custom image, a URL loaded through the shared Volley ImageLoader, or a built-in
 * resource. The block-avatars preference is read once in the constructor; when it is on, getView
 * clears the custom-avatar flag on each shared PlayerInfo object itself.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.RequestManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class FriendListAdapter extends BaseAdapter
{
        private Context context;
        private CopyOnWriteArrayList<PlayerInfo> friends;
        private LayoutInflater inflater;
        
        /**
         * Fixed at construction, so a later change to the preference only takes effect in a new
         * adapter.
         */
        private boolean blockAvatars = false;

        private ImageLoader imageLoader;
        
        /**
         * friendList is stored as given rather than copied, so later changes to it show up on the
         * next refresh.
         */
        public FriendListAdapter(Context context, CopyOnWriteArrayList<PlayerInfo> friendList) {
        	this.context = context;
        	imageLoader = RequestManager.getInstance(context).getImageLoader();
        	this.friends = friendList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            blockAvatars = prefs.getBoolean("block_avatars_preference", false);
        }
        
        public void setFriendList(CopyOnWriteArrayList<PlayerInfo> friendList) {
        	this.friends = friendList;
        	notifyDataSetChanged();
        }
        
        public int getCount() {
            return friends.size();
        }
        
        /**
         * Out-of-range positions and null entries return Integer -1 instead of a PlayerInfo, so
         * callers must check the type before casting.
         */
        public Object getItem(int position) {
            if (friends != null && friends.size() > position && friends.get(position) != null)
                return friends.get(position);
            else
                return Integer.valueOf(-1);
        }
        
        /**
         * Returns -1 in the same cases as getItem, otherwise the player id.
         */
        public long getItemId(int position) {
            if (friends != null && friends.size() > position && friends.get(position) != null)
                return friends.get(position).getPlayerId();
            else
                return -1;
        }
        
        /**
         * Expects position to be in range and its entry to be non-null, since pi is used without a
         * null test from the status check onward.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PlayerInfo pi;
            View vi = convertView;
            
            pi = friends.get(position);
            // This changes the PlayerInfo held in the shared list, so the custom avatar stays off
            // for that player wherever else the object is used.
            if (blockAvatars && pi != null)
            	pi.setCustomAvatar(false);
            	
            // A recycled row is reused as it is, so every field below is set on each call to
            // overwrite the previous player's values.
            if (convertView == null) 
                vi = inflater.inflate(R.layout.frienditem, null);
            
            ImageView stat = (ImageView)vi.findViewById(R.id.status);
            TextView statText = (TextView)vi.findViewById(R.id.statusText);
            AvatarImage avatar = (AvatarImage)vi.findViewById(R.id.avatar);
            TextView playerName = (TextView)vi.findViewById(R.id.name);
            TextView level = (TextView)vi.findViewById(R.id.level);
            TextView unreadMsgCount = (TextView)vi.findViewById(R.id.unreadMessageCountText);
            TextView statusText = (TextView)vi.findViewById(R.id.friendStatusText);
            
            //set status
            if (pi.getStatus() != 1) {
                stat.setImageResource(R.drawable.presence_offline);
                statText.setText("Offline");
            }
			else {
				stat.setImageResource(R.drawable.presence_online);
                statText.setText("Online");
			}
            
            logDebug("FriendList playerId: " + pi.getPlayerId() +
            			" isCustomAvatar: " + pi.isCustomAvatar() +
            			" getCustomAvatarImage: " + pi.getCustomAvatarImage() +
            			" getAvatarId:" + pi.getAvatarId());

            //Set avatar
            avatar.setImageUrl(null, imageLoader);
            // The URL is cleared first so a recycled row stops showing the previous player's
            // network image. The branches then choose an enabled custom image, a URL download with
            // a placeholder, or a built-in resource.
            if (pi.isCustomAvatar()) {
                    if (pi.getCustomAvatarImage() != null && pi.getCustomAvatarImage().isEnabled()) {

                        avatar.setDefaultImageResId(android.R.color.transparent);
                        avatar.setErrorImageResId(android.R.color.transparent);
                        avatar.setLocalImageBitmap(null);
                        avatar.setAvatar(pi.getCustomAvatarImage());
                        logDebug("FriendList playerId: " + pi.getPlayerId() + " using CustomAvatarImage...");
                    }
                    else {
                        //Default image until custom avatar is downloaded...
                        avatar.setAvatar(null);
                        avatar.setLocalImageBitmap(null);
                        // The first alternate avatar is the placeholder while the download runs
                        // and the fallback if it fails.
                        avatar.setDefaultImageResId(CribbagePro.avatarResIdsAlt[0]);
                        avatar.setErrorImageResId(CribbagePro.avatarResIdsAlt[0]);
                        String avatarUrl = AvatarLoader.getAvatarURL(pi.getPlayerId());
                        avatar.setImageUrl(avatarUrl, imageLoader);
                        logDebug("FriendList playerId: " + pi.getPlayerId() + " using URL: " + avatarUrl);
                    }
            }
            else {
                avatar.setAvatar(null);
                avatar.setLocalImageBitmap(null);
                // getAvatarId must be a valid index into avatarResIds.
                avatar.setDefaultImageResId(CribbagePro.avatarResIds[pi.getAvatarId()]);
                avatar.setErrorImageResId(CribbagePro.avatarResIds[pi.getAvatarId()]);
                logDebug("FriendList playerId: " + pi.getPlayerId() + " using local avatar id: " + pi.getAvatarId());
            }
            
            // Type 3 friends are drawn at alpha 70 out of 255, about 27 percent opaque. mutate
            // keeps the change from reaching other views that share the same drawable state.
            if (pi.getFriendType() == 3)
            	avatar.getDrawable().mutate().setAlpha(70);
            else
            	avatar.getDrawable().mutate().setAlpha(255);
            
            //Set text of view
            playerName.setText(pi.getName());
            level.setText("Level: " + Integer.toString(pi.getLevel()));
            
            //Set the new unread messages count below status if friend message related
            if (pi.getFriendType() < 2) {
                statusText.setVisibility(View.VISIBLE);
                unreadMsgCount.setVisibility(View.INVISIBLE);
            }
            else {
                statusText.setVisibility(View.INVISIBLE);
                unreadMsgCount.setVisibility(View.VISIBLE);
                //Set unread message icon
                SpannableString span;
				span = new SpannableString("Unread: " + Integer.toString(pi.getUnreadPrivateMessageCount()));
                if (pi.getUnreadPrivateMessageCount() > 0) {
                    // Index 8 is the length of "Unread: ", so only the number is bold: "Unread:
                    // 12" bolds characters 8 to 10. A count above zero uses the mail_small icon,
                    // and zero uses mail_small_light.
                    span.setSpan(new StyleSpan(Typeface.BOLD), 8, span.length(), 0);
                    unreadMsgCount.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.mail_small), null, null, null);
                }
                else {
                    unreadMsgCount.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.mail_small_light), null, null, null);
                }

				unreadMsgCount.setText(span);
            }
            
            return vi;
        }
        
        // Debug logging is disabled.
        private void logDebug(String msg)
        {
        }
}
