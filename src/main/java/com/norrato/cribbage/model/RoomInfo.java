/*
 * Holds one game room's settings and its player list as a serializable value object. The
 * constructor takes every setting except the player list, scheduled start, waiting flag,
 * reschedule count and invited friend id. Those start empty, zero or false. Equality and the hash
 * both come from the id alone. isFull and isSavedGame are worked out from the stored fields each
 * time they are called, not kept as fields of their own.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;

    private int maxPlayers;
    private boolean started;
	/**
	 * getPlayers returns this list itself, not a copy, so a caller that adds or removes players
	 * changes what isFull and toString report.
	 */
	private List<PlayerInfo> players;
	private int limitSeconds;
	private String name;
	private boolean isPrivate;
	private int lat;
	private int lon;
	private boolean userAutoPeg;
	private boolean allowMug;
	private int bestOfGames;
	private int goldValue;
	private boolean gameChat;
	private boolean gamePoints;
	private long createStamp;
	/**
	 * Zero means no scheduled start; isSavedGame reads this field.
	 */
	private long scheduledStartTime;
	private boolean playerWaiting;
	private int rescheduleCount;
    private long invitedFriendPlayerId;
    private int playerLevelMin;
	

	public RoomInfo(String id, int maxPlayers, 
			boolean started, int limitSeconds, int lat, int lon, 
			long createStamp, String name, 
			boolean isPrivate, boolean userAutoPeg, boolean allowMug,
			int bestOfGames, int goldValue, boolean gameChat, boolean gamePoints, int playerLevelMin) {
		
	    this.id= id;
	    this.maxPlayers = maxPlayers;
		this.started = started;
		// Players are never passed in, so every new room starts with no players and isFull is
		// false unless maxPlayers is zero or less.
		this.players = new ArrayList<PlayerInfo>(0);
		this.limitSeconds = limitSeconds;
		this.lat = lat;
		this.lon = lon;
		this.createStamp=createStamp;
		this.name = name;
		this.isPrivate = isPrivate;
		this.userAutoPeg=userAutoPeg;
		this.allowMug=allowMug;
		this.bestOfGames=bestOfGames;
		this.goldValue= goldValue;
		this.gameChat= gameChat;
		this.gamePoints= gamePoints;
		// These four fields have no constructor parameter and always start at zero or false; the
		// setters are the only way to change them.
		this.scheduledStartTime=0L;
		this.playerWaiting=false;
		this.rescheduleCount=0;
		this.invitedFriendPlayerId=0;
        this.playerLevelMin=playerLevelMin;
		
	}
	 
	 public String getId()
    {
        return id;
    }

    public boolean isStarted() {
        return this.started;
    }
    
    public int getMaxPlayers() {
        return maxPlayers;
    }

    public List<PlayerInfo> getPlayers()
    {
        return players;
    }
    
    public void setPlayers(List<PlayerInfo> players) {
    	this.players=players;
    }

    public boolean isFull()
    {
        // Uses >= so a list longer than the limit still counts as full: with maxPlayers 2, both 2
        // and 3 players give true, and 1 gives false.
        return players.size() >= maxPlayers;
    }
    
    @Override
    public int hashCode() {
    	// Must agree with equals: both use only the id.
    	return this.id.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
    	// The identity check runs first, so a room equals itself even when its id is null.
    	if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final RoomInfo other = (RoomInfo) obj;
		// Two different room objects with null ids are never equal.
		if ((this.id == null) || (other.id == null)) return false;
		return this.id.equals(other.id);
    	
    }
    
	 public String toString() {
		// Arrays.toString on the copied array prints each PlayerInfo through its own toString.
		return "room["+id+"] Name:"+this.name+" Players:"+Arrays.toString(this.players.toArray())+" bestOfGames:" + bestOfGames;
    }

	public int getLimitSeconds() {
		return limitSeconds;
	}

	public void setLimitSeconds(int limitSeconds) {
		this.limitSeconds = limitSeconds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	/**
	 * Changing the limit changes isFull right away; players already in the list are kept even if
	 * the new limit is smaller.
	 */
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	/**
	 * The id drives hashCode and equals, so changing it while the room is a key in a HashMap or an
	 * element of a HashSet leaves it stored under the old hash.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}

	public long getCreateStamp() {
		return createStamp;
	}

	public void setCreateStamp(long createStamp) {
		this.createStamp = createStamp;
	}

	/**
	 * @return the userAutoPeg
	 */
	public boolean isUserAutoPeg() {
		return userAutoPeg;
	}

	/**
	 * @param userAutoPeg the userAutoPeg to set
	 */
	public void setUserAutoPeg(boolean userAutoPeg) {
		this.userAutoPeg = userAutoPeg;
	}

	/**
	 * @return the allowMug
	 */
	public boolean isAllowMug() {
		return allowMug;
	}

	/**
	 * @param allowMug the allowMug to set
	 */
	public void setAllowMug(boolean allowMug) {
		this.allowMug = allowMug;
	}

	public int getBestOfGames() {
		return bestOfGames;
	}

	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}

	public int getGoldValue() {
		return goldValue;
	}

	public void setGoldValue(int goldValue) {
		this.goldValue = goldValue;
	}

	/**
	 * @return the gameChat
	 */
	public boolean isGameChat() {
		return gameChat;
	}

	/**
	 * @param gameChat the gameChat to set
	 */
	public void setGameChat(boolean gameChat) {
		this.gameChat = gameChat;
	}

	/**
	 * @return the gamePoints
	 */
	public boolean isGamePoints() {
		return gamePoints;
	}

	/**
	 * @param gamePoints the gamePoints to set
	 */
	public void setGamePoints(boolean gamePoints) {
		this.gamePoints = gamePoints;
	}

	/**
	 * @return the scheduledStartTime
	 */
	public long getScheduledStartTime() {
		return scheduledStartTime;
	}

	/**
	 * @param scheduledStartTime the scheduledStartTime to set
	 */
	public void setScheduledStartTime(long scheduledStartTime) {
		this.scheduledStartTime = scheduledStartTime;
	}

	/**
	 * @return whether a scheduled start time is set
	 */
	public boolean isSavedGame() {
		// Values of 100 or less, including the starting 0, count as not set: 100 gives false and
		// 101 gives true.
		return (scheduledStartTime>100);
	}

	/**
	 * @return the playerWaiting
	 */
	public boolean isPlayerWaiting() {
		return playerWaiting;
	}

	/**
	 * @param playerWaiting the playerWaiting to set
	 */
	public void setPlayerWaiting(boolean playerWaiting) {
		this.playerWaiting = playerWaiting;
	}

	/**
	 * @return the rescheduleCount
	 */
	public int getRescheduleCount() {
		return rescheduleCount;
	}

	/**
	 * @param rescheduleCount the rescheduleCount to set
	 */
	public void setRescheduleCount(int rescheduleCount) {
		this.rescheduleCount = rescheduleCount;
	}

    /**
     * @param invitedFriendPlayerId the invitedFriendPlayerId to set
     */
    public void setInvitedFriendPlayerId(long invitedFriendPlayerId) {
        this.invitedFriendPlayerId = invitedFriendPlayerId;
    }

    /**
     * @return the invitedFriendPlayerId
     */
    public long getInvitedFriendPlayerId() {
        return invitedFriendPlayerId;
    }
    
    /**
     * 
     * @return the min Player level for entry
     */
    public int getPlayerLevelMin() {
        return playerLevelMin;
    }
    
    public void setPlayerLevelMin(int minLevel) {
        this.playerLevelMin = minLevel;
    }

}
