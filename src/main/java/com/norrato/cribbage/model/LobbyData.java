/*
 * Holder that pairs the lobby's player set with its room set. The constructor keeps the sets it is
 * given, and the getters return those same sets.
 */
package com.norrato.cribbage.model;

import java.util.Set;

/**
 * The lobby's players and rooms, as one lobby data answer of the game server carries them.
 */
public class LobbyData {
	private final Set<PlayerInfo> players;
	private final Set<RoomInfo> rooms;

	public LobbyData(Set<PlayerInfo> players, Set<RoomInfo> rooms) {
		this.players = players;
		this.rooms = rooms;
	}

	public Set<PlayerInfo> getPlayers() {
		return players;
	}

	public Set<RoomInfo> getRooms() {
		return rooms;
	}
}
