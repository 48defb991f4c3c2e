package com.norrato.cribbage.client;

import java.util.Date;

/**
 * Callbacks shared by every client handler. GameHandler, LobbyHandler and LoginHandler all extend
 * it, so a method added here must be implemented by all of them.
 */
public interface BaseHandler {
    /**
     * indicate whether disconnect worked ok (clean) or not
     */
    void disconnected(boolean clean, String reason);

    void notifyPM(long fromID, int privilege, String fromName, String toName, String chatData, long time);

    /**
     * log a message
     */
    void log(String string);

    void incomingChat(String message);

    void serverMessage(String title, String message, long time, Date start, long contestId, double amount);

    void goldUpdate(double gold, double delta);

    void reconnected();

    void notifyInvite(long playerId, int allowShowPeg, String roomId, int roomGameTime);
    
}
