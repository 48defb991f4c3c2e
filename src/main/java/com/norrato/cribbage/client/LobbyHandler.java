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
    void roomCreated(String roomId, int roomType, PlayerInfo owner, int minLevel,
                     int maxLevel, int minRating, long startDate, String adminId, boolean ratedGame,
                     boolean scheduledRoom, boolean contestRoom, int bestOfGames, int goldValue, boolean contestCreated, boolean full, boolean waiting, long starId,
                     long invitedId, int minContestLevel);

    /**
     * confirmation of a room that was just created
     */
    void roomCreatedConfirm(String roomId, int roomType, PlayerInfo owner, int minLevel,
                            int maxLevel, int minRating, long startDate, String adminId, boolean ratedGame,
                            boolean scheduledRoom, boolean contestRoom, int bestOfGames, int goldValue, boolean contestCreated, boolean full, boolean waiting, long starId,
                            long invitedId, int minContestLevel);

    /**
     * a room was joined, with its players and settings
     */
    void roomJoined(String roomId, Collection<PlayerInfo> players, int roomType, boolean ratedGame,
                    boolean privateRoom, int bestOfGames, int goldValue, boolean contestJoined,
                    boolean full, boolean ratedRoom, long scheduledStartTime);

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
     * @param roomId   the room ID
     * @param joinedBy the joining player
     */
    void roomJoined(String roomId, PlayerInfo joinedBy);

    void roomFull(String roomId);


    void addPlayer(PlayerInfo player);

    void removePlayer(long playerId);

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

    void contestWarn(boolean regionWarn);

    void forfeitResponse(int success, String message);

    /**
     * Delivers the player's saved games as RoomInfo entries.
     */
    void savedGamesList(Set<RoomInfo> savedGames);

    void saveAddressResponse(int success, String message);

    void rescheduleResponse(int success, String message);

    void playerVersusStats(long playerId, String name, int myWins, int oppWins);
}
