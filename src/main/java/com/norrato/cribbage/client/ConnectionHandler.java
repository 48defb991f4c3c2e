/*
 * Connects the client's login, lobby and game handlers to a NodeClient socket: it logs in, joins
 * the lobby, encodes outgoing requests as byte-keyed maps and decodes incoming maps into calls on
 * the current handler. Server callbacks arrive through the listener methods and are routed by
 * event code to player-message or lobby/room channel processing, where key 10 of each map holds
 * the command code. Numbered game actions are kept in an eight-slot cache that the server can
 * fetch and later hand back, so a resumed game replays missed steps. A session starts with
 * login(), whose connection triggers the login request in connectDone and then the login response.
 */
package com.norrato.cribbage.client;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.AccountNotActiveException;
import com.norrato.cribbage.AccountTempLockException;
import com.norrato.cribbage.AuthTokenFetcher;
import com.norrato.cribbage.CryptoUtils;
import com.norrato.cribbage.InvalidPasswordException;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Commands;
import com.norrato.cribbage.model.Commands.Command;
import com.norrato.cribbage.model.LobbyData;
import com.norrato.cribbage.model.MessageCacheVO;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.PlayerNameAddress;
import com.norrato.cribbage.model.PrivateMessage;
import com.norrato.cribbage.model.RoomInfo;
import com.norrato.cribbage.model.TypedHashMap;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements NodeClientListener so one instance receives status, event and operation callbacks;
 * login() and reconnect() register it with setListener before calling connect, and those callbacks
 * drive everything that follows, from the login request to handler notifications.
 */
public class ConnectionHandler implements NodeClientListener {

    /**
     * Lobby name passed to opJoin by joinLobby and placed under keys -14 and 5 of each room
     * create, join and rejoin request.
     */
    public static final String CRIBBAGE_PRO_LOBBY = "CribbagePro_!Lobby!";
    /**
     * Reason handed to disconnected() by onStatusChanged when the drop was expected, meaning the
     * server sent DISCONNECT or disconnect() set forceClientDisconnect first.
     */
    public static final String DISCONNECTED_SYSTEM_DISCONNECT = "System Disconnect";
    /**
     * Reason used by onStatusChanged when the peer dropped with neither disconnect flag set, so
     * handlers can tell an unexpected loss from a requested one.
     */
    public static final String DISCONNECTED_TIMEOUT_DISCONNECT = "TimeoutDisconnect";
    /**
     * Code for player messages in both directions: onEvent routes incoming EV_GAME events to
     * processPlayerMessage, and send() passes its command maps to opCustom under this code.
     */
    protected static final byte EV_GAME = 110;
    /**
     * Operation code for room create, join and rejoin requests; its operation response, when
     * attemptingReconnect is set, is what reports a completed reconnect.
     */
    protected static final byte EV_JOIN = -1;
    /**
     * Channel code; onEvent passes EV_LOBBY_MSG or EV_ROOM_MSG to processChannelMessage, which
     * selects lobby or room commands by this value.
     */
    protected static final byte EV_LOBBY_MSG = 111;
    /**
     * Operation code of the login request built in connectDone; onOperationResponse treats its
     * result code 0 as success.
     */
    protected static final byte EV_LOGIN = 109;
    protected static final byte EV_ROOM_MSG = 112;
    /**
     * Slots in playerMsgCache; once eight numbered actions are stored, each further one evicts the
     * oldest.
     */
    private static final int CACHE_SIZE = 8;
    /**
     * Passed to setDisconnectTimeout by login(); reconnect() uses Math.round(15250 * 1.5f) = 22875
     * when it has to create a new client.
     */
    private static final int PING_TIMEOUT = 1525 * 10;
    private static final int PING_INTERVAL = 500;
    /**
     * Null until login() or reconnect() fetches an instance and again after doDisconnect, which is
     * why sends and joins check it before use.
     */
    private NodeClient client;
    private String userName;
    private String password;
    private String basePassword;
    private boolean useFBLogin;
    private LoginHandler loginHandler;
    private LobbyHandler lobbyHandler;
    private GameHandler gameHandler;
    /**
     * Set by disconnect() around a client-initiated close so isConnected reports false and
     * onStatusChanged reports a system disconnect rather than a timeout.
     */
    private boolean forceClientDisconnect = false;
    /**
     * Set when the server sends DISCONNECT so the resulting peer-state change is reported with
     * DISCONNECTED_SYSTEM_DISCONNECT; login, reconnect and the credential setters clear it.
     */
    private boolean serverForcingDisconnect = false;
    /**
     * Refreshed to the current time on login, reconnect, each handler change and every processed
     * incoming message.
     */
    private long lastServerPing;
    /**
     * Highest message key seen from the server, -1 after a cache reset; decodeCache keeps only
     * cached entries above it, so it decides which steps get replayed.
     */
    private long lastMessageKey = -1;
    /**
     * Counter for numbered outgoing game actions: each such sender pre-increments it, so after a
     * reset to -1 the first action carries key 0.
     */
    private long lastClientMessageKey = -1;
    /**
     * Appended to the password by encodePassword, so the server receives the client's protocol
     * version with each login.
     */
    private int gameProtocolVersion;
    /**
     * Password of the last room created, joined or rejoined, with null stored as an empty string.
     */
    private String lastRoomPass;

    /**
     * Cleared together with addTokenKey by the credential setters, loginFailed, disconnected and
     * doDisconnect; otherwise only read and written through its accessors.
     */
    private String encToken;

    /**
     * Ring of the last CACHE_SIZE numbered actions this client sent, oldest first; sendPlayerCache
     * ships it to the server on request.
     */
    private MessageCacheVO[] playerMsgCache;
    /**
     * Index of the newest filled slot in playerMsgCache, -1 when the cache is empty; it climbs to
     * CACHE_SIZE - 1 and then stays there while older entries are shifted out.
     */
    private int playerCacheCount = -1;

    private boolean addTokenKey = false;

    private boolean printDebug = false;

    /**
     * True from reconnect() until the EV_JOIN operation response, a lobby-data request, a failed
     * login or a credential change; while set, loggedIn rejoins the lobby instead of notifying the
     * login handler.
     */
    private boolean attemptingReconnect = false;

    /**
     * Set by sendAbandon and cleared by sendRoomJoined, sendJoinRoom, sendRequestLobbyData, the
     * credential setters and clearClientCache; while true it forces the next clearClientCache to
     * reset even if the counters are already -1.
     */
    private boolean abandoningGame = false;

    /**
     * The trailing clearClientCache call resets nothing here, because the counters start at -1 and
     * abandoningGame is false; the cache array has just been allocated anyway.
     */
    public ConnectionHandler(int gameProtocolVersion) {
        forceClientDisconnect = false;
        serverForcingDisconnect = false;
        client = null;
        lastServerPing = System.currentTimeMillis();
        abandoningGame = false;
        this.gameProtocolVersion = gameProtocolVersion;
        this.lastRoomPass = "";
        this.encToken = "";
        addTokenKey = false;
        printDebug = false;
        playerMsgCache = new MessageCacheVO[CACHE_SIZE];
        this.clearClientCache();
    }


    /**
     * Drops the action cache and both message keys, but only when at least one counter has moved
     * off -1 or an abandon is pending. It runs on login, on incoming lobby data and on room
     * GAME_START, so each new game or lobby visit numbers its messages from scratch.
     */
    private void clearClientCache(){
        if(lastMessageKey != -1 || lastClientMessageKey != -1 || playerCacheCount != -1 || abandoningGame){
            if (printDebug) {
                Log.d("CribbagePro_Connection", " ---- Clearing Client Cache ---- ");
            }

            playerMsgCache = new MessageCacheVO[CACHE_SIZE];
            lastMessageKey = -1;
            lastClientMessageKey = -1;
            playerCacheCount = -1;
            abandoningGame = false;
        }
    }

