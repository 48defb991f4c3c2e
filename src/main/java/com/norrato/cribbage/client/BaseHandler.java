/*
 * Callback interface for events shared by the login, lobby and game handlers that extend it:
 * disconnection and reconnection, private messages, chat, server notices, gold changes and
 * invites, plus a place to send log text.
 */
package com.norrato.cribbage.client;

import java.util.Date;

public interface BaseHandler {
    /**
     * indicate whether disconnect worked ok (clean) or not
     */
    void disconnected(boolean clean, String reason);

    void notifyPM(long fromPlayerId, int fromPlayerLevel, String fromPlayerName, String subject, String text, long privateMessageId);

    /**
     * log a message
     */
    void log(String string);

    void incomingChat(String message);

    void serverMessage(String minClientVersion, String message, long gamesPlayedToday, Date firstMultiPlayedDate, long serverGameProtocolVersion, double gold);

    void goldUpdate(double gold, double delta);

    void reconnected();

    void notifyInvite(long fromPlayerId, int fromPlayerLevel, String roomId, int goldValue);
    
}
