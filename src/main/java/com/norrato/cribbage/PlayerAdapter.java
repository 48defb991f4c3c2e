/*
 * Supplies one list row per player, inflating the playeritem layout or reusing a recycled view.
 * The row background is chosen by priority: a highlighted player id comes first, then a friend
 * whose friend type is 2 or more gets the gold background, and everyone else gets the plain one. A
 * trailing asterisk on a name is stripped and instead shows the gold icon. The two-argument
 * notifyDataSetChanged swaps in new friend and highlight lists and then redraws.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrato.cribbage.model.PlayerInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayerAdapter extends BaseAdapter {
    private static final String TAG = PlayerAdapter.class.getName();
    private LayoutInflater inflater;
    /**
     * Held by reference. getCount reads its size directly, so it must be non-null whenever the
     * list asks for rows.
     */
    private ArrayList<PlayerInfo> players;
    private Context context;
    private List<PlayerInfo> friends;
    private List<Long> highlightedPlayerIds;

    public PlayerAdapter(Context context, ArrayList<PlayerInfo> players, List<PlayerInfo> friends, List<Long> highlightedPlayerIds) {
        this.context = context;
        this.players = players;
        this.friends = friends;
        this.highlightedPlayerIds = highlightedPlayerIds;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Both lists are replaced before the redraw so that getView sees the new values for every row.
     */
    public void notifyDataSetChanged(List<PlayerInfo> friends, List<Long> highlightedPlayerIds) {
        this.friends = friends;
        this.highlightedPlayerIds = highlightedPlayerIds;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (players != null && players.size() > 0 && players.size() - 1 >= position) {
            return players.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayerInfo player = null;
        if (players != null && players.size() > 0 && players.size() - 1 >= position) {
            player = players.get(position);
        } else {
            // A placeholder "Loading" player with id 0 fills positions beyond the list.
            player = new PlayerInfo("Loading", 0L, 0, 0, false, null);
        }

        if (convertView == null) {
            // Views are recycled, so every branch below sets both the background and the icon
            // visibility; otherwise a reused row would keep the previous player's look.
            convertView = inflater.inflate(R.layout.playeritem, null);
        }

        if (highlightedPlayerIds != null && highlightedPlayerIds.contains(player.getPlayerId())) {
            convertView.setBackgroundResource(R.drawable.rank_bg_block);
        } else if (friends != null && friends.contains(player)) {
            PlayerInfo friend = friends.get(friends.indexOf(player));
            if (friend != null && friend.getFriendType() >= 2) {
                convertView.setBackgroundResource(R.drawable.rank_bg_gold);
            } else {
                convertView.setBackgroundResource(R.drawable.rank_bg);
            }
        } else {
            convertView.setBackgroundResource(R.drawable.rank_bg);
        }

        ImageView goldIcon = (ImageView) convertView.findViewById(R.id.goldIcon);
        String playerName = player.getName();
        // For example, "Ann*" is shown as "Ann" with the gold icon visible.
        if(playerName.endsWith("*")) {
            playerName = playerName.substring(0, playerName.length()-1);
            goldIcon.setVisibility(View.VISIBLE);
        } else {
            goldIcon.setVisibility(View.GONE);
        }

        TextView text = (TextView) convertView.findViewById(R.id.playerName);
        text.setText(playerName);

        return convertView;
    }

}
