package com.norrato.cribbage;

/**
 * Pairs a list index with a player id. Only the id is readable.
 */
public class PlayerInfo2 {
    private int index;
    private long playerId;

    public PlayerInfo2(int index, long playerId) {
        this.index = index;
        this.playerId = playerId;
    }

    public long getPlayerId() {
        return playerId;
    }
}
