package com.norrato.cribbage.client;

import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.PrivateMessage;
import com.norrato.cribbage.model.RoomInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Lobby callbacks: room lifecycle, the player list, friends, saved games, contests and ratings.
 */
public interface LobbyHandler extends BaseHandler {
    /**
     * a room was created
     */
    void roomCreated(String ciID, int ciWins, PlayerInfo ciOwner, int ciMaxPlayers,
                     int ciLat, int ciLon, long ciCreateStamp, String ciPassword, boolean ciAllowMug,
                     boolean ciUserAutoPeg, boolean ciGameChat, int ciChallG, int ciLimitSeconds, boolean ciGamePoints, boolean ciNeverExpires, boolean ciPlayerWaiting, long ciScheduledStartTime,
                     long ipID, int ciRescheduleCount);

    /**
     * confirmation of a room that was just created
     */
    void roomCreatedConfirm(String ciID, int ciWins, PlayerInfo ciOwner, int ciMaxPlayers,
                            int ciLat, int ciLon, long ciCreateStamp, String ciPassword, boolean ciAllowMug,
                            boolean ciUserAutoPeg, boolean ciGameChat, int ciChallG, int ciLimitSeconds, boolean ciGamePoints, boolean ciNeverExpires, boolean ciPlayerWaiting, long ciScheduledStartTime,
                            long ipID, int ciRescheduleCount);

    /**
     * a room was joined, with its players and settings
     */
    void roomJoined(String ciID, Collection<PlayerInfo> ciPlayers, int ciMaxPlayers, boolean ciAllowMug,
                    boolean ciUserAutoPeg, int ciLat, int ciLon, boolean ciGameChat,
                    boolean ciGamePoints, boolean ciNeverExpires, long ipID);

    /**
     * to accept the incoming join room
     *
     * @param joiningRoom    the room being joined
     * @param joiningAccount ID of the incoming player
     */
    void joinRoomRequest(ClientRoom joiningRoom, long joiningAccount);

    /**
     * @param message details of failure to join room
     */
    void roomJoinFailed(String id, String message);

    /**
     * @param ciID     the room ID
     * @param joinedBy the joining player
     */
    void roomJoined(String ciID, PlayerInfo joinedBy);

    void roomFull(String ciID);


    void addPlayer(PlayerInfo ciPlayer);

    void removePlayer(long rpPlayerID);

    /**
     * @param dropID the room ID that is being dropped
     */
    void roomDropped(String dropID);

    void setFriendList(List<PlayerInfo> friendList);

    void playerInfo(PlayerInfo oppInfo);

    /**
     * Delivers the player and room sets together in one call.
     */
    void setLobbyData(Set<PlayerInfo> playerInfos, Set<RoomInfo> rooms);

    void friendRequestSent(int status);

    void friendConfirmSent();

    void friendIgnoreSent();

    void friendMessage();

    void setFriendMessageList(List<PrivateMessage> msgs);

    void gameStarted(String gameId);


    void ratingDetails(long playerId, String name, float rating,
                       Hashtable<Integer, Integer> gameRatings);

    /**
     * Takes the same argument shapes as setLobbyData, but for contest data.
     */
    void setLobbyContestData(Set<PlayerInfo> playerInfos, Set<RoomInfo> rooms);

    void contestWarn(boolean canStart);

    void forfeitResponse(int success, String message);

    /**
     * Delivers the player's saved games as RoomInfo entries.
     */
    void savedGamesList(Set<RoomInfo> savedGames);

    void saveAddressResponse(int success, String message);

    void rescheduleResponse(int success, String message);

    void playerVersusStats(long playerId, String name, int myWins, int oppWins);
}
