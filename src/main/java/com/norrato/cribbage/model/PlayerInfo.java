/*
 * Carries a player's public profile and statistics as a serializable value. Each of its four
 * constructors fills the fields of one use: win and loss statistics; a seat at a game table with
 * its message key and timed event; a login reply with client version, server message, gold and
 * protocol version; or just name, id, level and avatar. Fields a constructor skips keep Java
 * defaults or the initializers below. Identity rests on playerId alone, since equals and hashCode
 * ignore every other field, while compareTo orders by name instead.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.Date;

public class PlayerInfo implements Serializable, Comparable<PlayerInfo> {

	/**
	 * Java serialization checks this value when it reads an object back, and a stream written with
	 * a different value fails to load.
	 */
	private static final long serialVersionUID = 1L;

	private long playerId;
	private int avatarId;
	private boolean customAvatar;
	private Avatar customAvatarImage;
	private String name;
	private int level;
	private int score;
	private int skunk;
	private int xskunk;
	private int wins;
	private int losses;
	private int unfinished;
	private int total;
	/**
	 * Only the statistics constructor assigns this, to 0, and the others leave it at the default 0
	 * too, so only setTwentynine changes it.
	 */
	private int twentynine;
	
	private long gamesPlayedToday;
	private int playerPosition;
	private long lastClientMessageKey;
	private long timedEventStart;
	/**
	 * No constructor sets the password or SimSerial, so both stay null until their setters run.
	 */
	private String password;
	private String minClientVersion;
	private String serverMessage;
	private Date firstMultiPlayedDt;
	private String SimSerial;
	private int gameProtocolVersion;
	private int status;
	private int friendType;
	private int unreadPrivateMessageCount;
	private double gold;
	private float rating;
	private int points;
	/**
	 * These three have initializers, so every constructor starts them at 0 or false.
	 */
	private long allGamesPlayed = 0;
	private long manGamesPlayed = 0;
	private boolean hasAddress = false;
	
	/**
	 * Here total comes before wins, losses and unfinished in the parameter list, unlike the field
	 * order, so arguments must follow the parameter order; rating, gold and status keep their
	 * default 0.
	 */
	public PlayerInfo(long playerId, int avatarId, boolean customAvatar, 
			String name, int level, int score, int skunk, int xskunk, 
			int total, int wins, int losses, int unfinished, 
			Avatar customAvatarImage) {
		super();
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.name = name;
		this.level = level;
		this.score = score;
		this.skunk = skunk;
		this.xskunk = xskunk;
		this.wins = wins;
		this.losses = losses;
		this.unfinished = unfinished;
		this.total = total;
		this.twentynine = 0;
	}	

	/**
	 * Builds the table form: seat position, last client message key, timed event start and rating
	 * come from the caller, while status, friendType, the unread message count and points start at
	 * 0.
	 */
	public PlayerInfo(String name, long playerId, int avatarId, 
			int level, int playerPosition, long lastClientMessageKey, long timedEventStart, boolean customAvatar,
			float rating, Avatar customAvatarImage) { 
		super();
		this.name = name;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = playerPosition;
		this.lastClientMessageKey = lastClientMessageKey;
		this.timedEventStart = timedEventStart;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.status = 0;
		this.friendType = 0;
		this.unreadPrivateMessageCount = 0;
		this.rating = rating;
		this.points = 0;
	}

	/**
	 * The protocolVersion argument is stored in gameProtocolVersion. The seat position, message
	 * key and timed event start are set to 0 here.
	 */
	public PlayerInfo(String name, long playerId, int avatarId, 
			int level, String minClientVersion, String serverMessage, long gamesPlayedToday, 
			Date firstMultiPlayedDt, boolean customAvatar, int status, int protocolVersion,
			double gold, float rating, Avatar customAvatarImage) { 
		super();
		this.name = name;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = 0;
		this.lastClientMessageKey = 0;
		this.timedEventStart = 0;
		this.minClientVersion = minClientVersion;
		this.serverMessage = serverMessage;
		this.gamesPlayedToday = gamesPlayedToday;
		this.firstMultiPlayedDt = firstMultiPlayedDt;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.status = status;
		this.gameProtocolVersion = protocolVersion;
		this.friendType = 0;
		this.unreadPrivateMessageCount = 0;
		this.gold = gold;
		this.rating = rating;
		this.points = 0;
	}
	
	/**
	 * In this minimal form, rating and gold stay 0 and the version and message strings stay null.
	 */
	public PlayerInfo(String name, long playerId, int avatarId, 
			int level, boolean customAvatar, Avatar customAvatarImage) { 
		super();
		this.name = name;
		this.playerId = playerId;
		this.avatarId = avatarId;
		this.level = level;
		this.playerPosition = 0;
		this.lastClientMessageKey = 0;
		this.timedEventStart = 0;
		this.customAvatar = customAvatar;
		this.customAvatarImage = customAvatarImage;
		this.status = 0;
		this.friendType = 0;
		this.unreadPrivateMessageCount = 0;
		this.points = 0;
	}

	@Override
	public int hashCode() {
		// Mixes in only playerId, as equals does, so equal objects always hash alike. With
		// playerId 5 the result is 31*1+5 = 36; the cast to int keeps only the low 32 bits, so
		// distant ids can share a hash, which equals still tells apart.
		long hc = 1;
		hc = 31 * hc + playerId;
		return (int) hc;
	}

	@Override
	public boolean equals(Object obj) {
		// Starts true and turns false only for a null, a different runtime class or a different
		// playerId; the getClass test means a subclass instance never equals a plain PlayerInfo.
		boolean retval = true;
		if (this == obj) {
			retval = true;
		} else if (obj == null) {
			retval = false;
		} else if (getClass() != obj.getClass()) {
			retval = false;
		} else {
			PlayerInfo other = (PlayerInfo) obj;
			if (playerId != other.playerId) {
				retval = false;
			}
		}
		return retval;
	}

	@Override
	public String toString() {
		// Lists only name, id, seat position and message key, so the password and statistics never
		// appear in text built from it.
		StringBuilder retval = new StringBuilder();
		retval.append("[PlayerInfo]");
		retval.append(" name:");
		retval.append(this.name);
		retval.append(" playerId:");
		retval.append(this.playerId);
		retval.append(" playerPosition:");
		retval.append(this.playerPosition);
		retval.append(" lastClientMessageKey:");
		retval.append(this.lastClientMessageKey);
		return retval.toString();
	}
	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	public int getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(int avatarId) {
		this.avatarId = avatarId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getSkunk() {
		return skunk;
	}

	public void setSkunk(int skunk) {
		this.skunk = skunk;
	}

	public int getXskunk() {
		return xskunk;
	}

	public void setXskunk(int xskunk) {
		this.xskunk = xskunk;
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public int getLosses() {
		return losses;
	}

	public void setLosses(int losses) {
		this.losses = losses;
	}

	public int getTwentynine() {
		return twentynine;
	}

	public void setTwentynine(int twentynine) {
		this.twentynine = twentynine;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getUnfinished() {
		return unfinished;
	}

	public void setUnfinished(int unfinished) {
		this.unfinished = unfinished;
	}

	public boolean isCustomAvatar() {
		return customAvatar;
	}

	public void setCustomAvatar(boolean customAvatar) {
		this.customAvatar = customAvatar;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPlayerPosition() {
		return playerPosition;
	}

	public void setPlayerPosition(int playerPosition) {
		this.playerPosition = playerPosition;
	}

	public long getLastClientMessageKey() {
		return lastClientMessageKey;
	}

	public void setLastClientMessageKey(long lastClientMessageKey) {
		this.lastClientMessageKey = lastClientMessageKey;
	}

	public long getTimedEventStart() {
		return timedEventStart;
	}

	public void setTimedEventStart(long timedEventStart) {
		this.timedEventStart = timedEventStart;
	}

	public String getMinClientVersion() {
		return minClientVersion;
	}

	public void setMinClientVersion(String minClientVersion) {
		this.minClientVersion = minClientVersion;
	}

	public String getServerMessage() {
		return serverMessage;
	}

	public void setServerMessage(String serverMessage) {
		this.serverMessage = serverMessage;
	}

	public long getGamesPlayedToday() {
		return gamesPlayedToday;
	}

	public void setGamesPlayedToday(long gamesPlayedToday) {
		this.gamesPlayedToday = gamesPlayedToday;
	}

	public Date getFirstMultiPlayedDt() {
		return firstMultiPlayedDt;
	}

	public void setFirstMultiPlayedDt(Date firstMultiPlayedDt) {
		this.firstMultiPlayedDt = firstMultiPlayedDt;
	}

	public String getSimSerial() {
		return SimSerial;
	}

	/**
	 * The parameter differs from the capitalised field SimSerial only in case, so the bare
	 * assignment writes the field without needing this.
	 */
	public void setSimSerial(String simSerial) {
		SimSerial = simSerial;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getGameProtocolVersion() {
		return gameProtocolVersion;
	}

	public void setGameProtocolVersion(int gameProtocolVersion) {
		this.gameProtocolVersion = gameProtocolVersion;
	}

	public int getFriendType() {
		return friendType;
	}

	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}

	public int getUnreadPrivateMessageCount() {
		return unreadPrivateMessageCount;
	}

	public void setUnreadPrivateMessageCount(int unreadPrivateMessageCount) {
		this.unreadPrivateMessageCount = unreadPrivateMessageCount;
	}

	public double getGold() {
		return gold;
	}

	public void setGold(double gold) {
		this.gold = gold;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public long getAllGamesPlayed() {
		return allGamesPlayed;
	}

	public void setAllGamesPlayed(long allGamesPlayed) {
		this.allGamesPlayed = allGamesPlayed;
	}

	public long getManGamesPlayed() {
		return manGamesPlayed;
	}

	public void setManGamesPlayed(long manGamesPlayed) {
		this.manGamesPlayed = manGamesPlayed;
	}

	public boolean isHasAddress() {
		return hasAddress;
	}

	public void setHasAddress(boolean hasAddress) {
		this.hasAddress = hasAddress;
	}

	public Avatar getCustomAvatarImage() {
		return customAvatarImage;
	}

	public void setCustomAvatarImage(Avatar customAvatarImage) {
		this.customAvatarImage = customAvatarImage;
	}

	@Override
	public int compareTo(PlayerInfo another) {
		// Compares the other name against this one, ignoring case, so a sort runs in reverse
		// alphabetical order: with this named "Bob" and another "alice", "alice" against "Bob" is
		// negative, so Bob sorts before alice. If the other object or either name is null, the
		// result is -1 and this sorts first. Names, not ids, decide, so two records that equals
		// calls different can still compare as 0.
		return (another!=null && another.getName()!=null && this.getName()!=null) ? another.getName().compareToIgnoreCase(this.getName()) : -1;
	}

}
