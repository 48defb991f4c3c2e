package com.norrato.cribbage.client;

import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.PlayerInfo;

import java.util.Hashtable;
import java.util.List;

/**
 * In-game callbacks: dealing, cutting, card play, scoring, saved-game loading, friends and
 * ratings.
 */
public interface GameHandler extends BaseHandler {
    void timerOffset(int offset);

    void playTimeExpired();

    void gameStart(boolean creator);

    void roomLeft(PlayerInfo player, boolean clean);

    void finalRoomLeft(long playerId);

    void roomJoined(PlayerInfo player);

    long getPlayerId();

    void setCreator(boolean creator);

    void setDealer(boolean dealer);

    /**
     * Called at the end of a saved-game load and reports whether the player is to be made ready.
     */
    void finishLoadingSavedGame(boolean forceReady);

    /**
     * @param myCount  my total score
     * @param oppCount opponent total score
     * @param myPegs   my peg count this play
     * @param oppPegs  opponent peg count this play
     */
    void setScores(int myCount, int oppCount, int myPegs, int oppPegs);

    void gameOver();

    /**
     * @param cutCard  the card that has been cut
     * @param playerId the player who cut it
     */
    void dealCutCard(Card cutCard, long playerId);

    void cardData(Card[] cards);

    void roomRejoinFailed(String title, String message);

    void roomRejoined(String roomId);

    /**
     * Result of a manually entered score.
     */
    void manualScoreResult(long playerId, byte scoreType, int points, int total);

    /**
     * score from a mug event
     *
     * @param whoseMug      ID of player whose hand is being mugged
     * @param scoreType     the score type that was mugged
     * @param points        the points mugged
     * @param total         the running total
     */
    void mugScoreResult(long whoseMug, byte scoreType, int points, int total);

    void simulateOK();

    void simulateMyDeal();

    void simulateMyCut();

    void simulateGameStart();

    /**
     * Begins a saved-game load; isLoadingSavedGame reports whether one is in progress.
     */
    void startLoadingSavedGame();

    boolean isLoadingSavedGame();

    void simulateScore();

    void simulateMyDiscard(Card[] cards);

    void simulateShow();

    /**
     * moreCommands is false for the last message of the replay.
     */
    void simulateCardPlay(Card card, boolean moreCommands);

    void friendRequestSent(int status);

    void friendConfirmSent();

    void friendIgnoreSent();

    void simulatePlayGo();

    void playAgain();

    void setFriendList(List<PlayerInfo> list);

    void playerReady();

    void cutCard(Card c);

    void setGameOwner();

    void playAgainRejected();

    void doShow(Card[] cards);

    void playerDiscard();

    void cardPlay(Card c, boolean go);

    void playGo();

    void ratingDetails(long playerId, String name, float rating, Hashtable<Integer, Integer> ratingBoxes);

    void oppForfeit();

    void playerRatedStatus(long myId, long oppId, boolean myRatedStatus, boolean oppRatedStatus);
}