    /**
     * Changing the user name starts a fresh identity: disconnect and reconnect flags and the
     * pending abandon are cleared and the stored token is dropped, so state from a previous
     * session does not carry into the next login.
     */
    public void setUserName(String userName) {
        forceClientDisconnect = false;
        serverForcingDisconnect = false;
        abandoningGame = false;
        attemptingReconnect = false;
        lastServerPing = System.currentTimeMillis();
        this.userName = userName;
        this.encToken = "";
        addTokenKey = false;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Same reset as setUserName; connectDone later sends this value, passed through
     * encodePassword, as the login password.
     */
    public void setPassword(String password) {
        forceClientDisconnect = false;
        serverForcingDisconnect = false;
        abandoningGame = false;
        attemptingReconnect = false;
        lastServerPing = System.currentTimeMillis();
        this.password = password;
        this.encToken = "";
        addTokenKey = false;
    }

    /**
     * Only stored here; the login request built in connectDone uses password, not basePassword.
     */
    public void setBasePassword(String basePassword, boolean useFBLogin) {
        this.basePassword = basePassword;
        this.useFBLogin = useFBLogin;
    }

    public String getBasePassword() {
        return this.basePassword;
    }

    public boolean isUseFBLogin() {
        return useFBLogin;
    }

    /**
     * Starts a session: after clearing the cache and disconnect flags it registers this instance
     * as listener and connects. The login request itself is sent later from connectDone once
     * onStatusChanged reports the peer connected, and the outcome arrives through
     * onOperationResponse.
     */
    public void login() {
        lastServerPing = System.currentTimeMillis();
        this.clearClientCache();
        forceClientDisconnect = false;
        serverForcingDisconnect = false;
        client = NodeClient.getInstance();
        if (printDebug) {
            client.setDebugOut(0);
        }
        else {
            client.setDebugOut(1);
        }
        client.setDisconnectTimeout(PING_TIMEOUT);
        client.setListener(this);
        client.connect();

    }

    /**
     * Unlike login(), keeps an existing client and leaves the message cache intact, so missed
     * steps can still be replayed after rejoining. With attemptingReconnect set, a successful
     * login makes loggedIn rejoin the lobby rather than notify the login handler, and a failed one
     * is reported as a disconnect.
     */
    public void reconnect() {
        attemptingReconnect = true;
        lastServerPing = System.currentTimeMillis();
        forceClientDisconnect = false;

        serverForcingDisconnect = false;
        if (client == null) {
            client = NodeClient.getInstance(true);

            if (printDebug) {
                client.setDebugOut(0);
            }
            else {
                client.setDebugOut(1);
            }

            // A new client here gets the longer 22875 timeout; an existing client keeps whatever
            // it was given before.
            client.setDisconnectTimeout(Math.round(PING_TIMEOUT * 1.5f));
        }

        client.setListener(this);
        client.connect();
        // reconnecting() only calls the empty log, so nothing is signalled to handlers at this
        // point.
        reconnecting();
    }

    /**
     * Also returns false while forceClientDisconnect is set, even if the socket is still up, and
     * treats any exception from getPeerState as not connected.
     */
    public boolean isConnected() {
        boolean ret = false;
        try {
            // peer state 3 means connected
            if(client != null && client.getPeerState() == NodeClient.PEERSTATE_CONNECTED && !forceClientDisconnect) {
                ret = true;
            }
        }
        catch(Exception ie){
            ie.printStackTrace();
        }

        return ret;
    }

    /**
     * Tears down the connection whether or not it is up; only a live link gets the DISCONNECT
     * command first, since send() fails when isConnected is false.
     */
    public void disconnect() {
        if (printDebug) {
            Log.d("CribbagePro_Connection", "disconnect() with isConnected:" + isConnected());
        }

        // forceClientDisconnect is set once the disconnect message has gone out (send needs the
        // link up) and before the socket closes, so the peer-state change is not reported as a timeout.
        if (isConnected()) {
            this.sendDisconnect();
            forceClientDisconnect = true;
            this.doDisconnect();
        } else {
            this.doDisconnect();
        }
    }

    /**
     * Closes the client under its monitor, swallowing any exception, then forgets the client and
     * token in all cases. The finally block runs even when disconnect throws, so afterwards client
     * is null and a new login() or reconnect() is needed.
     */
    private void doDisconnect() {
        if (printDebug) {
            Log.d("CribbagePro_Connection", "in doDisconnect() with isConnected:" + isConnected());
        }
        try {
            if (client != null) {
                synchronized (client) {
                    try {
                        client.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
            // Routing through setLobbyHandler(null) clears the login, lobby and game handlers
            // together, so callbacks arriving after this point are delivered to none of them.
            this.setLobbyHandler(null);
            encToken = "";
            addTokenKey = false;
        }
        // Reset so that isConnected can report true again once a later login or reconnect brings
        // the peer back.
        forceClientDisconnect = false;
    }


    /**
     * Full login handover: the game handler is dropped along with the lobby handler.
     */
    public void setLoginHandler(LoginHandler handler) {
        this.setLoginHandler(handler, false);

    }

    /**
     * Installs the login handler and clears the lobby handler; with quickLogin the game handler is
     * kept, so a login screen can sit over an active game. In that mixed state disconnected()
     * notifies the login handler while getBaseHandler returns the game handler.
     */
    public void setLoginHandler(LoginHandler handler, boolean quickLogin) {
        lastServerPing = System.currentTimeMillis();
        this.loginHandler = handler;
        if (!quickLogin) {
            gameHandler = null;
        }

        lobbyHandler = null;
    }

    /**
     * The three handler setters are mutually exclusive apart from quick login: installing a lobby
     * handler clears the other two, and passing null clears all three.
     */
    public void setLobbyHandler(LobbyHandler lobbyHandler) {
        lastServerPing = System.currentTimeMillis();
        loginHandler = null;
        this.lobbyHandler = lobbyHandler;
        this.gameHandler = null;
    }

    /**
     * Installing a game handler clears the login and lobby handlers, so lobby-only commands such
     * as ROOM_JOIN_FAIL are dropped while a game handler is active.
     */
    public void setGameHandler(GameHandler gameHandler) {
        lastServerPing = System.currentTimeMillis();
        this.loginHandler = null;
        this.lobbyHandler = null;
        this.gameHandler = gameHandler;
    }

    public void setDebug(boolean debug) {
        this.printDebug = debug;
    }


    /**
     * Has no body, so every log(...) call in this class only builds its argument string; actual
     * output goes through Log.d guarded by printDebug.
     */
    private void log(String str) {
        // logging is disabled
    }


    /**
     * Packs the protocol version into the password field of the login request: password "pw" with
     * version 7 becomes "pw|buffer|7|". A null password becomes "null|buffer|7|" through string
     * concatenation.
     */
    private String encodePassword(String password) {
        String ret;
        ret = password + "|buffer|" + this.gameProtocolVersion + "|";
        return ret;
    }

    /**
     * Called on a successful login response. During a reconnect it rejoins the lobby with
     * rejoin=true instead of passing the result to the login handler.
     */
    public void loggedIn() {
        lastServerPing = System.currentTimeMillis();
        if (attemptingReconnect) {
            joinLobby(true);
        } else if (loginHandler != null) {
            loginHandler.loggedIn();
        }
    }

    /**
     * During a reconnect, a failed login is turned into a forced disconnect carrying the server's
     * reason, and the reconnect attempt ends. Otherwise the login handler shows the failure; with
     * no login handler the reason is dropped.
     */
    public void loginFailed(String reason) {
        lastServerPing = System.currentTimeMillis();
        if (attemptingReconnect) {
            disconnected(true, "Unable to Reconnect. Root Reason:" + reason);
            attemptingReconnect = false;
        } else if (loginHandler != null) {
            loginHandler.loginFailed(reason);
        }
        encToken = "";
        addTokenKey = false;
    }

    /**
     * Notifies the login handler when one is installed, even if a game handler is also set,
     * otherwise the handler chosen by getBaseHandler; the token state is cleared either way.
     */
    public void disconnected(boolean wasWarnedBefore, String reason) {
        log("Connection disconnected forced:" + wasWarnedBefore + " reason:" + reason + " attemptingReconnect:" + attemptingReconnect);
        if (loginHandler != null) {
            loginHandler.disconnected(wasWarnedBefore, reason);
        } else if (this.getBaseHandler() != null) {
            this.getBaseHandler().disconnected(wasWarnedBefore, reason);
        }
        encToken = "";
        addTokenKey = false;
    }

    /**
     * Decodes one player message, whether it arrived live as an EV_GAME event, with a login
     * response, or from a replayed cache, and dispatches it by command to the lobby or game
     * handler. Most branches notify a handler only if it is installed, so commands that arrive for
     * the wrong screen are dropped. Commands carrying a message key under key 11 raise
     * lastMessageKey at the end, which later filters replays.
     */
    private void processPlayerMessage(HashMap<Byte, Object> vobject) {
        int cmd = -1;
        try {
            if (vobject != null) {
                // cmd stays -1 when the map is null or the conversion throws, and the null-command
                // check below then ends processing.
                cmd = this.getInt(vobject.get((byte) 10));
            }
        } catch (Exception e) {

        }
        Command command = Commands.decode(cmd);
        log("processPlayerMessage:Command:" + command);
        log("processPlayerMessage:Command:values:" + vobject);

        lastServerPing = System.currentTimeMillis();

        if (command == null) {
            log("Unknown Server Command!");
            return;
        }

        // Stays -1 for commands without a message key, so the final comparison leaves
        // lastMessageKey unchanged for them.
        long msgKey = -1;

        // Lobby data means the client is back in the lobby, so the action cache and message keys
        // are reset before the lists are handed over.
        if (command == Command.LOBBY_DATA || command == Command.LOBBY_CONTEST_DATA) {
            this.clearClientCache();
            LobbyData ld = this.getLobbyData(vobject);

            if (this.lobbyHandler != null) {
                if (command == Command.LOBBY_DATA) {
                    this.lobbyHandler.setLobbyData(ld.getPlayers(), ld.getRooms());
                }
                else {
                    this.lobbyHandler.setLobbyContestData(ld.getPlayers(), ld.getRooms());
                }
            }
        }
        else if (command == Command.ROOM_FULL) {
            String roomName = (String) vobject.get((byte) 11);
            if (lobbyHandler != null) {
                lobbyHandler.roomFull(roomName);
            }
        }
        else if (command == Command.GET_PLAYER_CACHE) {
            // The server asks for this client's recent actions; the reply goes out uncached so it
            // does not displace the actions it reports.
            this.sendPlayerCache();
        }
        else if (command == Command.NOTIFY_INVITE) {
            // Invites, private-message notices, friend lists and rating details are passed to both
            // lobby and game handler when installed, so they reach the player on either screen.
            long fromPlayerId = this.getLong(vobject.get((byte) 11));
            int fromPlayerLevel = this.getInt(vobject.get((byte) 12));
            String toRoomDesc = (String) vobject.get((byte) 13);
            int goldValue = this.getInt(vobject.get((byte) 14));
            this.log("Notify Invite from player[" + fromPlayerId + "] gold:" + goldValue);
            if (this.lobbyHandler != null) {
                this.lobbyHandler.notifyInvite(fromPlayerId, fromPlayerLevel, toRoomDesc, goldValue);
            }
            if (this.gameHandler != null) {
                this.gameHandler.notifyInvite(fromPlayerId, fromPlayerLevel, toRoomDesc, goldValue);
            }
        }
        else if (command == Command.NOTIFY_PM) {
            long fromPlayerId = this.getLong(vobject.get((byte) 11));
            int fromPlayerLevel = this.getInt(vobject.get((byte) 12));
            String fromPlayerName = (String) vobject.get((byte) 13);
            String subject = (String) vobject.get((byte) 14);
            String text = (String) vobject.get((byte) 15);

            // Key 16 is optional; payloads without it yield message id 0.
            long privateMessageId = 0;
            if (vobject.containsKey((byte) 16)) {
                privateMessageId = this.getLong(vobject.get((byte) 16));
            }
            if (lobbyHandler != null) {
                lobbyHandler.notifyPM(fromPlayerId, fromPlayerLevel, fromPlayerName, subject, text, privateMessageId);
            }
            if (this.gameHandler != null) {
                this.gameHandler.notifyPM(fromPlayerId, fromPlayerLevel, fromPlayerName, subject, text, privateMessageId);
            }
        }
        else if (command == Command.FRIEND_MESSAGE_LIST) {
            try {
                // Exceptions here, including a missing list, only reach the empty log, so a
                // malformed list is dropped without notifying the handler.
                List<PrivateMessage> pms = this.getPrivateMessageList((HashMap<Byte, Object>) vobject.get((byte) 11));

                if (pms != null) {
                    log("** Got a message list, size:" + pms.size());
                    if (this.lobbyHandler != null) {
                        lobbyHandler.setFriendMessageList(pms);
                    }
                }
            } catch (Exception e) {
                this.log(e.getMessage());
            }
        }
        else if (command == Command.FRIEND_LIST) {
            List<PlayerInfo> players = this.getPlayerInfoList((HashMap<Integer, Object>) vobject.get((byte) 11));
            if (lobbyHandler != null) {
                lobbyHandler.setFriendList(players);
            }
            if (this.gameHandler != null) {
                this.gameHandler.setFriendList(players);
            }
        }
        else if (command == Command.RATING_DETAILS) {
            long playerId = this.getLong(vobject.get((byte) 11));
            String playerName = (String) vobject.get((byte) 12);
            float playerRating = this.getFloat(vobject.get((byte) 13));
            Hashtable<Integer, Integer> ratings = new Hashtable<Integer, Integer>();
            try {
                // Reads rating/occurrence pairs from key 14 upward while b stays below size + 10.
                // With keys 10 to 17 present (eight entries) b takes 14 and 16, reading pairs
                // 14/15 and 16/17; pairs with zero occurrences are skipped, and a repeated rating
                // keeps the last count.
                int indx = 14;
                for (int b = indx; b < vobject.size() + 10; b += 2) {
                    int rating = this.getInt(vobject.get((byte) b));
                    int occurrences = this.getInt(vobject.get((byte) (b + 1)));
                    if (occurrences > 0)
                        ratings.put(new Integer(rating), new Integer(occurrences));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (this.lobbyHandler != null) {
                this.lobbyHandler.ratingDetails(playerId, playerName, playerRating, ratings);
            }
            if (this.gameHandler != null) {
                this.gameHandler.ratingDetails(playerId, playerName, playerRating, ratings);
            }

        }
        else if (command == Command.VERSUS_REQUEST) {
            long playerId = this.getLong(vobject.get((byte) 11));
            String playerName = (String) vobject.get((byte) 12);
            int myWins = this.getInt(vobject.get((byte) 13));
            int oppWins = this.getInt(vobject.get((byte) 14));
            this.log("** Got a player versus stats for playerId:" + playerId + " playerName:" + playerName + " myWins:" + myWins + " oppWins:" + oppWins);
            if (this.lobbyHandler != null) {
                this.lobbyHandler.playerVersusStats(playerId, playerName, myWins, oppWins);
            }
        }
        else if (command == Command.SERVER_MESSAGE) {
            // Games played is read with getInt and widened, and a first-played time of 0 means
            // none, giving a null date.
            long gamesPlayedToday = this.getInt(vobject.get((byte) 11));
            String minClientRevision = (String) vobject.get((byte) 12);
            String serverMessage = (String) vobject.get((byte) 13);
            long firstMultiPlayedDt = this.getLong(vobject.get((byte) 14));
            Date firstMultiPlayedDate = (firstMultiPlayedDt == 0) ? null : new Date(firstMultiPlayedDt);
            int serverGameProtoVer = this.getInt(vobject.get((byte) 15));

            double gold = this.getDouble(vobject.get((byte) 16));

            this.log("** Got SERVER_MESSAGE for gamesPlayedToday:" + gamesPlayedToday + " minClientVersion:" + minClientRevision + " serverMessage:" + serverMessage + " firstMultiPlayedDt:" + firstMultiPlayedDt + "serverGameProtocolVersion:" + serverGameProtoVer + " gold:" + gold);
            // Server messages and gold updates go to the base handler, whichever of lobby, game or
            // login screen is active.
            if (this.getBaseHandler() != null)
                this.getBaseHandler().serverMessage(minClientRevision, serverMessage, gamesPlayedToday, firstMultiPlayedDate, serverGameProtoVer, gold);
        }
        else if (command == Command.GOLD_UPDATE) {
            double gold = this.getDouble(vobject.get((byte) 11));
            double dollar = this.getDouble(vobject.get((byte) 12));
            if (this.getBaseHandler() != null)
                this.getBaseHandler().goldUpdate(gold, dollar);
        }
        else if (command == Command.PLAYER_INFO) {
            try {
                PlayerInfo player = this.getPlayerInfo((HashMap<Integer, Object>) vobject.get((byte) 11));
                if (lobbyHandler != null) {
                    lobbyHandler.playerInfo(player);
                }
            } catch (Exception e) {
                this.log(e.getMessage());
            }
        }
        else if (command == Command.SAVED_GAME_LIST) {
            Set<RoomInfo> rooms = this.getRoomInfos(vobject.get((byte) 11));

            if (lobbyHandler != null) {
                lobbyHandler.savedGamesList(rooms);
            }
        }
        else if (command == Command.ROOM_CREATED_CONFIRM || command == Command.CONTEST_CREATED_CONFIRM) {
            String roomName = (String) vobject.get((byte) 11);
            int roomType = this.getInt(vobject.get((byte) 12));
            long starPlayerId = this.getLong(vobject.get((byte) 13));
            int starRank = this.getInt(vobject.get((byte) 14));
            int starLevel = this.getInt(vobject.get((byte) 15));
            int minlevel = this.getInt(vobject.get((byte) 16));
            int maxlevel = this.getInt(vobject.get((byte) 17));
            int minrating = this.getInt(vobject.get((byte) 18));
            long startdt = this.getLong(vobject.get((byte) 19));
            // Rated is any nonzero value, while the flags below require exactly 1: a value of 2
            // marks the room rated but not scheduled, contest or private.
            boolean ratedGame = (this.getInt(vobject.get((byte) 20)) == 0) ? false : true;
            String adminid = (String) vobject.get((byte) 21);
            String laststarname = (String) vobject.get((byte) 22);
            boolean scheduledRoom = (this.getInt(vobject.get((byte) 23)) == 1);
            boolean contestRoom = (this.getInt(vobject.get((byte) 24)) == 1);
            boolean privateRoom = (this.getInt(vobject.get((byte) 25)) == 1);
            int bestOfGames = this.getInt(vobject.get((byte) 26));
            int goldValue = this.getInt(vobject.get((byte) 27));
            float playerRating = this.getFloat(vobject.get((byte) 28));
            boolean full = (this.getInt(vobject.get((byte) 29)) == 1);
            boolean waiting = (this.getInt(vobject.get((byte) 30)) == 1);
            long lastStarId = this.getLong(vobject.get((byte) 31));
            long invitedID = this.getLong(vobject.get((byte) 32));

            int minContestLevel = 0;
            if (vobject.containsKey((byte) 33)) {
                minContestLevel = this.getInt(vobject.get((byte) 33));
            }

            // A missing key 34 or an avatar string of two characters or fewer leaves the avatar
            // null; longer strings are converted to bytes with CryptoUtils.toByte.
            Avatar lastAv = null;
            if (vobject.containsKey((byte) 34)) {
                String avStr = (String) vobject.get((byte) 34);
                if (avStr != null) {
                    if (avStr.length() > 2) {
                        lastAv = new Avatar(CryptoUtils.toByte(avStr));
                    }
                }
            }

            PlayerInfo lastOne = new PlayerInfo(laststarname, starPlayerId, starRank, starLevel, privateRoom, lastAv);
            lastOne.setRating(playerRating);
            if (lobbyHandler != null) {
                lobbyHandler.roomCreatedConfirm(roomName, roomType, lastOne, minlevel, maxlevel, minrating, startdt, adminid, ratedGame, scheduledRoom, contestRoom, bestOfGames, goldValue, (command == Command.CONTEST_CREATED_CONFIRM), full, waiting, lastStarId, invitedID, minContestLevel);
            }
        }
        else if (command == Command.ROOM_JOIN_FAIL) {
            String room = (String) vobject.get((byte) 11);
            String reason = (String) vobject.get((byte) 12);
            if (lobbyHandler != null) {
                lobbyHandler.roomJoinFailed(room, reason);
            }
        }
        else if (command == Command.ROOM_JOINED || command == Command.CONTEST_JOINED) {
            String room = (String) vobject.get((byte) 11);
            int roomType = this.getInt(vobject.get((byte) 12));
            // Flags here are compared as bytes, so a value such as 257 narrows to 1 and counts as
            // true.
            boolean ratedGame = (this.getByte(vobject.get((byte) 13)) == 1) ? true : false;
            boolean privateRoom = (this.getByte(vobject.get((byte) 14)) == 1) ? true : false;
            int bestOfGames = 1;
            int goldValue = 0;
            boolean full = true;
            boolean ratedRoom = true;
            List<PlayerInfo> players = new ArrayList<PlayerInfo>();
            long scheduledStartTime = 0;
            players = this.getPlayerInfoList((HashMap<Integer, Object>) vobject.get((byte) 15));
            bestOfGames = this.getInt(vobject.get((byte) 16));
            goldValue = this.getInt(vobject.get((byte) 17));
            full = (this.getByte(vobject.get((byte) 18)) == 1) ? true : false;
            ratedRoom = (this.getByte(vobject.get((byte) 19)) == 1) ? true : false;
            scheduledStartTime = this.getLong(vobject.get((byte) 20));
            if (lobbyHandler != null) {
                lobbyHandler.roomJoined(room, players, roomType, ratedGame, privateRoom, bestOfGames, goldValue, (command == Command.CONTEST_JOINED), full, ratedRoom, scheduledStartTime);
            }
        }
        else if (command == Command.ROOM_REJOINED) {
            String room = (String) vobject.get((byte) 11);
            if (gameHandler != null) {
                gameHandler.roomRejoined(room);
            }
        }
        else if (command == Command.ROOM_REJOIN_FAIL) {
            String room = (String) vobject.get((byte) 11);
            String reason = (String) vobject.get((byte) 12);
            if (gameHandler != null) {
                gameHandler.roomRejoinFailed(room, reason);
            }
        }
        else if (command == Command.PLAYER_CACHE || command == Command.PLAYER_CACHE_SAVED) {
            if (printDebug) {
                Log.d("CribbagePro_Connection", "Parsing player message cache...");
            }
            // Cache payloads come back from the server: PLAYER_CACHE is replayed as live messages,
            // while PLAYER_CACHE_SAVED rebuilds a saved game through processSavedMessages and
            // carries extra game state in keys 12 to 19.
            boolean forSavedGame = (command == Command.PLAYER_CACHE_SAVED);
            MessageCacheVO[] msgs = this.decodeCache((HashMap<Byte, Object>) vobject.get((byte) 11), forSavedGame);
            if (printDebug) {
                Log.d("CribbagePro_Connection", "Found messages in cache" + (msgs != null ? " length:" + msgs.length : " IS NULL"));
            }

            if (command == Command.PLAYER_CACHE_SAVED) {
                boolean gameInput = (this.getInt(vobject.get((byte) 12)) == 1);
                int gameScore = this.getInt(vobject.get((byte) 13));
                int oppoScore = this.getInt(vobject.get((byte) 14));
                Object discardsObj = vobject.get((byte) 15);
                Number[] myDiscards;
                // Arrays may arrive either as an ArrayList or as a Number[], so both shapes are
                // normalised to Number[].
                if (discardsObj instanceof java.util.ArrayList) {
                    myDiscards = ((ArrayList<Number>) discardsObj).toArray(new Number[((ArrayList<Number>) discardsObj).size()]);
                }
                else {
                    myDiscards = (Number[]) discardsObj;
                }
                boolean forceReadyAfterShow = (this.getByte(vobject.get((byte) 16)) == 1);
                int cribScore = this.getInt(vobject.get((byte) 17));
                int cribOppoScore = this.getInt(vobject.get((byte) 18));
                boolean roomCreator = (this.getByte(vobject.get((byte) 19)) == 1);
                // Both discards stay null unless at least two values arrive; a conversion error is
                // swallowed and may leave only the first filled. processSavedMessages simulates a
                // discard only when both are set and differ.
                Card[] discards = new Card[2];
                try {
                    if (myDiscards != null) {
                        if (myDiscards.length > 1) {
                            for (int b = 0; b < 2; b++) {
                                discards[b] = new Card(myDiscards[b].byteValue());
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // Creator status is set before the replay and the scores after it, so the restored
                // scores are the last values applied.
                gameHandler.setCreator(roomCreator);

                // Inside processSavedMessages the gameInput flag becomes its dealer flag, and the
                // four scores are only tested for whether any of them is positive.
                this.processSavedMessages(msgs, discards, gameInput, forceReadyAfterShow, cribScore, cribOppoScore, gameScore, oppoScore);
                gameHandler.setScores(gameScore, oppoScore, cribScore, cribOppoScore);
            }
            else {
                this.processMessages(msgs);
            }

            // After replaying a live cache, this client answers with its own action cache.
            if (command == Command.PLAYER_CACHE) {
                this.sendPlayerCache();
            }
        }
        else if (command == Command.CARD_DATA) {
            msgKey = this.getLong(vobject.get((byte) 11));
            Object o = vobject.get((byte) 12);

            Number[] tokens;
            Card[] data = new Card[6];
            if (o instanceof java.util.ArrayList) {
                tokens = ((ArrayList<Number>) o).toArray(new Number[((ArrayList<Number>) o).size()]);
            }
            else {
                tokens = (Number[]) o;
            }

            if (tokens != null && tokens.length > 5) {
                for (int b = 0; b < 6; b++) {
                    data[b] = new Card(tokens[b].byteValue());
                }
            }

            if (gameHandler != null) {
                gameHandler.cardData(data);
            }
        }
        else if (command == Command.PLAYER_DISCARD) {
            msgKey = this.getLong(vobject.get((byte) 11));
            if (gameHandler != null) {
                gameHandler.playerDiscard();
            }
        }
        else if (command == Command.TIMER_OFFSET) {
            msgKey = this.getLong(vobject.get((byte) 11));
            if (gameHandler != null) {
                gameHandler.timerOffset(this.getInt(vobject.get((byte) 12)));
            }
        }
        else if (command == Command.PLAYER_READY) {
            msgKey = this.getLong(vobject.get((byte) 11));
            if (gameHandler != null) {
                gameHandler.playerReady();
            }
        }
        else if (command == Command.GAME_OWNER) {
            if (gameHandler != null) {
                gameHandler.setGameOwner();
            }
        }
        else if (command == Command.DO_SHOW) {
            // The show needs ten card values; a payload that cannot be read is reported to the
            // server as NULL_SHOWCARD, and fewer than ten values or a bad card leave data null for
            // the handler.
            msgKey = this.getLong(vobject.get((byte) 11));
            Number[] tokens = null;
            Card[] data = null;
            try {
                Object o = vobject.get((byte) 12);
                if (o instanceof java.util.ArrayList) {
                    tokens = ((ArrayList<Number>) o).toArray(new Number[((ArrayList<Number>) o).size()]);
                }
                else {
                    tokens = (Number[]) o;
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.sendLogError("NULL_SHOWCARD", e.toString());
            }
            if (tokens != null && tokens.length > 9) {
                try {
                    data = new Card[]{new Card(tokens[0].byteValue()), new Card(tokens[1].byteValue()), new Card(tokens[2].byteValue()), new Card(tokens[3].byteValue()), new Card(tokens[4].byteValue()), new Card(tokens[5].byteValue()), new Card(tokens[6].byteValue()), new Card(tokens[7].byteValue()), new Card(tokens[8].byteValue()), new Card(tokens[9].byteValue())};
                } catch (Exception showError) {
                    showError.printStackTrace();
                    data = null;
                }
            }
            if (gameHandler != null) {
                gameHandler.doShow(data);
            }
        }
        else if (command == Command.PLAY_AGAIN) {
            msgKey = this.getLong(vobject.get((byte) 11));
            if (this.gameHandler != null) {
                gameHandler.playAgain();
            }
        }
        else if (command == Command.PLAY_AGAIN_REJECTED) {
            msgKey = this.getLong(vobject.get((byte) 11));
            if (gameHandler != null) {
                gameHandler.playAgainRejected();
            }
        }
        else if (command == Command.PLAY_TIME_EXPIRED) {
            // The handler is told first, then the connection is closed, which also clears all
            // handlers.
            if (gameHandler != null) {
                gameHandler.playTimeExpired();
            }

            this.disconnect();
        }
        else if (command == Command.FRIEND_REQUEST_SENT) {
            int status = this.getInt(vobject.get((byte) 11));
            if (this.lobbyHandler != null) {
                lobbyHandler.friendRequestSent(status);
            }
            if (gameHandler != null) {
                gameHandler.friendRequestSent(status);
            }
        }
        else if (command == Command.FRIEND_CONFIRM_SENT) {
            if (this.lobbyHandler != null) {
                lobbyHandler.friendConfirmSent();
            }
            if (gameHandler != null) {
                gameHandler.friendConfirmSent();
            }
        }
        else if (command == Command.FRIEND_IGNORE_SENT) {
            if (lobbyHandler != null) {
                lobbyHandler.friendIgnoreSent();
            }
            if (gameHandler != null) {
                gameHandler.friendIgnoreSent();
            }
        }
        else if (command == Command.FRIEND_MESSAGE) {
            if (lobbyHandler != null) {
                lobbyHandler.friendMessage();
            }
        }
        else if (command == Command.DISCONNECT) {
            log("Server is forcing us to disconnect!!");
            // The flag is set before disconnect() so the resulting peer-state change is reported
            // as a system disconnect rather than a timeout.
            serverForcingDisconnect = true;
            this.disconnect();
        }
        else if (command == Command.SAVE_ADDRESS) {
            int statusCode = this.getInt(vobject.get((byte) 11));
            String message = (String) vobject.get((byte) 12);
            if (lobbyHandler != null) {
                lobbyHandler.saveAddressResponse(statusCode, message);
            }
        }
        else if (command == Command.FORFEIT) {
            int statusCode = this.getInt(vobject.get((byte) 11));
            String message = (String) vobject.get((byte) 12);
            if (lobbyHandler != null) {
                lobbyHandler.forfeitResponse(statusCode, message);
            }
        }
        else if (command == Command.RESCHEDULE) {
            int statusCode = this.getInt(vobject.get((byte) 11));
            String message = (String) vobject.get((byte) 12);
            if (lobbyHandler != null) {
                lobbyHandler.rescheduleResponse(statusCode, message);
            }
        }
        else if (command == Command.CONTEST_COUNTRY_WARN || command == Command.CONTEST_REGION_WARN) {
            if (lobbyHandler != null) {
                lobbyHandler.contestWarn(command == Command.CONTEST_REGION_WARN);
            }
        }
        else if (command == Command.PING) {
            // nothing to do for a ping
        }

        // lastMessageKey only grows here; replayed or duplicate messages with older keys leave it
        // as it is.
        if (msgKey > lastMessageKey) {
            lastMessageKey = msgKey;
        }
    }


    /**
     * Tells the active handler the session is back; called from joinLobby when no game handler is
     * installed and from the EV_JOIN operation response.
     */
    public void reconnected() {
        log("**** Reconnected!");
        if (this.getBaseHandler() != null)
            this.getBaseHandler().reconnected();
    }

    public void reconnecting() {
        log("reconnecting");
    }

    /**
     * Picks the handler for general notifications, preferring lobby, then game, then login;
     * returns null when none is installed.
     */
    public BaseHandler getBaseHandler() {
        if (lobbyHandler != null) {
            return lobbyHandler;
        } else if (gameHandler != null) {
            return gameHandler;
        } else {
            return loginHandler;
        }
    }

    public GameHandler getGameHandler() {
        return gameHandler;
    }


    /**
     * Turns a server-returned cache into messages to replay, sorted by MessageCacheVO's natural
     * ordering. Entries need a key above lastMessageKey unless a saved game is being restored.
     * With lastMessageKey 5 and cached keys 4, 6 and 7, only 6 and 7 survive; with lastMessageKey
     * at -1 or 0 a live cache yields nothing.
     */
    private MessageCacheVO[] decodeCache(HashMap<Byte, Object> baseValues, boolean forSavedGame) {
        MessageCacheVO[] ret = null;
        ArrayList<MessageCacheVO> list = new ArrayList<MessageCacheVO>();
        if (printDebug) {
            Log.d("CribbagePro_Connection", "Decoding cache...");
        }

        if (baseValues != null && (lastMessageKey > 0 || forSavedGame)) {
            Object[] vals = baseValues.values().toArray();
            for (int b = 0; b < vals.length; b++) {
                HashMap<Byte, Object> temp = (HashMap<Byte, Object>) vals[b];
                long messageKey = this.getLong(temp.get((byte) 10));
                // Type byte 0 marks a player message; any other value marks a room message.
                MessageCacheVO.MessageType type = (this.getByte(temp.get((byte) 11)) == 0) ? MessageCacheVO.MessageType.PLAYER : MessageCacheVO.MessageType.ROOM;
                HashMap<Byte, Object> buff = (HashMap<Byte, Object>) temp.get((byte) 12);

                if (printDebug) {
                    Log.d("CribbagePro_Connection", "Testing message key:" + messageKey + ">" + lastMessageKey);
                }


                if (messageKey > lastMessageKey || forSavedGame) {
                    if (printDebug) {
                        Log.d("CribbagePro_Connection", "Message key VALID:" + messageKey);
                    }
                    MessageCacheVO mcv = new MessageCacheVO(messageKey, type, buff);
                    list.add(mcv);
                }
            }
        }

        // An empty result is returned as null rather than an empty array; both replay methods
        // treat null as nothing to run.
        if (list.size() <= 0) {
            if (printDebug) {
                Log.d("CribbagePro_Connection", "Decoding cache found nothing in the cache!");
            }
        } else {
            ret = new MessageCacheVO[list.size()];
            ret = list.toArray(ret);
            Arrays.sort(ret);
        }
        return ret;
    }

    /**
     * Builds messages in the map's iteration order and stops at the first entry whose id is not
     * positive, so everything after it is dropped; empty or null entries are skipped. A null map
     * throws, which the FRIEND_MESSAGE_LIST branch catches.
     */
    private List<PrivateMessage> getPrivateMessageList(HashMap<Byte, Object> baseValues) {
        List<PrivateMessage> ret = new ArrayList<PrivateMessage>();
        Object[] vals = baseValues.values().toArray();

        for (int b = 0; b < vals.length; b++) {
            HashMap<Byte, Object> temp = (HashMap<Byte, Object>) vals[b];
            if (temp != null && temp.size() > 0) {
                log("* Found a PM");
                PrivateMessage pm = this.getPrivateMessage(temp);
                if (pm == null) {
                    break;
                }
                ret.add(pm);
            }
        }
        return ret;
    }

    /**
     * Keeps only values that decode to a player with a non-empty name, so malformed entries vanish
     * instead of failing the whole list; a null or empty map gives an empty list.
     */
    private List<PlayerInfo> getPlayerInfoList(HashMap<Integer, Object> baseValues) {
        List<PlayerInfo> ret = new ArrayList<PlayerInfo>();

        if (baseValues != null && baseValues.values() != null && baseValues.values().size() > 0) {
            for (Object o : baseValues.values()) {
                if (o != null && o instanceof HashMap) {
                    HashMap<Integer, Object> temp = (HashMap<Integer, Object>) o;
                    PlayerInfo player = this.getPlayerInfo(temp);
                    if (player != null && player.getName() != null && player.getName().length() > 0) {
                        ret.add(player);
                    }

                }
            }
        }
        return ret;
    }


    /**
     * Returns null for a missing or non-positive id, which ends list building in
     * getPrivateMessageList; key 16 is a millisecond time, and a missing one gives the epoch date.
     */
    private PrivateMessage getPrivateMessage(HashMap<Byte, Object> array) {
        PrivateMessage ret = null;
        long id = this.getLong(array.get((byte) 10));
        if (id <= 0) return ret;

        PrivateMessage pm = new PrivateMessage(id, this.getLong(array.get((byte) 11)), this.getLong(array.get((byte) 12)), (String) array.get((byte) 13), (String) array.get((byte) 14), this.getInt(array.get((byte) 15)), new Date(this.getLong(array.get((byte) 16))));
        ret = pm;

        return ret;
    }


    /**
     * The five converters share one rule: null and unrecognised types, including strings, give 0,
     * booleans give 1 or 0, and other numbers follow Java's narrowing or widening conversions.
     */
    private Double getDouble(Object o) {
        Double ret = new Double(0);
        if (o == null) {
            return ret;
        }
        else if (o instanceof Double) {
            ret = (Double) o;
        } else if (o instanceof Float) {
            ret = ((Float) o).doubleValue();
        } else if (o instanceof Long) {
            ret = ((Long) o).doubleValue();
        } else if (o instanceof Integer) {
            ret = ((Integer) o).doubleValue();
        } else if (o instanceof Byte) {
            ret = ((Byte) o).doubleValue();
        } else if (o instanceof Boolean) {
            ret = (((Boolean) o).booleanValue()) ? 1.0 : 0.0;
        }
        return ret;
    }

    private Float getFloat(Object o) {
        Float ret = new Float(0);
        if (o == null) {
            return ret;
        }
        else if (o instanceof Float) {
            ret = (Float) o;
        } else if (o instanceof Double) {
            ret = ((Double) o).floatValue();
        } else if (o instanceof Long) {
            ret = ((Long) o).floatValue();
        } else if (o instanceof Integer) {
            ret = ((Integer) o).floatValue();
        } else if (o instanceof Byte) {
            ret = ((Byte) o).floatValue();
        } else if (o instanceof Boolean) {
            ret = (((Boolean) o).booleanValue()) ? 1.0f : 0.0f;
        }
        return ret;
    }

    /**
     * Floating values truncate toward zero: 2.9f becomes 2 and -2.9 becomes -2.
     */
    private Long getLong(Object o) {
        Long ret = new Long(0);
        if (o == null) {
            return ret;
        }
        else if (o instanceof Long) {
            ret = (Long) o;
        } else if (o instanceof Float) {
            ret = ((Float) o).longValue();
        } else if (o instanceof Double) {
            ret = ((Double) o).longValue();
        } else if (o instanceof Integer) {
            ret = ((Integer) o).longValue();
        } else if (o instanceof Byte) {
            ret = ((Byte) o).longValue();
        } else if (o instanceof Boolean) {
            ret = (((Boolean) o).booleanValue()) ? 1L : 0L;
        }
        return ret;
    }

    /**
     * Long values keep only their low 32 bits: 4294967297L becomes 1.
     */
    private Integer getInt(Object o) {
        Integer ret = new Integer(0);
        if (o == null) {
            return ret;
        }
        else if (o instanceof Integer) {
            ret = (Integer) o;
        } else if (o instanceof Float) {
            ret = ((Float) o).intValue();
        } else if (o instanceof java.lang.Double) {
            ret = ((java.lang.Double) o).intValue();
        } else if (o instanceof java.lang.Long) {
            ret = ((java.lang.Long) o).intValue();
        } else if (o instanceof java.lang.Byte) {
            ret = ((java.lang.Byte) o).intValue();
        } else if (o instanceof Boolean) {
            ret = (((Boolean) o).booleanValue()) ? 1 : 0;
        }
        return ret;
    }

    /**
     * Narrowing keeps the low eight bits: Integer 300 becomes 44 and 255 becomes -1, which matters
     * wherever a flag is compared with == 1.
     */
    private Byte getByte(Object o) {
        Byte ret = new Byte((byte) 0);
        if (o == null) {
            return ret;
        }
        else if (o instanceof Byte) {
            ret = (Byte) o;
        } else if (o instanceof Float) {
            ret = ((Float) o).byteValue();
        } else if (o instanceof Double) {
            ret = ((Double) o).byteValue();
        } else if (o instanceof Integer) {
            ret = ((Integer) o).byteValue();
        } else if (o instanceof Long) {
            ret = ((Long) o).byteValue();
        } else if (o instanceof Boolean) {
            ret = (((Boolean) o).booleanValue()) ? (byte) 1 : (byte) 0;
        }
        return ret;
    }

    /**
     * Always returns a PlayerInfo: an exception part-way keeps the fields read so far and leaves
     * the rest at their defaults. A missing key 13 gives a null name, which getPlayerInfoList
     * filters out.
     */
    private PlayerInfo getPlayerInfo(HashMap<Integer, Object> array) {
        PlayerInfo ret = null;
        long playerId = 0;

        int rank = 0;
        int level = 0;
        String name = "";
        boolean active = false;
        int status = 0;
        int friendType = 0;
        int unreadCount = 0;
        float rating = 0;
        int gamePoints = 0;
        long allGamesPlayed = 0;
        long manGamesPlayed = 0;
        boolean hasAddress = false;

        Avatar av = null;

        try {
            playerId = this.getLong(array.get((byte) 10));
            rank = this.getInt(array.get((byte) 11));
            level = this.getInt(array.get((byte) 12));
            name = (String) array.get((byte) 13);
            active = (this.getInt(array.get((byte) 14)) == 1) ? true : false;
            status = this.getInt(array.get((byte) 15));
            friendType = this.getInt(array.get((byte) 16));
            unreadCount = this.getInt(array.get((byte) 17));
            rating = this.getFloat(array.get((byte) 18));
            gamePoints = this.getInt(array.get((byte) 19));
            allGamesPlayed = this.getLong(array.get((byte) 20));
            manGamesPlayed = this.getLong(array.get((byte) 21));

            hasAddress = (this.getInt(array.get((byte) 22)) == 1) ? true : false;

            String avStr;
            // Key 23 is optional; strings of two characters or fewer are not turned into an
            // avatar.
            if (array.containsKey((byte) 23) && ((avStr = (String) array.get((byte) 23)) != null)) {
                if (avStr.length() > 2) {
                    av = new Avatar(CryptoUtils.toByte(avStr));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        PlayerInfo pi = new PlayerInfo(name, playerId, rank, level, active, av);
        pi.setStatus(status);
        pi.setFriendType(friendType);
        pi.setUnreadPrivateMessageCount(unreadCount);
        pi.setRating(rating);
        pi.setPoints(gamePoints);
        pi.setAllGamesPlayed(allGamesPlayed);
        pi.setManGamesPlayed(manGamesPlayed);
        pi.setHasAddress(hasAddress);
        ret = pi;

        return ret;
    }

    /**
     * Decodes a map of rooms into a set; anything other than a HashMap gives an empty set. An
     * exception while reading one room stops the loop, keeping rooms already decoded, and
     * duplicates collapse according to RoomInfo's equality.
     */
    private Set<RoomInfo> getRoomInfos(Object baseArray) {
        Set<RoomInfo> rooms = new HashSet<RoomInfo>();
        if (baseArray != null) {
            if (baseArray instanceof java.util.HashMap) {
                HashMap<Number, Object> values = (HashMap<Number, Object>) baseArray;

                Set<Number> keys = values.keySet();
                Iterator<Number> iter = keys.iterator();

                HashMap<Byte, Object> array;
                while (iter.hasNext()) {
                    array = (HashMap<Byte, Object>) values.get(iter.next());

                    RoomInfo ri = null;
                    try {
                        String roomid = (String) array.get((byte) 10);
                        int roomType = this.getInt(array.get((byte) 11));
                        int maxPlayers = this.getInt(array.get((byte) 12));
                        int numPlayers = this.getInt(array.get((byte) 13));
                        int numSpots = this.getInt(array.get((byte) 14));
                        long freeSpots = this.getLong(array.get((byte) 15));
                        // Password and scheduled flags count any nonzero value; contest, full,
                        // rated, private and waiting need exactly 1.
                        boolean pw = (this.getInt(array.get((byte) 16)) == 0) ? false : true;
                        boolean scheduledRoom = (this.getInt(array.get((byte) 17)) == 0) ? false : true;
                        String owner = (String) array.get((byte) 18);
                        boolean contestRoom = (this.getInt(array.get((byte) 19)) == 1);
                        boolean fullRoom = (this.getInt(array.get((byte) 20)) == 1);
                        // Key 21 holds the room's player map and is read below in its own try, so
                        // a bad player list leaves the room with no players instead of stopping
                        // the loop.
                        int bestOfGames = this.getInt(array.get((byte) 22));
                        int goldValue = this.getInt(array.get((byte) 23));
                        boolean ratedRoom = (this.getInt(array.get((byte) 24)) == 1);
                        boolean privateRoom = (this.getInt(array.get((byte) 25)) == 1);
                        long scheduledTime = this.getLong(array.get((byte) 26));
                        boolean playerWaiting = (this.getInt(array.get((byte) 27)) == 1);

                        int rescheduleCount = this.getInt(array.get((byte) 28));
                        long invitedFriendPlayerId = this.getLong(array.get((byte) 29));

                        int minContestLevel = 0;
                        // Key 30 is optional and defaults to 0.
                        if (array.containsKey((byte) 30)) {
                            minContestLevel = this.getInt(array.get((byte) 30));
                        }

                        ri = new RoomInfo(roomid, roomType, pw, maxPlayers, numPlayers, numSpots, freeSpots, owner, scheduledRoom, contestRoom, fullRoom, bestOfGames, goldValue, ratedRoom, privateRoom, minContestLevel);
                        List<PlayerInfo> players = new ArrayList<PlayerInfo>();
                        try {
                            players = this.getPlayerInfoList((HashMap<Integer, Object>) array.get((byte) 21));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ri.setPlayers(players);
                        ri.setBestOfGames(bestOfGames);
                        ri.setGoldValue(goldValue);

                        ri.setScheduledStartTime(scheduledTime);
                        ri.setPlayerWaiting(playerWaiting);
                        ri.setRescheduleCount(rescheduleCount);
                        ri.setInvitedFriendPlayerId(invitedFriendPlayerId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    if (ri != null) {
                        rooms.add(ri);
                    }


                }

            }
        }
        return rooms;
    }


    /**
     * Lobby payloads carry rooms under key 11 and an id-to-name map under key 13; players are
     * built with only name and id, and blank names are skipped. A value that is not a string stops
     * reading further names.
     */
    private LobbyData getLobbyData(HashMap<Byte, Object> values) {
        Set<PlayerInfo> players = new HashSet<PlayerInfo>();

        Set<RoomInfo> rooms = this.getRoomInfos(values.get((byte) 11));

        Object o = values.get((byte) 13);
        if (o != null && o instanceof java.util.HashMap) {
            HashMap<Number, Object> map = (HashMap<Number, Object>) o;

            Set<Number> keys = map.keySet();
            Iterator<Number> iter = keys.iterator();

            String name;

            while (iter.hasNext()) {
                Number num = iter.next();
                try {
                    name = (String) map.get(num);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                if (name != null && name.trim().length() > 0)
                    players.add(new PlayerInfo(name, num.longValue(), 0, 0, false, null));
            }

        }
        return new LobbyData(players, rooms);
    }

    /**
     * Handles lobby and room channel traffic. Lobby commands run only on the lobby channel with a
     * lobby handler installed, room commands only on the room channel with a game handler;
     * ROOM_JOINED, CONTEST_JOINED and DISCONNECT are handled on either. Room commands that carry a
     * message key raise lastMessageKey, and both replay methods call this with EV_ROOM_MSG for
     * cached room messages.
     */
    private void processChannelMessage(byte channel, HashMap<Byte, Object> vobject) {
        int cmd = -1;
        try {
            if (vobject != null) {
                cmd = this.getInt(vobject.get((byte) 10));
            }
        } catch (Exception e) {
            e.printStackTrace();
            cmd = -1;
        }
        Command command = Commands.decode(cmd);
        log("processChannelMessage:Command:" + command);
        log("processChannelMessage:Command:values:" + vobject);

        lastServerPing = System.currentTimeMillis();

        if (command == null) {
            return;
        }

        long msgKey = -1;

        if (channel == ConnectionHandler.EV_LOBBY_MSG && lobbyHandler != null) {
            if (command == Command.USER_JOINED) {
                String name = (String) vobject.get((byte) 11);
                Long playerId = this.getLong(vobject.get((byte) 12));

                // When key 13 is present its name replaces the one from key 11.
                if (vobject.containsKey((byte) 13)) {
                    name = (String) vobject.get((byte) 13);
                }
                if (lobbyHandler != null && name != null) {
                    lobbyHandler.addPlayer(new PlayerInfo(name, playerId, 0, 0, false, null));
                }
            }
            else if (command == Command.USER_LEFT) {
                long playerId = this.getLong(vobject.get((byte) 12));

                // A missing or non-positive player id is ignored.
                if (lobbyHandler != null && playerId > 0) {
                    lobbyHandler.removePlayer(playerId);
                }
            }
            else if (command == Command.LOBBY_DATA || command == Command.LOBBY_CONTEST_DATA) {
                this.clearClientCache();
                LobbyData ld = this.getLobbyData(vobject);

                if (lobbyHandler != null) {
                    if (command == Command.LOBBY_DATA) {
                        lobbyHandler.setLobbyData(ld.getPlayers(), ld.getRooms());
                    }
                    else {
                        lobbyHandler.setLobbyContestData(ld.getPlayers(), ld.getRooms());
                    }
                }
            }
            else if (command == Command.ROOM_CREATED || command == Command.CONTEST_CREATED) {
                String roomID = (String) vobject.get((byte) 11);
                int roomType = this.getInt(vobject.get((byte) 12));
                long starPlayerId = this.getLong(vobject.get((byte) 13));
                int starRank = this.getInt(vobject.get((byte) 14));
                int starLevel = this.getInt(vobject.get((byte) 15));
                int minlevel = this.getInt(vobject.get((byte) 16));
                int maxlevel = this.getInt(vobject.get((byte) 17));
                int minrating = this.getInt(vobject.get((byte) 18));
                long startdt = this.getLong(vobject.get((byte) 19));
                boolean ratedGame = (this.getInt(vobject.get((byte) 20)) == 0) ? false : true;
                String adminId = (String) vobject.get((byte) 21);
                String fullStarName = (String) vobject.get((byte) 22);
                boolean scheduledRoom = (this.getInt(vobject.get((byte) 23)) == 1);
                boolean contestRoom = (this.getInt(vobject.get((byte) 24)) == 1);
                boolean privateRoom = (this.getInt(vobject.get((byte) 25)) == 1);
                int bestOfGames = this.getInt(vobject.get((byte) 26));
                int goldValue = this.getInt(vobject.get((byte) 27));
                float playerRating = this.getFloat(vobject.get((byte) 28));
                boolean full = (this.getInt(vobject.get((byte) 29)) == 1);
                boolean waiting = (this.getInt(vobject.get((byte) 30)) == 1);
                long starId = this.getLong(vobject.get((byte) 31));
                long invitedID = this.getLong(vobject.get((byte) 32));

                int minContestLevel = 0;
                if (vobject.containsKey((byte) 33)) {
                    minContestLevel = this.getInt(vobject.get((byte) 33));
                }

                Avatar av = null;
                if (vobject.containsKey((byte) 34)) {
                    String avStr = (String) vobject.get((byte) 34);
                    if (avStr != null) {
                        if (avStr.length() > 2) {
                            av = new Avatar(CryptoUtils.toByte(avStr));
                        }
                    }
                }

                PlayerInfo lastOne = new PlayerInfo(fullStarName, starPlayerId, starRank, starLevel, privateRoom, av);
                lastOne.setRating(playerRating);
                if (lobbyHandler != null) {
                    lobbyHandler.roomCreated(roomID, roomType, lastOne, minlevel, maxlevel, minrating, startdt, adminId, ratedGame, scheduledRoom, contestRoom, bestOfGames, goldValue, (command == Command.CONTEST_CREATED), full, waiting, starId, invitedID, minContestLevel);
                }
            }
            else if (command == Command.ROOM_DROPPED) {
                String roomID = (String) vobject.get((byte) 11);
                if (lobbyHandler != null) {
                    lobbyHandler.roomDropped(roomID);
                }
            }
            else if (command == Command.CHAT) {
                if (lobbyHandler != null) {
                    lobbyHandler.incomingChat((String) vobject.get((byte) 11));
                }
            }
            else if (command == Command.ROOM_FULL) {
                String roomID = (String) vobject.get((byte) 11);
                if (lobbyHandler != null) {
                    lobbyHandler.roomFull(roomID);
                }
            }
            else if (command == Command.GAME_START) {
                String roomID = (String) vobject.get((byte) 11);
                if (lobbyHandler != null) {
                    lobbyHandler.gameStarted(roomID);
                }
            }
        }
        // Handled on both channels and reported to whichever of the lobby and game handlers are
        // installed.
        if (command == Command.ROOM_JOINED || command == Command.CONTEST_JOINED) {
            String roomID = (String) vobject.get((byte) 11);
            long id = this.getLong(vobject.get((byte) 12));
            int level = this.getInt(vobject.get((byte) 13));
            int gold = this.getInt(vobject.get((byte) 14));
            String name = (String) vobject.get((byte) 15);
            boolean online = (this.getByte(vobject.get((byte) 16)) == 1) ? true : false;
            int seat = this.getInt(vobject.get((byte) 17));
            float rating = this.getFloat(vobject.get((byte) 18));

            Avatar av = null;
            if (vobject.containsKey((byte) 21)) {
                String avStr = (String) vobject.get((byte) 21);
                if (avStr != null) {
                    if (avStr.length() > 2) {
                        av = new Avatar(CryptoUtils.toByte(avStr));
                    }
                }
            }

            PlayerInfo player = new PlayerInfo(name, id, level, gold, online, av);
            player.setRating(rating);
            if (lobbyHandler != null) {
                lobbyHandler.roomJoined(roomID, player);
            }

            if (gameHandler != null) {
                gameHandler.roomJoined(player);
            }
        }
        if (channel == ConnectionHandler.EV_ROOM_MSG && gameHandler != null) {
            if (command == Command.GAME_START) {
                // The cache reset sets lastMessageKey to -1 first, so the GAME_START key read next
                // becomes the new baseline at the end of this method, even if it is lower than
                // keys from the previous game.
                this.clearClientCache();
                msgKey = this.getLong(vobject.get((byte) 11));
                boolean mydeal = (this.getInt(vobject.get((byte) 12)) == 0) ? false : true;
                gameHandler.gameStart(mydeal);
            } else if (command == Command.RATED_STATUS) {
                long myId = this.getLong(vobject.get((byte) 11));
                long oppId = this.getLong(vobject.get((byte) 12));
                boolean myRatedStatus = (this.getByte(vobject.get((byte) 13)) == 1) ? true : false;
                boolean oppRatedStatus = (this.getByte(vobject.get((byte) 14)) == 1) ? true : false;
                if (gameHandler != null) {
                    gameHandler.playerRatedStatus(myId, oppId, myRatedStatus, oppRatedStatus);
                }
            }
            else if (command == Command.CHAT) {
                if (gameHandler != null) {
                    gameHandler.incomingChat((String) vobject.get((byte) 11));
                }
            }
            else if (command == Command.ROOM_LEFT) {
                msgKey = this.getLong(vobject.get((byte) 11));
                // Any nonzero value closes the room.
                boolean close = (this.getByte(vobject.get((byte) 12)) == 0) ? false : true;
                try {
                    PlayerInfo player = this.getPlayerInfo((HashMap<Integer, Object>) vobject.get((byte) 13));
                    if (gameHandler != null) {
                        gameHandler.roomLeft(player, close);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (command == Command.FINAL_ROOM_LEFT) {
                msgKey = this.getLong(vobject.get((byte) 11));
                long playerId = this.getLong(vobject.get((byte) 12));
                if (gameHandler != null) {
                    gameHandler.finalRoomLeft(playerId);
                }
            }
            else if (command == Command.CUT_CARD) {
                msgKey = this.getLong(vobject.get((byte) 11));
                Card c = new Card(this.getByte(vobject.get((byte) 12)));
                if (gameHandler != null) {
                    gameHandler.cutCard(c);
                }
            }

            else if (command == Command.DEAL_CUT_CARD) {
                msgKey = this.getLong(vobject.get((byte) 11));
                Card c = new Card(this.getByte(vobject.get((byte) 12)));
                long playerId = this.getLong(vobject.get((byte) 13));
                if (gameHandler != null) {
                    gameHandler.dealCutCard(c, playerId);
                }
            }
            else if (command == Command.CARD_PLAY) {
                msgKey = this.getLong(vobject.get((byte) 11));
                Card pegCard = new Card(this.getByte(vobject.get((byte) 12)));
                boolean go = (this.getByte(vobject.get((byte) 13)) == 1);
                if (gameHandler != null) {
                    gameHandler.cardPlay(pegCard, go);
                }
            }
            else if (command == Command.MANUAL_SCORE_RESULT) {
                msgKey = this.getLong(vobject.get((byte) 11));

                if (gameHandler != null) {
                    // Keys 12 to 15 are passed in order: player id, score type as a byte, then two
                    // integers; the mug branch below uses the same layout.
                    gameHandler.manualScoreResult(this.getLong(vobject.get((byte) 12)), this.getByte(vobject.get((byte) 13)), this.getInt(vobject.get((byte) 14)), this.getInt(vobject.get((byte) 15)));
                }
            }
            else if (command == Command.MUG_SCORE_RESULT) {
                msgKey = this.getLong(vobject.get((byte) 11));

                if (gameHandler != null) {
                    gameHandler.mugScoreResult(this.getLong(vobject.get((byte) 12)), this.getByte(vobject.get((byte) 13)), this.getInt(vobject.get((byte) 14)), this.getInt(vobject.get((byte) 15)));
                }
            }
            else if (command == Command.PLAY_GO) {
                msgKey = this.getLong(vobject.get((byte) 11));
                if (gameHandler != null) {
                    gameHandler.playGo();
                }
            }
            else if (command == Command.GAME_OVER) {
                if (gameHandler != null) {
                    gameHandler.gameOver();
                }
            }
            else if (command == Command.OPP_FORFEIT) {
                if (gameHandler != null) {
                    gameHandler.oppForfeit();
                }
            }
        }

        // Checked for every channel, independent of which handler is installed.
        if (command == Command.DISCONNECT) {
            log("Server is forcing us to disconnect!!");
            serverForcingDisconnect = true;
            this.disconnect();
        }

        if (msgKey > lastMessageKey) {
            lastMessageKey = msgKey;
        }


    }


    /**
     * Appends an outgoing action to the ring. A negative key takes lastClientMessageKey and then
     * advances it. While the ring has room the count moves to the next slot; once full, slots
     * shift left by one, dropping the oldest, and the new entry lands in the last slot. With eight
     * entries keyed 0 to 7, adding key 8 leaves keys 1 to 8.
     */
    private void addToPlayerCache(long msgKey, TypedHashMap<Byte, Object> buff) {
        if (msgKey < 0) {
            msgKey = lastClientMessageKey++;

        }
        // Relies on playerMsgCache having CACHE_SIZE slots and playerCacheCount matching it, which
        // matters when both are restored through their setters.
        if (playerCacheCount < (CACHE_SIZE - 1)) {
            playerCacheCount++;
        } else {
            MessageCacheVO[] replaceArray = new MessageCacheVO[CACHE_SIZE];
            System.arraycopy(playerMsgCache, 1, replaceArray, 0, playerMsgCache.length - 1);
            playerMsgCache = replaceArray;
        }
        playerMsgCache[playerCacheCount] = new MessageCacheVO(msgKey, MessageCacheVO.MessageType.PLAYER, buff);
    }

    /**
     * The two-argument form caches the action; the numbered game-action senders use it.
     */
    private boolean send(long messageKey, TypedHashMap<Byte, Object> values) {
        return this.send(messageKey, values, true);
    }

    /**
     * Sends a command map as an EV_GAME operation. Returns false when not connected, when the
     * client is missing or when opCustom throws; the return value of opCustom itself is not
     * checked.
     */
    private boolean send(long messageKey, TypedHashMap<Byte, Object> values, boolean addToCache) {
        // While the game handler reports it is loading a saved game, nothing is sent or cached:
        // simulated moves during replay still go through the public senders, which have already
        // pre-incremented lastClientMessageKey, so the counter is stepped back and true is
        // returned.
        if (gameHandler != null && gameHandler.isLoadingSavedGame()) {
            if (addToCache && messageKey >= 0) {
                lastClientMessageKey--;
            }
            return true;
        }

        // The action is cached before the connection check, so one made while offline remains in
        // the cache for a later sendPlayerCache.
        if (addToCache) {
            this.addToPlayerCache(messageKey, values);
        }
        boolean ret = true;

        if (!isConnected()) {
            if (printDebug) {
                Log.d("CribbagePro_Send", "Connection Send Failed - Not Connected!");
            }
            ret = false;
        } else {
            try {
                if (printDebug) {
                    Log.d("CribbagePro_Send", "Connection Send! values:" + values);
                }
                if (client != null) {
                    client.opCustom(EV_GAME, values);
                } else {
                    ret = false;
                    if (printDebug) {
                        Log.d("CribbagePro_Send", "Connection Send Failed! - client IS NULL");
                    }
                }
            } catch (Exception e) {
                if (printDebug) {
                    Log.d("CribbagePro_Send", "Connection Send Failed! - " + e.getMessage());
                }
                e.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Room creation goes through opCustom with EV_JOIN rather than send(), so it is not cached,
     * not suppressed during saved-game loading and not checked against isConnected; only a null
     * client or an exception gives false. Booleans travel as 1 or 0 and a null password as an
     * empty string.
     */
    public boolean sendCreateRoom(int roomType, int maxPlayers, int bestOfGames, String name, String password, boolean ratedGame, boolean privateRoom, int minlevel, int maxlevel, boolean contestRoom, boolean scheduledRoom, long scheduledStartTime, long scheduledEndTime, int goldValue) {
        log("sendCreateRoom...");
        if (password == null) {
            password = "";
        }
        lastRoomPass = password;

        TypedHashMap<Byte, Object> assemble = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        // Keys -1 and -14 of the outer map name the room and the lobby; the room settings travel
        // nested under key -8.
        assemble.put((byte) -1, name);
        assemble.put((byte) -14, CRIBBAGE_PRO_LOBBY);

        HashMap<Byte, Object> values = new HashMap<Byte, Object>();
        values.put((byte) 5, CRIBBAGE_PRO_LOBBY);
        values.put((byte) 10, roomType);
        values.put((byte) 11, maxPlayers);
        values.put((byte) 12, bestOfGames);
        values.put((byte) 13, name);
        values.put((byte) 14, password);
        values.put((byte) 15, ratedGame ? 1 : 0);
        values.put((byte) 16, privateRoom ? 1 : 0);
        values.put((byte) 17, minlevel);
        values.put((byte) 18, maxlevel);
        values.put((byte) 19, contestRoom ? 1 : 0);
        values.put((byte) 20, scheduledRoom ? 1 : 0);
        values.put((byte) 21, scheduledStartTime);
        values.put((byte) 22, scheduledEndTime);
        values.put((byte) 23, goldValue);

        assemble.put((byte) -8, values);

        boolean ret = false;

        try {
            if (client != null) {
                ret = client.opCustom(EV_JOIN, assemble);
            } else {
                if (printDebug) {
                    Log.d("CribbagePro_Send", "opCustom Send Failed! - client IS NULL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        log("sendCreateRoom result is:" + ret);
        return ret;
    }

    /**
     * Clears a pending abandon so the next cache reset only happens if the counters have moved.
     */
    public boolean sendRoomJoined(String roomName){
        this.abandoningGame = false;
        TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        values.put((byte) 10, Commands.encode(Command.ROOM_JOINED));
        values.put((byte) 11, roomName);
        return this.send(-1,values,false);
    }


    /**
     * Like every send(-1, ..., false) request in this class, the message carries no action key and
     * is not cached, so it never appears in the player cache sent to the server.
     */
    public boolean sendLoginAck() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.LOGIN_ACK));

        return this.send(-1, vobject, false);
    }

    public boolean sendFriendRequest() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_REQUEST));

        return this.send(-1, vobject, false);
    }

    public boolean sendFriendRequest(String fullName) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_REQUEST));
        vobject.put((byte) 11, fullName);
        return this.send(-1, vobject, false);
    }

    public boolean sendFriendConfirm(long friendID) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_CONFIRM));
        vobject.put((byte) 11, friendID);
        return this.send(-1, vobject, false);
    }

    public boolean sendFriendIgnore(long friendID) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_IGNORE));
        vobject.put((byte) 11, friendID);
        return this.send(-1, vobject, false);

    }

    public boolean sendMessage(long friendID, String subject, String message) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_MESSAGE));
        vobject.put((byte) 11, friendID);
        vobject.put((byte) 12, subject);
        vobject.put((byte) 13, message);
        return this.send(-1, vobject, false);

    }

    public boolean sendFriendMessageList(long id) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_MESSAGE_LIST));
        vobject.put((byte) 11, id);
        return this.send(-1, vobject, false);

    }

    public boolean sendFriendHide(long myId) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_HIDE));
        vobject.put((byte) 11, myId);
        return this.send(-1, vobject, false);
    }

    public boolean sendFriendDelete(long id) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_DELETE));
        vobject.put((byte) 11, id);
        return this.send(-1, vobject, false);
    }

    public boolean sendMarkRead(long id) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_MESSAGE_READ));
        vobject.put((byte) 11, id);
        return this.send(-1, vobject, false);
    }

    public boolean sendFriendMessageDelete(long id) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_MESSAGE_DELETE));
        vobject.put((byte) 11, id);
        return this.send(-1, vobject, false);
    }

    /**
     * Key 12 is a byte flag, 1 for lobby chat and 0 otherwise.
     */
    public boolean sendChat(String msg, boolean lobbyChat) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.CHAT));
        vobject.put((byte) 11, msg);
        vobject.put((byte) 12, (byte) (lobbyChat ? 1 : 0));
        return this.send(-1, vobject, false);
    }

    public boolean sendDisconnect() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.DISCONNECT));
        return this.send(-1, vobject, false);
    }

    /**
     * Marks the abandon before sending so the next clearClientCache resets the cache even if the
     * counters are already -1; key 11 carries forceClose as a byte.
     */
    public boolean sendAbandon(boolean forceClose) {
        this.abandoningGame = true;

        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.ABANDON));
        vobject.put((byte) 11, (byte) ((forceClose) ? 1 : 0));
        return this.send(-1, vobject, false);
    }

    public boolean sendKickPlayer() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.KICK_PLAYER));
        return this.send(-1, vobject, false);
    }

    /**
     * Returning to the lobby ends any reconnect attempt and pending abandon, so joinLobby will not
     * report a reconnect; returns false without a live connection.
     */
    public boolean sendRequestLobbyData() {
        boolean ret = true;
        this.abandoningGame = false;
        this.attemptingReconnect = false;
        if (client == null || !this.isConnected()) {
            ret = false;
        } else {
            ret = this.joinLobby(false);
        }

        return ret;
    }

    /**
     * Joins the lobby channel, passing rejoin through to opJoin; returns false without a live
     * connection.
     */
    public boolean joinLobby(boolean rejoin) {
        boolean ret = false;

        if (client != null && this.isConnected()) {
            if (rejoin) {
                ret = client.opJoin(CRIBBAGE_PRO_LOBBY, true);
            }
            else {
                ret = client.opJoin(CRIBBAGE_PRO_LOBBY, false);
            }


            log("Joining lobby returned:" + ret + " attemptingReconnect:" + attemptingReconnect);
            // Outside a game the reconnect is reported as soon as the join succeeds; with a game
            // handler installed it is left to the EV_JOIN operation response.
            if (ret && attemptingReconnect && gameHandler == null) {
                this.reconnected();
            }
        }


        return ret;
    }

    public boolean sendRequestSavedGamesList() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.SAVED_GAME_LIST));
        return this.send(-1, vobject, false);
    }

    public boolean sendRequestPlayerData(long playerId) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.REQUEST_PLAYER_DATA));
        vobject.put((byte) 11, playerId);
        return this.send(-1, vobject, false);
    }

    public boolean sendRequestGoldUpdate() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.REQUEST_GOLD_UPDATE));
        return this.send(-1, vobject, false);
    }

    public boolean sendRequestFriendList() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.FRIEND_LIST));

        return this.send(-1, vobject, false);
    }

    public boolean sendRequestContestsList() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.REQUEST_CONTEST_DATA));

        return this.send(-1, vobject, false);
    }


    /**
     * Joins through an EV_JOIN operation like sendCreateRoom, with the room password under key 10,
     * the scheduled start under 50 and the player id under 51; it bypasses send(), so no caching
     * or connection check applies.
     */
    public boolean sendJoinRoom(ClientRoom room, long playerId) {
        String pass;
        this.abandoningGame = false;

        if ((pass = room.getPassword()) == null) {
            pass = "";
        }
        lastRoomPass = pass;

        TypedHashMap<Byte, Object> assemble = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        assemble.put((byte) -1, room.getId());
        assemble.put((byte) -14, CRIBBAGE_PRO_LOBBY);

        TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        values.put((byte) 5, CRIBBAGE_PRO_LOBBY);
        values.put((byte) 10, pass);
        values.put((byte) 50, room.getScheduledStartTime());
        values.put((byte) 51, playerId);

        assemble.put((byte) -8, values);

        boolean ret = false;

        try {
            if (client != null) {
                ret = client.opCustom(EV_JOIN, assemble);
            } else {
                if (printDebug) {
                    Log.d("CribbagePro_Send", "opCustom Send Failed! - client IS NULL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }


    /**
     * Same request shape as sendJoinRoom, but the marker string under key 11 asks for a rejoin and
     * no start time or player id is sent; a pending abandon is left as it is.
     */
    public boolean sendRejoinRoom(ClientRoom room) {
        String pass;
        if ((pass = room.getPassword()) == null) {
            pass = "";
        }
        lastRoomPass = pass;

        TypedHashMap<Byte, Object> assemble = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        assemble.put((byte) -1, room.getId());
        assemble.put((byte) -14, CRIBBAGE_PRO_LOBBY);

        TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        values.put((byte) 5, CRIBBAGE_PRO_LOBBY);
        values.put((byte) 10, pass);
        values.put((byte) 11, "Rejoin");

        assemble.put((byte) -8, values);

        boolean ret = false;

        try {
            if (client != null) {
                ret = client.opCustom(EV_JOIN, assemble);
            } else {
                if (printDebug) {
                    Log.d("CribbagePro_Send", "opCustom Send Failed! - client IS NULL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public boolean sendGameStart() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.GAME_START));
        return this.send(-1, vobject, false);
    }

    /**
     * Numbered action pattern shared by the game-play senders: the key is pre-incremented into the
     * payload and the same value is passed to send(), which caches the map. From a reset counter
     * of -1 the first action is numbered 0, the next 1.
     */
    public boolean sendDealCards() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.DEAL_CARDS));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendDealDone() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.DEAL_DONE));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendPlayerReady() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.PLAYER_READY));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    /**
     * With fewer than two cards nothing is sent and the counter is not advanced; only the first
     * two cards are sent, as byte ordinals in keys 12 and 13.
     */
    public boolean sendDiscard(Card[] cards) {
        boolean ret = false;
        TypedHashMap<Byte, Object> vobject;
        if (cards.length >= 2) { // Always send 2 cards
            vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
            vobject.put((byte) 10, Commands.encode(Command.PLAYER_DISCARD));
            vobject.put((byte) 11, ++lastClientMessageKey);
            vobject.put((byte) 12, (byte) cards[0].getOrdinal());
            vobject.put((byte) 13, (byte) cards[1].getOrdinal());

            ret = this.send(lastClientMessageKey, vobject);
        }
        return ret;

    }

    /**
     * The ordinal travels as an Integer here, while card plays and discards send it as a byte.
     */
    public boolean sendCutCard(int ordinal) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.CUT_CARD));
        vobject.put((byte) 11, ++lastClientMessageKey);
        vobject.put((byte) 12, new Integer(ordinal));
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendDealCutCard(int ordinal) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.DEAL_CUT_CARD));
        vobject.put((byte) 11, ++lastClientMessageKey);
        vobject.put((byte) 12, new Integer(ordinal));
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendCardPlay(Card pegCard, boolean go) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.CARD_PLAY));
        vobject.put((byte) 11, ++lastClientMessageKey);
        vobject.put((byte) 12, (byte) pegCard.getOrdinal());
        vobject.put((byte) 13, ((byte) ((go) ? 1 : 0)));
        return this.send(lastClientMessageKey, vobject);
    }

    /**
     * Sends the score type as given and the score in key 13; numbered and cached like the other
     * game actions.
     */
    public boolean sendMug(byte scoreType, int score) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.REQUEST_MUG));
        vobject.put((byte) 11, ++lastClientMessageKey);
        vobject.put((byte) 12, scoreType);
        vobject.put((byte) 13, score);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendPlayAgain() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.PLAY_AGAIN));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendPlayAgainRejected() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.PLAY_AGAIN_REJECTED));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendRatePlayer(long playerId, int rating, int type) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.RATE_PLAYER));
        vobject.put((byte) 11, playerId);
        vobject.put((byte) 12, rating);
        vobject.put((byte) 13, type);
        return this.send(-1, vobject, false);
    }

    public boolean sendPlayerRatingsRequest(long playerId) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.RATING_REQUEST));
        vobject.put((byte) 11, playerId);
        return this.send(-1, vobject, false);
    }


    public boolean sendPlayerVersusStatRequest(long playerId) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.VERSUS_REQUEST));
        vobject.put((byte) 11, playerId);
        return this.send(-1, vobject, false);
    }


    public boolean sendPlayGo() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.PLAY_GO));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendDoShow() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.DO_SHOW));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    public boolean sendDoShowStart() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.DO_SHOW_START));
        vobject.put((byte) 11, ++lastClientMessageKey);
        return this.send(lastClientMessageKey, vobject);
    }

    /**
     * Transmits nothing; it only reports whether a live connection exists, logging when it does
     * not.
     */
    public boolean sendPingMessage() {
        boolean ret = false;

        if (client != null && this.isConnected()) {
            ret = true;
        } else {
            if (printDebug) {
                Log.d("Ping", "Possible Connection TimeOut, or connection lost");
            }
        }
        return ret;
    }


    public long getLastMessageKey() {
        return lastMessageKey;
    }

    /**
     * Restoring this value moves the replay threshold: decodeCache ignores live cache entries at
     * or below it and skips all of them while it is 0 or less.
     */
    public void setLastMessageKey(long lastMessageKey) {
        this.lastMessageKey = lastMessageKey;
    }


    /**
     * Rebuilds a saved game by replaying cached messages in key order while the game handler is in
     * loading mode. Around each replayed message it calls the handler's simulate methods for this
     * client's own moves, and the flags gathered along the way decide whether
     * finishLoadingSavedGame forces the player ready.
     */
    private void processSavedMessages(MessageCacheVO[] msgs, Card[] myDiscards, boolean myDeal, boolean doOkAfterShow, int gameScore, int gameOppoScore, int cribScore, int cribOppoScore) {
        if (printDebug) {
            if (msgs != null)
                Log.d("CribbagePro_Connection", "Running saved messages:" + msgs.length + " forSavedGame: " + true + " with myDiscards:" + Arrays.deepToString(myDiscards) + " isDealer:" + myDeal);
        }
        // Entered first so that, once the handler reports isLoadingSavedGame, send() neither sends
        // nor caches the simulated moves.
        gameHandler.startLoadingSavedGame();

        boolean doForceReady = false;
        boolean doOkAfterMug = false;

        gameHandler.setDealer(myDeal);

        // Compared with player ids inside room messages to tell this client's moves from the
        // opponent's.
        long myId = gameHandler.getPlayerId();
        if (msgs != null) {
            MessageCacheVO tempMsg;
            HashMap<Byte, Object> vobject;
            Commands.Command command;
            int cmd;

            for (int b = 0; b < msgs.length; b++) {
                tempMsg = msgs[b];
                vobject = tempMsg.getBuffer();
                if (tempMsg == null || vobject == null) {
                    continue;
                }
                cmd = -1;
                try {
                    cmd = this.getInt(vobject.get((byte) 10));
                } catch (Exception e) {

                }
                command = Commands.decode(cmd);
                if (command == null) {
                    if (printDebug) {
                        Log.d("CribbagePro_Connection", "Unknown Server Command!");
                    }
                    continue;
                }


                if (printDebug) {
                    Log.d("CribbagePro_Connection", "Running saved message:" + tempMsg.getMessageKey() + "type:" + tempMsg.getType().ordinal() + " with Command:" + command);
                }

                // Player messages are replayed as they are; a dealt hand also simulates the deal
                // and, when two distinct discards were saved, the discard, and a show with
                // doOkAfterShow set marks the player to be forced ready.
                if (tempMsg.getType() == MessageCacheVO.MessageType.PLAYER) {
                    if (command == Command.CARD_DATA) {
                        this.processPlayerMessage(vobject);

                        //Handle automatic simulated dealing.
                        gameHandler.simulateMyDeal();

                        if (myDiscards != null && myDiscards[0] != null && myDiscards[1] != null && myDiscards[0].getOrdinal() != myDiscards[1].getOrdinal()) {
                            if (printDebug) {
                                Log.d("CribbagePro_Connection", "Saved message has discards, discarding myDiscards:" + Arrays.deepToString(myDiscards));
                            }
                            gameHandler.simulateMyDiscard(myDiscards);
                        }
                    }
                    else if (command == Command.PLAYER_DISCARD) {
                        this.processPlayerMessage(vobject);
                    }
                    else if (command == Command.DO_SHOW) {
                        this.processPlayerMessage(vobject);
                        //Handle automatic simulated showing
                        gameHandler.simulateShow();
                        if (doOkAfterShow) {
                            doForceReady = true;
                        }
                    }
                    else if (command == Command.PLAYER_READY) {
                        this.processPlayerMessage(vobject);
                    }
                    else {
                        this.processPlayerMessage(vobject);
                    }
                } else {
                    // Passed to simulateCardPlay, and a manual score result only simulates an OK
                    // when another cached message follows.
                    boolean doMoreCommands = (b + 1 < msgs.length);
                    if (command == Command.CUT_CARD) {
                        // The cut is simulated only when this client is not the dealer.
                        if (!myDeal) {
                            gameHandler.simulateMyCut();
                        }

                        this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, vobject);
                    }
                    else if (command == Command.CARD_PLAY) {
                        // Room card plays carry the player id in key 14; only this client's plays
                        // are simulated before the message is processed.
                        long playerId = this.getLong(vobject.get((byte) 14));
                        if (playerId == myId) {
                            gameHandler.simulateCardPlay(new Card(this.getByte(vobject.get((byte) 12))), doMoreCommands);
                        }
                        this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, vobject);
                    }
                    else if (command == Command.PLAY_GO) {
                        long playerId = this.getLong(vobject.get((byte) 12));
                        if (playerId == myId) {
                            gameHandler.simulatePlayGo();
                        }
                        this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, vobject);
                    }

                    else if (command == Command.MANUAL_SCORE_RESULT) {
                        long playerId = this.getLong(vobject.get((byte) 12));
                        byte manualScoreType = this.getByte(vobject.get((byte) 13));
                        if (playerId == myId) {
                            gameHandler.simulateScore();
                        }
                        this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, vobject);

                        doOkAfterMug = false;
                        if (doMoreCommands) {
                            if (manualScoreType != 1 && manualScoreType != 2) {
                                gameHandler.simulateOK();
                            } else { //Handle manual score of hand, or crib.
                                // For hand or crib scores, the OK is held back when the very next
                                // message is this client's MUG_SCORE_RESULT of the same score
                                // type, and the later branch simulates it once that result is
                                // processed; otherwise the OK is simulated now.
                                HashMap<Byte, Object> nextCommandMap = getNextCommandInCache(msgs, b);
                                Commands.Command nextCommand = null;
                                int nextCommandNum = -1;
                                long mugScoreResultPlayerID = -1;

                                if (nextCommandMap != null) {
                                    try {
                                        nextCommandNum = this.getInt(nextCommandMap.get((byte) 10));
                                    } catch (Exception e) {

                                    }
                                    nextCommand = Commands.decode(nextCommandNum);
                                }

                                byte nextCommandManualScoreType = -1;
                                if (nextCommandMap != null && nextCommand != null && nextCommand == Command.MUG_SCORE_RESULT) {
                                    mugScoreResultPlayerID = this.getLong(nextCommandMap.get((byte) 12));
                                    nextCommandManualScoreType = this.getByte(nextCommandMap.get((byte) 13));
                                }

                                if (mugScoreResultPlayerID > 0 && nextCommandManualScoreType == manualScoreType && mugScoreResultPlayerID == myId) {
                                    if (printDebug) {
                                        Log.d("CribbagePro_Connection", "Setting doOkAfterMug for manual score of hand/crib...");
                                    }
                                    doOkAfterMug = true;
                                } else {
                                    gameHandler.simulateOK();
                                }

                            }

                            // A crib score (type 2) followed by more messages makes
                            // finishLoadingSavedGame force the player ready.
                            if (manualScoreType == 2) {
                                if (printDebug) {
                                    Log.d("CribbagePro_Connection", "Setting forced player ready for manual score of crib...");
                                }
                                doForceReady = true;
                            }
                        }
                    }
                    else {
                        this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, vobject);
                        // Releases an OK held back by a preceding hand or crib score once the next
                        // MUG_SCORE_RESULT has been processed.
                        if (doOkAfterMug) {
                            if (command == Command.MUG_SCORE_RESULT) {
                                doOkAfterMug = false;
                                gameHandler.simulateOK();
                            }
                        }
                    }
                }

            }
        } else {
            if (printDebug) {
                Log.d("CribbagePro_Connection", "No Cache Found!");
            }
            // With no cache to replay, a positive value in any of the four scores forces the
            // player ready; with all four at zero a game start is simulated instead.
            if (gameScore > 0 || gameOppoScore > 0 || cribScore > 0 || cribOppoScore > 0) {
                doForceReady = true;
            } else {
                gameHandler.simulateGameStart();
            }
        }

        // Called on every path, with the doForceReady decision collected above.
        gameHandler.finishLoadingSavedGame(doForceReady);
    }

    /**
     * Returns the buffer of the message after indx, or null at the end of the array or for a null
     * entry.
     */
    private HashMap<Byte, Object> getNextCommandInCache(MessageCacheVO[] msgs, int indx) {
        HashMap<Byte, Object> ret = null;

        if ((indx + 1) < msgs.length) {
            MessageCacheVO tempMsg = msgs[indx + 1];
            if (tempMsg != null) {
                ret = tempMsg.getBuffer();
            }
        }
        return ret;
    }


    /**
     * Replays a live cache in order: player entries go to processPlayerMessage and room entries to
     * processChannelMessage on the room channel, so each also updates lastMessageKey as it would
     * live.
     */
    private void processMessages(MessageCacheVO[] msgs) {
        if (msgs != null) {
            if (printDebug) {
                Log.d("CribbagePro_Connection", "Running cached messages:" + msgs.length + " forSavedGame: " + false);
            }
            MessageCacheVO tempMsg;

            for (int b = 0; b < msgs.length; b++) {
                tempMsg = msgs[b];
                if (tempMsg == null) {
                    continue;
                }

                if (printDebug) {
                    Log.d("CribbagePro_Connection", "Running message:" + tempMsg.getMessageKey() + "type:" + tempMsg.getType().ordinal());
                }

                if (tempMsg.getType() == MessageCacheVO.MessageType.PLAYER) {
                    this.processPlayerMessage(tempMsg.getBuffer());
                } else {
                    this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, tempMsg.getBuffer());
                }
            }
        } else {
            if (printDebug) {
                Log.d("CribbagePro_Connection", "NO cached messages - IS NULL forSavedGame: " + false);
            }
        }
    }


    /**
     * The cache accessors expose playerMsgCache, playerCacheCount and lastClientMessageKey so they
     * can be saved and restored; this getter returns the live array.
     */
    public MessageCacheVO[] getPlayerMsgCache() {
        return playerMsgCache;
    }

    /**
     * A restored array must be non-null with CACHE_SIZE slots, since addToPlayerCache indexes it
     * up to CACHE_SIZE - 1 and sendPlayerCache iterates it.
     */
    public void setPlayerMsgCache(MessageCacheVO[] playerMsgCache) {
        this.playerMsgCache = playerMsgCache;
    }

    public long getLastClientMessageKey() {
        return lastClientMessageKey;
    }

    /**
     * Sets the counter the next numbered action pre-increments: restoring 9 makes the next action
     * key 10.
     */
    public void setLastClientMessageKey(long lastClientMessageKey) {
        this.lastClientMessageKey = lastClientMessageKey;
    }

    public int getPlayerCacheCount() {
        return playerCacheCount;
    }

    /**
     * Must match the newest filled slot of the restored array, or -1 for an empty one.
     */
    public void setPlayerCacheCount(int playerCacheCount) {
        this.playerCacheCount = playerCacheCount;
    }

    public boolean sendGetPlayerCache() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.GET_PLAYER_CACHE));
        return this.send(-1, vobject, false);
    }


    /**
     * Sends the action cache keyed by slot index; each entry carries its message key (10), type
     * ordinal (11), buffer size (12) and buffer (13). Empty slots are left out, and the reply
     * itself is not cached.
     */
    @SuppressLint("UseSparseArrays")
    public boolean sendPlayerCache() {
        HashMap<Integer, Object> map = new HashMap<Integer, Object>();
        for (int b = 0; b < playerMsgCache.length; b++) {

            MessageCacheVO mcv = playerMsgCache[b];
            if (mcv != null) {
                HashMap<Byte, Object> buff = mcv.getBuffer();
                int buffSize = buff.size();

                HashMap<Byte, Object> obj = new HashMap<Byte, Object>();
                obj.put((byte) 10, mcv.getMessageKey());
                obj.put((byte) 11, mcv.getType().ordinal());
                obj.put((byte) 12, buffSize);
                obj.put((byte) 13, buff);

                map.put(b, obj);
            }
        }

        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.PLAYER_CACHE));
        vobject.put((byte) 11, map);

        return this.send(-1, vobject, false);
    }

    public boolean isAbandoningGame() {
        return abandoningGame;
    }

    public void setAbandoningGame(boolean abandoningGame) {
        this.abandoningGame = abandoningGame;
    }

    /**
     * Numbered and cached like card plays, with the score type in key 12 and the score in key 13.
     */
    public boolean sendManualScore(byte manualScoreType, int score) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.MANUAL_SCORE));
        vobject.put((byte) 11, ++lastClientMessageKey);
        vobject.put((byte) 12, manualScoreType);
        vobject.put((byte) 13, score);
        return this.send(lastClientMessageKey, vobject);
    }


    public boolean sendRequestOpponentTimer() {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.REQUEST_OPP_TIMER));
        return this.send(-1, vobject, false);
    }

    /**
     * The first five fields are trimmed before sending and must therefore be non-null; state and
     * country codes are sent as returned.
     */
    public boolean sendSaveAddress(PlayerNameAddress address) {
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.SAVE_ADDRESS));
        vobject.put((byte) 11, address.getFirstName().trim());
        vobject.put((byte) 12, address.getLastName().trim());
        vobject.put((byte) 13, address.getAddress1().trim());
        vobject.put((byte) 14, address.getCity().trim());
        vobject.put((byte) 15, address.getZip().trim());
        vobject.put((byte) 16, address.getStateStr());
        vobject.put((byte) 17, address.getCountryCode());
        return this.send(-1, vobject, false);

    }

    /**
     * Fetches an auth token on a background thread, then sends RESCHEDULE with it from
     * onPostExecute. Any exception leaves the token empty and the request is still sent. The token
     * request uses the lastRoomPass parameter, which shadows the field of the same name.
     */
    public void sendReschedule(final long myPlayerId, final String roomId, final String lastRoomPass, final boolean isContestVersion, final int mobileId, final int apiVer, final String udid) {

        class RetrieveRescheduleTokenTask extends AsyncTask<Long, Void, String> {

            public RetrieveRescheduleTokenTask() {
                super();
            }

            @Override
            protected String doInBackground(Long... playerId) {
                String token = "";
                try {
                    token = AuthTokenFetcher.getToken(myPlayerId, lastRoomPass, isContestVersion, mobileId, apiVer, false, udid);
                } catch (Exception e) {
                    // token stays empty
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                // onPostExecute runs on the main thread and calls send() even when the token is
                // empty.
                TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
                vobject.put((byte) 10, Commands.encode(Command.RESCHEDULE));
                vobject.put((byte) 11, myPlayerId);
                vobject.put((byte) 12, roomId);
                vobject.put((byte) 13, token);
                send(-1, vobject, false);
            }

        }
        // The player id passed to execute is not read; doInBackground uses the captured
        // myPlayerId.
        new RetrieveRescheduleTokenTask().execute(myPlayerId);

    }

    /**
     * Same flow as sendReschedule but sends FORFEIT, and only the four listed exceptions are
     * caught and leave the token empty.
     */
    public void sendForfeit(final long myPlayerId, final String roomId, final String lastRoomPass, final boolean isContestVersion, final int mobileId, final int apiVer, final String udid) {

        class RetrieveForfeitTokenTask extends AsyncTask<Long, Void, String> {

            public RetrieveForfeitTokenTask() {
                super();
            }

            @Override
            protected String doInBackground(Long... playerId) {
                String token = "";
                try {
                    token = AuthTokenFetcher.getToken(myPlayerId, lastRoomPass, isContestVersion, mobileId, apiVer, false, udid);
                } catch (InvalidPasswordException | AccountTempLockException | AccountNotActiveException | SocketTimeoutException e) {
                    // token stays empty
                }

                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
                vobject.put((byte) 10, Commands.encode(Command.FORFEIT));
                vobject.put((byte) 11, myPlayerId);
                vobject.put((byte) 12, roomId);
                vobject.put((byte) 13, token);
                send(-1, vobject, false);
            }
        }

        new RetrieveForfeitTokenTask().execute(myPlayerId);
    }


    /**
     * Appends the current lastClientMessageKey to non-null details before sending; not cached.
     */
    public boolean sendLogError(String errorType, String details) {
        boolean ret = false;
        if (details != null) {
            details += " lastClientMessageKey:" + lastClientMessageKey;
        }
        this.log("sendLogError - error:" + errorType + " details:" + details);
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.LOG_ERROR));
        vobject.put((byte) 11, errorType);
        vobject.put((byte) 12, details);
        vobject.put((byte) 13, "2.6.5");
        ret = this.send(-1, vobject, false);
        return ret;
    }

    public boolean sendLogMessage(String msg) {
        boolean ret = false;
        this.log("sendLogMessage - msg:" + msg);
        TypedHashMap<Byte, Object> vobject = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
        vobject.put((byte) 10, Commands.encode(Command.LOG_MESSAGE));
        vobject.put((byte) 11, msg);
        vobject.put((byte) 12, "2.6.5");
        ret = this.send(-1, vobject, false);
        return ret;
    }


    public int getGameProtocolVersion() {
        return gameProtocolVersion;
    }


    /**
     * Takes effect on the next login, when encodePassword embeds it.
     */
    public void setGameProtocolVersion(int gameProtocolVersion) {
        this.gameProtocolVersion = gameProtocolVersion;
    }


    /**
     * Sends the login request once the peer is connected: user name under key 0 and the encoded
     * password under key 1. Nothing is sent if success is false or isConnected fails, and the
     * result comes back through onOperationResponse.
     */
    public void connectDone(boolean success) {
        this.log("Photon:connectDone:" + success);

        if (success && this.isConnected()) {
            if (printDebug) {
                Log.d("CribbagePro_Connection", "Trying to do game login...");
            }

            TypedHashMap<Byte, Object> assemble = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
            assemble.put((byte) 0, this.userName);
            assemble.put((byte) 1, this.encodePassword(this.password));
            if (client != null) {
                client.opCustom(EV_LOGIN, assemble);
            } else {
                if (printDebug) {
                    Log.d("CribbagePro_Send", "opCustom EV_LOGIN Send Failed! - client IS NULL");
                }
            }
        }
    }


    /**
     * Only passes the text to the empty log, so connection errors are not surfaced to handlers
     * from here.
     */
    public void errorOccurred(String info) {
        this.log("Photon:errorOccurred:" + info);
    }


    @Override
    public void debugReturn(int level, String message) {
        this.log("debugReturn:" + level + ":" + message);
    }


    @Override
    public void onEvent(byte eventCode, TypedHashMap<Byte, Object> values) {
        switch (eventCode) {
            case ConnectionHandler.EV_GAME:
                this.processPlayerMessage(values);
                break;
            case ConnectionHandler.EV_LOBBY_MSG:
                this.processChannelMessage(ConnectionHandler.EV_LOBBY_MSG, values);
                break;
            case ConnectionHandler.EV_ROOM_MSG:
                this.processChannelMessage(ConnectionHandler.EV_ROOM_MSG, values);
                break;
            default:
                this.log("Photon:eventAction:eventCode:" + eventCode + ":parameters:" + values);
                break;
        }
    }


    @Override
    public void onOperationResponse(byte operationCode, short errorCode, TypedHashMap<Byte, Object> values) {
        this.log("Photon:operationResult:opCode:" + operationCode + ":returnCode:" + errorCode + ":returnValues:" + values);
        String msg;

        switch (operationCode) {
            case EV_JOIN: {
                log("Photon:operationResult:Join:AttemptingReconnect:" + attemptingReconnect);
                // A join response completes a pending reconnect; the flag is cleared first, so a
                // later join response does not report it again.
                if (attemptingReconnect) {
                    attemptingReconnect = false;
                    this.reconnected();
                }
            }
            break;
            case EV_LOGIN:
                this.log("Photon:operationResult:Login:ReturnCode:" + errorCode);
                if (errorCode == 0) {
                    this.loggedIn();
                    // The login response map is also run as a player message, so a command it
                    // carries under key 10 is dispatched like a live one.
                    this.processPlayerMessage(values);
                }
                else {
                    // On failure the reason text is read from key 1.
                    msg = (String) values.get((byte) 1);
                    this.loginFailed(msg);
                }
                break;
        }
    }


    @Override
    public void onStatusChanged(int peerState) {
        log("onStatusChanged peerState:" + peerState);
        switch (peerState) {
            case NodeClient.PEERSTATE_DISCONNECTED:
                if (!serverForcingDisconnect && !forceClientDisconnect) {
                    log("Server Disconnect serverForcingDisconnect:" + serverForcingDisconnect + " forceClientDisconnect:" + forceClientDisconnect + " - Potential Connection Issue PEERSTATE_DISCONNECTED!!");
                    this.disconnected(true, DISCONNECTED_TIMEOUT_DISCONNECT);
                }
                else {
                    log("Server Disconnect serverForcingDisconnect:" + serverForcingDisconnect + " forceClientDisconnect:" + forceClientDisconnect + " - Server Forced PEERSTATE_DISCONNECTED!!");
                    this.disconnected(true, DISCONNECTED_SYSTEM_DISCONNECT);
                }
                break;
            case NodeClient.PEERSTATE_CONNECTED:
                this.connectDone(true);
                break;
            case NodeClient.PEERSTATE_CONNECT_ERROR:
                String info = "Exception_Connect(ed) peer.state: " + ((client != null) ? client.getPeerState() : " NULL CLIENT ");
                this.debugReturn(0, info);
                this.errorOccurred(info);
                break;
            default:
                this.debugReturn(0, "PeerStatusCallback: " + peerState);
                break;
        }
    }


    public String getLastRoomPass() {
        return lastRoomPass;
    }


    public void setLastRoomPass(String lastRoomPass) {
        this.lastRoomPass = lastRoomPass;
    }

    public String getEncToken() {
        return encToken;
    }


    public void setEncToken(String encToken) {
        this.encToken = encToken;
    }


    public boolean isAddTokenKey() {
        return addTokenKey;
    }


    public void setAddTokenKey(boolean addTokenKey) {
        this.addTokenKey = addTokenKey;
    }


}
