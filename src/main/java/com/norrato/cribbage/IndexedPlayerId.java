/*
 * Both fields are set once by the constructor and nothing here changes them, so getPlayerId
 * returns the id that was passed in.
 */
package com.norrato.cribbage;

/**
 * Pairs a list index with a player id. Only the id is readable.
 */
public class IndexedPlayerId {
    private int index;
    private long playerId;

    public IndexedPlayerId(int index, long playerId) {
        this.index = index;
        this.playerId = playerId;
    }

    public long getPlayerId() {
        return playerId;
    }
}
