/*
 * Holds the client's copy of one room: its settings, its player list and an optional scheduled
 * start time, filled either from a RoomInfo or from an id plus players. Identity rests on the id
 * alone, which equals, hashCode and compareTo all use, so rooms sort and hash by id whatever their
 * other fields hold. The first player in the list is the owner, and setCreator, also called by
 * addPlayer, can swap the first two entries to bring a given player to the front. A scheduled
 * start time above 100 marks a saved game and feeds the minutes-until-start and near-now checks.
 */
package com.norrato.cribbage.client;

import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.RoomInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class ClientRoom implements Serializable, Comparable<ClientRoom> {
    private static final long serialVersionUID = 1L;
    /**
     * 7 days times 24 hours times 60 minutes; bounds the look-ahead window in isSimilarTimeToNow.
     */
    private static final long SevenDaysInMinutes = 10080;
    /**
     * Divisor that turns millisecond differences into whole minutes, truncating toward zero.
     */
    private static final long MinuteInMilliseconds = 60000;
    private String id;
    private boolean started;
    private ArrayList<PlayerInfo> players;
    private boolean creator;
    private String name;
    private int limitSeconds;
    private boolean isPrivate;
    private String password;
    private int lat;
    private int lon;
    private long createStamp;
    private boolean userAutoPeg;
    private boolean allowMug;
    private int bestOfGames;
    private int goldValue;
    private boolean gameChat = true;
    private boolean gamePoints = true;
    private int distance;
    /**
     * Capacity checked by isFull; stays 2 unless set, as the RoomInfo constructor does.
     */
    private int maxPlayers = 2;
    private boolean playerWaiting = false;
    //time for scheduled start
    private long scheduledStartTime;
    private int rescheduleCount;
    private boolean forcePlayerReady = false;
    //friendly game player ID
    private long invitedFriendPlayerId = 0;
    private boolean disabled = false;
    //lowest player level to allow game entry
    private int playerLevelMin = 0;


    /**
     * Starts unstarted with an empty player list; other fields keep their declared defaults.
     */
    public ClientRoom(String id) {
        this(id, false, new ArrayList<PlayerInfo>(0));
    }

    /**
     * Builds the list directly instead of delegating, so the given player, even a null one,
     * becomes the only entry and so the owner.
     */
    public ClientRoom(String id, PlayerInfo player) {
        this.id = id;
        started = false;
        players = new ArrayList<PlayerInfo>(1);
        players.add(player);
        scheduledStartTime = 0;
        playerWaiting = false;
        rescheduleCount = 0;
        forcePlayerReady = false;
        setDisabled(false);
    }

    public ClientRoom(String id, Collection<PlayerInfo> players) {
        this(id, false, players);
    }

    /**
     * Copies the collection into a fresh list, so later changes to the caller's collection do not
     * reach this room; a null collection fails with NullPointerException from the ArrayList copy.
     */
    private ClientRoom(String id, boolean started, Collection<PlayerInfo> players) {
        this.id = id;
        this.started = started;
        this.players = new ArrayList<PlayerInfo>(players);
        playerWaiting = false;
        rescheduleCount = 0;
        forcePlayerReady = false;
        setDisabled(false);
    }

    /**
     * Copies settings from the RoomInfo, but resets forcePlayerReady and disabled to false and
     * leaves password, creator and distance at their defaults.
     */
    public ClientRoom(RoomInfo roomInfo) {
        this(roomInfo.getId(), roomInfo.isStarted(), roomInfo.getPlayers());
        setMaxPlayers(roomInfo.getMaxPlayers());
        setName(roomInfo.getName());
        setLimitSeconds(roomInfo.getLimitSeconds());
        setLat(roomInfo.getLat());
        setLon(roomInfo.getLon());
        setCreateStamp(roomInfo.getCreateStamp());
        setPrivate(roomInfo.isPrivate());
        setUserAutoPeg(roomInfo.isUserAutoPeg());
        setAllowMug(roomInfo.isAllowMug());
        setBestOfGames(roomInfo.getBestOfGames());
        setGoldValue(roomInfo.getGoldValue());
        setGameChat(roomInfo.isGameChat());
        setGamePoints(roomInfo.isGamePoints());
        setScheduledStartTime(roomInfo.getScheduledStartTime());
        setPlayerWaiting(roomInfo.isPlayerWaiting());
        setRescheduleCount(roomInfo.getRescheduleCount());
        setInvitedFriendPlayerId(roomInfo.getInvitedFriendPlayerId());
        forcePlayerReady = false;
        playerLevelMin = roomInfo.getPlayerLevelMin();
        setDisabled(false);
    }

    public String getId() {
        return id;
    }

    public boolean isFull() {
        // Uses >= so a list that exceeds the limit still counts as full; with the default of 2,
        // two players make the room full.
        return getPlayers().size() >= maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public PlayerInfo getOwnerPlayer() {
        // Index 0 is the owner by the order setCreator keeps; null when the list is empty.
        return players.size() > 0 ? players.get(0) : null;
    }

    /**
     * Returns the id of the first listed player whose id differs from myPlayerId, or -1 when the
     * list is empty or every entry has that id; with more than two players only the earliest other
     * one is found.
     */
    public long getOpponentPlayerId(long myPlayerId) {
        if (players.size() > 0) {
            for (PlayerInfo pi : players) {
                if (pi.getPlayerId() != myPlayerId) {
                    return pi.getPlayerId();
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as getOpponentPlayerId, returning the entry itself or null.
     */
    public PlayerInfo getOpponentPlayer(long myPlayerId) {
        if (players.size() > 0) {
            for (PlayerInfo pi : players) {
                if (pi.getPlayerId() != myPlayerId) {
                    return pi;
                }
            }
        }
        return null;
    }

    /**
     * Same scan, returning the name; a null result cannot tell "no opponent" apart from an
     * opponent whose name is null.
     */
    public String getOpponentName(long myPlayerId) {
        if (players.size() > 0) {
            for (PlayerInfo pi : players) {
                if (pi.getPlayerId() != myPlayerId) {
                    return pi.getName();
                }
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, so callers that add or remove entries change this room,
     * including its owner and isFull.
     */
    public ArrayList<PlayerInfo> getPlayers() {
        return players;
    }

    public void addPlayer(PlayerInfo pi, long playerId) {
        // The duplicate check goes through PlayerInfo equality, so whether a re-sent player is
        // skipped depends on how PlayerInfo defines equals.
        if (!players.contains(pi)) {
            players.add(pi);
        }
        // Re-runs the ordering with the current creator flag, so playerId can be moved to the
        // front once a second player is present.
        setCreator(this.creator, playerId);
    }

    public void removePlayer(PlayerInfo pi) {
        // Removes only the first entry equal to pi by PlayerInfo equality; nothing happens if none
        // matches.
        players.remove(pi);
    }

    public void removePlayer(long playerId) {
        // Iterator removal avoids ConcurrentModificationException, and the break stops after the
        // first entry with that id, so any later duplicates stay.
        for (Iterator<PlayerInfo> iterator = players.iterator(); iterator.hasNext(); ) {
            PlayerInfo pi = iterator.next();
            if (pi.getPlayerId() == playerId) {
                iterator.remove();
                break;
            }
        }
    }

    public boolean hasPlayer(long playerId) {
        for (PlayerInfo pi : players) {
            if (pi.getPlayerId() == playerId) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        // Omits password, lat, lon, distance and the schedule fields.
        return "ClientRoom: ID[" + id +
                "] Name:" + name + ":Started:" + started + ":Creator:" + creator +
                ":LimitSeconds:" + limitSeconds + ":Private:" + isPrivate() +
                ":UserAutoPeg:" + userAutoPeg + ":AllowMug:" + allowMug +
                ":BestOfGames:" + bestOfGames + ":GameChat:" + gameChat + ":GamePoints:" + gamePoints + " players:" + Arrays.deepToString(players.toArray());
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public int compareTo(ClientRoom anotherClientRoom) {
        // Orders by the id string, matching equals; a null id on either side throws
        // NullPointerException.
        return id.compareTo(anotherClientRoom.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which has no setter, so changing other fields never moves a room
        // within a hash set.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a subclass instance never equals a plain ClientRoom
        // even with the same id; beyond that only ids are compared, and a null id here throws.
        boolean ret = true;
        if (this == o) {
            ret = true;
        } else {
            if (o == null) {
                ret = false;
            } else if (getClass() != o.getClass()) {
                ret = false;
            } else {
                ClientRoom other = (ClientRoom) o;
                if (!id.equals(other.id)) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    public boolean isCreator() {
        return creator;
    }

    /**
     * Sets the flag only, without touching the player order.
     */
    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    /**
     * Stores the flag, then with two or more players checks whether the order agrees with it for
     * playerId; the only change ever made is swapping entries 0 and 1 when entry 1 has playerId.
     * Example: creator true, ids [9, 5], playerId 5 gives [5, 9]; creator false, ids [5, 9],
     * playerId 5 passes the check, but entry 1 is 9, so nothing moves.
     */
    public void setCreator(boolean creator, long playerId) {
        this.creator = creator;
        if (players.size() > 1) {
            //creator is first player in the list
            PlayerInfo creatorPlayer = players.get(0);
            if ((creator && creatorPlayer != null && creatorPlayer.getPlayerId() != playerId) ||
                    (!creator && creatorPlayer != null && creatorPlayer.getPlayerId() == playerId)) {
                //reorder
                PlayerInfo secondPlayer = players.get(1);
                if (secondPlayer != null && secondPlayer.getPlayerId() == playerId) {
                    players.set(0, secondPlayer);
                    players.set(1, creatorPlayer);
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLimitSeconds() {
        return limitSeconds;
    }

    public void setLimitSeconds(int limitSeconds) {
        this.limitSeconds = limitSeconds;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public long getCreateStamp() {
        return createStamp;
    }

    public void setCreateStamp(long createStamp) {
        this.createStamp = createStamp;
    }

    public boolean isUserAutoPeg() {
        return userAutoPeg;
    }

    public void setUserAutoPeg(boolean userAutoPeg) {
        this.userAutoPeg = userAutoPeg;
    }

    public boolean isAllowMug() {
        return allowMug;
    }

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

    public boolean isGameChat() {
        return gameChat;
    }

    public void setGameChat(boolean gameChat) {
        this.gameChat = gameChat;
    }

    public boolean isGamePoints() {
        return gamePoints;
    }

    public void setGamePoints(boolean gamePoints) {
        this.gamePoints = gamePoints;
    }

    public int getPlayerCount() {
        // Returns 0 for a null list instead of throwing, unlike isFull and the scans.
        int size = 0;
        if (players != null) {
            size = players.size();
        }
        return size;
    }

    public void setPlayerWaiting(boolean playerWaiting) {
        this.playerWaiting = playerWaiting;
    }

    public long getScheduledStartTime() {
        return scheduledStartTime;
    }

    public void setScheduledStartTime(long scheduledStartTime) {
        this.scheduledStartTime = scheduledStartTime;
    }

    public boolean isSavedGame() {
        // Any value of 100 or less, including the default 0, counts as no scheduled start.
        return scheduledStartTime > 100;
    }

    public long getMinutesUntilStart() {
        // Integer division truncates toward zero: 90 seconds ahead gives 1, 30 seconds ahead gives
        // 0 and 90 seconds past gives -1; a room that is not a saved game gives 0.
        return isSavedGame() ? (((scheduledStartTime - System.currentTimeMillis()) / MinuteInMilliseconds)) : 0;
    }

    /**
     * False unless a saved game. A start in the past gives a negative minutesUntil, which passes
     * both the seven-day and the 30-minute tests, so overdue games count as near now in both
     * modes.
     */
    public boolean isSimilarTimeToNow(boolean closeToTimeOfDay) {
        //see if the scheduled start is close to now
        boolean ret = false;
        if (isSavedGame()) {
            long now = System.currentTimeMillis();
            long minutesUntil = (scheduledStartTime - now) / MinuteInMilliseconds;
            // Time-of-day mode compares only the clock time of the start with now, for any start
            // up to seven days ahead.
            if (closeToTimeOfDay) {
                //if within 7 days
                if (minutesUntil <= SevenDaysInMinutes) {
                    // The deprecated Date field setters work in the default time zone, so clock
                    // times are compared as local times.
                    Date today = new Date(now);
                    Date game = new Date(scheduledStartTime);
                    //set day to today (from the 1st, so a 31st does not roll into the next month)
                    game.setDate(1);
                    game.setYear(today.getYear());
                    game.setMonth(today.getMonth());
                    game.setDate(today.getDate());
                    //if within 30 minutes of this time, either way round midnight
                    long gap = Math.abs(game.getTime() - today.getTime()) / MinuteInMilliseconds;
                    // Wraps round midnight: a start at 23:50 with now at 00:10 gives a gap of 1420
                    // minutes, and 24*60 - 1420 = 20, which is within 30, so true.
                    ret = Math.min(gap, 24 * 60 - gap) <= 30;
                }
            } else {
                //otherwise if within 30 minutes
                ret = minutesUntil <= 30;
            }
        }
        return ret;
    }

    public boolean isPlayerWaiting() {
        return playerWaiting;
    }

    public int getRescheduleCount() {
        return rescheduleCount;
    }

    public void setRescheduleCount(int rescheduleCount) {
        this.rescheduleCount = rescheduleCount;
    }

    public boolean isForcePlayerReady() {
        return forcePlayerReady;
    }

    public void setForcePlayerReady(boolean forcePlayerReady) {
        this.forcePlayerReady = forcePlayerReady;
    }

    public void setInvitedFriendPlayerId(long invitedFriendPlayerId) {
        this.invitedFriendPlayerId = invitedFriendPlayerId;
    }

    public long getInvitedFriendPlayerId() {
        return invitedFriendPlayerId;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Every constructor resets this to false; within this class only the getter reads it.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getPlayerLevelMin() {
        return playerLevelMin;
    }

    /**
     * Overrides the value copied from RoomInfo; nothing in this class compares a player's level
     * against it.
     */
    public void setPlayerLevelMin(int playerLevelMin) {
        this.playerLevelMin = playerLevelMin;
    }
}
