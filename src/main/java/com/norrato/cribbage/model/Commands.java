/*
 * Maps each network command to an integer code and back, using the enum value's ordinal as the
 * code. encode reads the ordinal directly, while decode looks it up in a table filled once, when
 * the class loads, from every Command value, so the two stay consistent.
 */
package com.norrato.cribbage.model;

import android.util.SparseArray;

/*
 * Command codes, encoded as the ordinal of each enum value.
 */
public final class Commands
{
	
	/**
	 * Codes come from position alone, so inserting, removing or reordering a value shifts the code
	 * of every later value; new values belong at the end.
	 */
	public enum Command
	{
		CHAT, USER_JOINED, USER_LEFT, LOBBY_DATA, CARD_DATA, CREATE_ROOM, ROOM_CREATED, ROOM_CREATED_CONFIRM, ROOM_JOINED, 
		ROOM_JOIN_FAIL, ROOM_FULL, ROOM_LEFT, ROOM_DROPPED, ABANDON, REQUEST_LOBBY_DATA, JOIN_ROOM, GAME_START, 
		GAME_OVER, DEAL_CARDS, DEAL_DONE, TIMER_OFFSET, PLAYER_DISCARD, PLAYER_READY, CUT_CARD,
		CARD_PLAY, PLAY_GO, DO_SHOW, DO_SHOW_START, GAME_OWNER, PLAY_TIME_EXPIRED,
		PLAY_AGAIN, PLAY_AGAIN_REJECTED, PING, DISCONNECT, KICK_PLAYER,  REJOIN_ROOM,
		ROOM_REJOIN_FAIL, ROOM_REJOINED, FINAL_ROOM_LEFT, PLAYER_CACHE, GET_PLAYER_CACHE, 
		SERVER_MESSAGE, MANUAL_SCORE, MANUAL_SCORE_RESULT, REQUEST_MUG, MUG_SCORE_RESULT,
		REQUEST_OPP_TIMER, DEAL_CUT_CARD, FRIEND_REQUEST, FRIEND_REQUEST_SENT, FRIEND_CONFIRM, 
		FRIEND_IGNORE, FRIEND_CONFIRM_SENT, FRIEND_IGNORE_SENT, FRIEND_LIST,
		FRIEND_MESSAGE, FRIEND_MESSAGE_LIST, FRIEND_MESSAGE_READ, FRIEND_MESSAGE_DELETE, FRIEND_HIDE,
		GOLD_UPDATE, REQUEST_CONTEST_DATA, LOBBY_CONTEST_DATA, CONTEST_CREATED_OLD_DONT_USE, CONTEST_CREATED_CONFIRM_OLD_DONT_USE,
		CONTEST_JOINED_OLD_DONT_USE,
		RATE_PLAYER, RATED_STATUS, RATING_REQUEST, RATING_DETAILS, REQUEST_PLAYER_DATA,
		PLAYER_INFO, LOGIN_ACK, FRIEND_DELETE, NOTIFY_PM, LOG_ERROR, SAVE_ADDRESS, SAVED_GAME_LIST, 
		FORFEIT, PLAYER_CACHE_SAVED, RESCHEDULE, OPP_FORFEIT, CONTEST_CREATED, CONTEST_CREATED_CONFIRM, CONTEST_JOINED, SERVER_MAINTENANCE,
		SERVER_MAINTENANCE_DONE, REQUEST_GOLD_UPDATE,
		CONTEST_COUNTRY_WARN, CONTEST_REGION_WARN, NOTIFY_INVITE, VERSUS_REQUEST, LOG_MESSAGE
		
	}
	
	/**
	 * Keyed by ordinal, so entry 0 is CHAT, 1 is USER_JOINED, and so on.
	 */
	private static final SparseArray<Command> ordinalToEnum = new SparseArray<Command>();

	static
	{
		for(Command c:Command.values())
			ordinalToEnum.put(c.ordinal(), c);
	}
	
	public static int encode(Command c)
	{
		return c.ordinal();
	}
	
	/**
	 * A code with no matching value, such as a negative number or one past the last ordinal,
	 * yields null from the SparseArray rather than an exception.
	 */
	public static Command decode(int val)
	{
		return ordinalToEnum.get(val);
	}
	
	private Commands()
	{
		
	}
}
