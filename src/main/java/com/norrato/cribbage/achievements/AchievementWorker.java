package com.norrato.cribbage.achievements;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CribbagePro;
import com.norrato.cribbage.CryptoUtils;
import com.norrato.cribbage.StatUploadTask;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Score;
import com.norrato.cribbage.model.Score.ScoreType;
import com.norrato.cribbage.model.Stat;
import com.norrato.cribbage.util.ReplayUploadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Worker thread that processes messages regarding achievements, stats and game replays.
 */
public class AchievementWorker extends Thread {
    /**
     * Created on the worker thread inside run(), so it stays null until the thread has started and
     * prepared its Looper. sendMessage waits up to a second for it, then drops the message.
     */
    private volatile Handler childHandler;
    private Context context;
    private Handler resultHandler;
    /**
     * Static, so message handling is serialised across every AchievementWorker instance, not just
     * within this thread's own queue.
     */
    private static final Lock messageLock = new ReentrantLock();

    /**
     * Turns this thread into a message loop. Every queued action below runs here, one at a time,
     * in the order it was sent.
     */
    public void run() {
        Looper.prepare();
        childHandler = new Handler() {
            public void handleMessage(Message msg) {
                messageLock.lock();
                try {
                ArrayList<Achievement> achievements = null;
                // Each message code has its own fixed layout for this array, matching the packing
                // in the queue methods below. Codes 3 and 5 carry null, and their cases never read
                // it.
                Object[] data = (Object[]) msg.obj;

                switch (msg.what) {
                    // Code 1: a scoring event. The order is game event, score event, opponent
                    // type, total score, scores array, dealer flag.
                    case 1:
                        achievements =
                                getAchievements((CribbagePro.GameEventType) data[0], (CribbagePro.ScoreEventType) data[1],
                                        (OpponentType) data[2], (Integer) data[3], (Score[]) data[4], (Integer) data[5]);
                        break;
                    // Code 2: end of game. The stat is always saved. Achievements are only
                    // computed and returned when they are enabled.
                    case 2:
                        Stat stat = (Stat) data[0];
                        boolean achievementsEnabled = (Boolean) data[1];
                        if (achievementsEnabled)
                            achievements = getStatAchievements(stat, false);
                        else
                            getStatAchievements(stat, true);
                        break;
                    // Code 3: the replay bonus. It is saved below, but the result handler is never
                    // told about it.
                    case 3:
                        achievements = new ArrayList<Achievement>(1);
                        achievements.add(new Achievement(901));
                        break;
                    // Codes 4 to 8 write replay data and are silently ignored while no context is
                    // set.
                    case 4:
                        if (context != null) {
                            String deck = (String) data[0];
                            int dealType = (Integer) data[1];
                            CribbageApp.saveDeckForReplay(context, deck, dealType);
                        }
                        break;
                    case 5:
                        if (context != null) {
                            CribbageApp.clearGameReplayDB(context);
                        }
                        break;
                    case 6:
                        if (context != null) {
                            int playerCut = (Integer) data[0];
                            int oppCut = (Integer) data[1];
                            CribbageApp.setCutPositionForLastReplayDeck(context, playerCut, oppCut);
                        }
                        break;
                    case 7:
                        if (context != null) {
                            int handPos = (Integer) data[0];
                            int pegPos = (Integer) data[1];
                            int oldHandTotal = (Integer) data[2];
                            CribbageApp.setHandAndPegTotalForLastReplayDeck(context, handPos, pegPos, oldHandTotal);
                        }
                        break;
                    case 8:
                        if (context != null) {
                            int oppHandPos = (Integer) data[0];
                            int oppPegPos = (Integer) data[1];
                            int oldOppHandTotal = (Integer) data[2];
                            CribbageApp.setOppHandAndPegTotalForLastReplayDeck(context, oppHandPos, oppPegPos,
                                    oldOppHandTotal);
                        }
                        break;
                    // Code 9: the replay is only uploaded when a network connection exists at
                    // handling time. Otherwise the message is dropped, not retried. Any failure
                    // starting the task is logged and swallowed.
                    case 9:
                        if (context != null && isNetworkConnected()) {
                            try {
                                // The eight Doubles must stay in the order packed by
                                // sendGameReplayToServer.
                                new ReplayUploadTask(context, (String) data[0]).execute((Double) data[1],
                                        (Double) data[2], (Double) data[3], (Double) data[4], (Double) data[5],
                                        (Double) data[6], (Double) data[7], (Double) data[8]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

                // getStatAchievements can return null, and getAchievements an empty list. Both
                // skip saving and reporting.
                if (achievements != null && achievements.size() > 0 && context != null) {
                    // If there is a result handler, send it the event to handle.
                    AchievementStore.saveAchievements(achievements, context);
                    // Code 3 is excluded from the UI notification even though its achievement has
                    // just been saved.
                    if (resultHandler != null && msg.what != 3) {
                        Message resultMessage = new Message();
                        // 38 is the message code the result handler receives. The payload is the
                        // achievement list plus a true flag.
                        resultMessage.what = 38;

                        // send the list of achievements in the message.
                        Object[] sendItems = new Object[2];
                        sendItems[0] = achievements;
                        sendItems[1] = true;
                        resultMessage.obj = sendItems;
                        resultHandler.sendMessage(resultMessage);
                    }
                }

                // always hand the stat to the upload task at the end of a game
                if (msg.what == 2) {
                    try {
                        new StatUploadTask().execute((Stat) data[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    messageLock.unlock();
                }
            }
        };
        // Blocks until quit() stops the Looper.
        Looper.loop();
    }

    /**
     * Sets the context and the result handler.
     *
     * @param context
     *            Application context for database operations
     * @param resultHandler
     *            Handler (on UI thread) for getting the results found by this
     *            worker thread
     */
    public void init(Context context, Handler resultHandler) {
        // May be called before or after start(). Actions needing a context are skipped while it is
        // null.
        this.context = context;
        this.resultHandler = resultHandler;
    }

    /////////////////////////////////////////////////////////////////
    /// Queue the messages and actions

    public void checkUserAutoPeg(CribbagePro.GameEventType gameEventType, CribbagePro.ScoreEventType scoreEventType,
                                 OpponentType oppType, int totalScore, Score[] scores, int dealerSRAuto) {
        Object[] data = new Object[6];
        data[0] = gameEventType;
        data[1] = scoreEventType;
        data[2] = oppType;
        data[3] = totalScore;
        data[4] = scores;
        data[5] = dealerSRAuto;

        sendMessage(1, data);
    }

    /**
     * The stat is saved locally even when achievementsEnabled is false.
     */
    public void checkEndOfGame(Stat stat, boolean achievementsEnabled) {
        logDebug("checkEndOfGame with achievementsEnabled: " + achievementsEnabled);
        Object[] data = new Object[2];
        data[0] = stat;
        data[1] = achievementsEnabled;

        sendMessage(2, data);
    }

    public void checkEndOfGameReplayBonus() {
        sendMessage(3, null);
    }

    public void saveDeckForReplay(String deckStr, int dealType) {
        Object[] data = new Object[2];
        data[0] = deckStr;
        data[1] = dealType;
        sendMessage(4, data);
    }

    public void clearGameReplayDB() {
        sendMessage(5, null);
    }

    public void setCutPositionForLastReplayDeck(int playerCut, int oppCut) {
        Object[] data = new Object[2];
        data[0] = playerCut;
        data[1] = oppCut;
        sendMessage(6, data);
    }

    public void setHandAndPegTotalForLastReplayDeck(int handPosition, int pegPosition, int oldHandTotal) {
        Object[] data = new Object[3];
        data[0] = handPosition;
        data[1] = pegPosition;
        data[2] = oldHandTotal;
        sendMessage(7, data);
    }

    public void setOppHandAndPegTotalForLastReplayDeck(int handPosition, int pegPosition, int oldHandTotal) {
        Object[] data = new Object[3];
        data[0] = handPosition;
        data[1] = pegPosition;
        data[2] = oldHandTotal;
        sendMessage(8, data);
    }

    /**
     * Every numeric argument is widened to Double so case 9 can cast all eight uniformly.
     * playerWon becomes 1.0 or 0.0, and dealerType 2 becomes 2.0.
     */
    public void sendGameReplayToServer(String jsonStr, boolean playerWon, int dealerType, int opponentType,
                                       int replayedGameCount, double handsCorrect, double handPegsCorrect,
                                       double oppHandPegsCorrect, double avgOtherCompScore) {
        Object[] data = new Object[9];
        data[0] = jsonStr;
        data[1] = playerWon ? 1D : 0D;
        data[2] = (double) dealerType;
        data[3] = (double) opponentType;
        data[4] = (double) replayedGameCount;
        data[5] = handsCorrect;
        data[6] = handPegsCorrect;
        data[7] = oppHandPegsCorrect;
        data[8] = avgOtherCompScore;
        sendMessage(9, data);
    }

    /////////////////////////////////////////////////////////////////
    /// Here on down is the logic for the actions
    private ArrayList<Achievement> getAchievements(CribbagePro.GameEventType gameEventType,
            CribbagePro.ScoreEventType scoreEventType, OpponentType oppType, int totalScore, Score[] scores,
            int dealerSRAuto) {
        ArrayList<Achievement> achievements = new ArrayList<Achievement>();
        // Throughout, each achievement group uses three consecutive ids per opponent type: base
        // for any other opponent, base+1 for challenging, base+2 for brutal. For example, a 29
        // hand gives 40, 41 or 42.
        if (context != null) {
            // check the achievements for the kind of score event
            if (scoreEventType == CribbagePro.ScoreEventType.HAND) {
                // figure out if they can get a hand achievement first.
                if (totalScore == 29) {

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(42, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(41, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(40, context));
                    }
                } else if (totalScore == 28) {

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(39, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(38, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(37, context));
                    }

                } else if (totalScore >= 24) {
                    // now check for >=24

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(36, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(35, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(34, context));
                    }

                } else if (totalScore >= 17) {
                    // now check for >=17

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(33, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(32, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(31, context));
                    }

                } else if (totalScore == 13 || totalScore == 11) {
                    // now check for 13 or 11 with a run of 6 through 8
                    if (hasRunBetween(scores, "6", "8")) {
                        // looks for either A or 2 as also being in a set
                        if (hasSetOfRank(scores, "A", 1)) {
                            // a run of 6-8 and a set of Aces

                            if (oppType == OpponentType.COMPUTER_BRUTAL) {
                                achievements.add(AchievementStore.getAndIncrementAchievement(45, context));
                            } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                                achievements.add(AchievementStore.getAndIncrementAchievement(44, context));
                            } else {
                                achievements.add(AchievementStore.getAndIncrementAchievement(43, context));
                            }

                        } else {
                            // no set of Aces, so look for a set of 2s
                            if (hasSetOfRank(scores, "2", 1)) {

                                if (oppType == OpponentType.COMPUTER_BRUTAL) {
                                    achievements.add(AchievementStore.getAndIncrementAchievement(48, context));
                                } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                                    achievements.add(AchievementStore.getAndIncrementAchievement(47, context));
                                } else {
                                    achievements.add(AchievementStore.getAndIncrementAchievement(46, context));
                                }

                            }
                        }

                    }
                }

                // now check for a rank found in four set scores
                String[] allRanks = { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
                // True when any single rank appears in at least four separate set scores.
                if (hasSetOfRanks(scores, allRanks, 4)) {

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(54, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(53, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(52, context));
                    }

                }

                // check for a flush
                if (hasScoreType(scores, Score.ScoreType.FLUSH)) {

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(60, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(59, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(58, context));
                    }

                }
            } else if (scoreEventType == CribbagePro.ScoreEventType.CRIB) {
                if (totalScore >= 20) {
                    // check for >= 20

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(57, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(56, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(55, context));
                    }

                } else if (totalScore == 0) {
                    // a 0 score in the crib

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(51, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(50, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(49, context));
                    }

                }
            } else if (scoreEventType == CribbagePro.ScoreEventType.PLAY_PEG
                    && gameEventType != CribbagePro.GameEventType.MANUAL_PEG) {
                // play peg. Skip if manual peg option.

                // check for a 7, 6, 5 or 4-card run,
                // next check for a 12 from a set,
                // then check for a peg of 7 or more
                if (hasScoreOfPoints(scores, Score.ScoreType.RUN, 7)) {
                    // get 7-card run achievement

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(75, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(74, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(73, context));
                    }

                } else if (hasScoreOfPoints(scores, Score.ScoreType.RUN, 6)) {
                    // get 6-card run achievement

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(72, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(71, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(70, context));
                    }

                } else if (hasScoreOfPoints(scores, Score.ScoreType.RUN, 5)) {
                    // get 5-card run achievement

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(69, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(68, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(67, context));
                    }

                } else if (hasScoreOfPoints(scores, Score.ScoreType.RUN, 4)) {
                    // get 4-card run achievement

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(66, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(65, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(64, context));
                    }

                } else if (hasScoreOfPoints(scores, Score.ScoreType.SET, 12)) {
                    // 12 points from a set

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(78, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(77, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(76, context));
                    }

                } else {
                    // they didn't get a run or a set worth 12.. so can they get a
                    // high peg >= 7?
                    if (totalScore >= 7) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(63, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(62, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(61, context));
                        }

                    }
                }
            }
        }

        return achievements;
    }

    /**
     * Returns null when uploadOnly is set or no context exists. It returns an empty list for human
     * opponents. The save comes first, so the stats read below are read after this game has been
     * written.
     */
    private ArrayList<Achievement> getStatAchievements(Stat currentStat, boolean uploadOnly) {
        ArrayList<Achievement> achievements = null;

        // save the stat to the local database, retrying for a while if it fails.
        retrySaveStat(currentStat);

        if (!uploadOnly && context != null) {
            achievements = new ArrayList<Achievement>();
            CribbageApp cribbageApp = (CribbageApp) context.getApplicationContext();

            OpponentType oppType = currentStat.getOpponentType();

            // Games against a human opponent never earn stat achievements.
            if (oppType != OpponentType.HUMAN) {
                // read the current stats for this opponent
                int[] statValues = cribbageApp.getCurrentStatIntArray(oppType);
                // statValues[0] is the total wins and statValues[1] the win/loss streak for this
                // opponent type. The streak is positive for consecutive wins and negative for
                // consecutive losses, as kept by saveStatToDb.
                int totalWins = statValues[0];
                int currentWinLossStreak = statValues[1];

                if (currentStat.isWin()) {
                    // they won the game

                    // First add any achievements for skunk or xskunk
                    if (currentStat.isXskunk()) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(9, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(8, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(7, context));
                        }
                    } else if (currentStat.isSkunk()) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(6, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(5, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(4, context));
                        }
                    }

                    // add a wins achievement for the opponent

                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(3, context));
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        achievements.add(AchievementStore.getAndIncrementAchievement(2, context));
                    } else {
                        achievements.add(AchievementStore.getAndIncrementAchievement(1, context));
                    }

                    // Check for games in a row next
                    if (currentWinLossStreak >= 5) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(30, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(29, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(28, context));
                        }

                    } else if (currentWinLossStreak >= 4) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(27, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(26, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(25, context));
                        }

                    } else if (currentWinLossStreak >= 3) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(24, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(23, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(22, context));
                        }

                    } else if (currentWinLossStreak >= 2) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(21, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(20, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(19, context));
                        }

                    }
                } else {
                    // they lost - see if they ended with a score of 120
                    if (currentStat.getScore() == 120) {

                        if (oppType == OpponentType.COMPUTER_BRUTAL) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(81, context));
                        } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(80, context));
                        } else {
                            achievements.add(AchievementStore.getAndIncrementAchievement(79, context));
                        }

                    }
                }

                // award achievements based on the total wins against this opponent
                if (totalWins >= 2000) {
                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        if (!AchievementStore.hasAchievement(18, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(18, context));
                        }
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        if (!AchievementStore.hasAchievement(17, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(17, context));
                        }
                    } else {
                        if (!AchievementStore.hasAchievement(16, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(16, context));
                        }
                    }
                }

                if (totalWins >= 1000) {
                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        if (!AchievementStore.hasAchievement(15, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(15, context));
                        }
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        if (!AchievementStore.hasAchievement(14, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(14, context));
                        }
                    } else {
                        if (!AchievementStore.hasAchievement(13, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(13, context));
                        }
                    }
                }

                if (totalWins >= 100) {
                    if (oppType == OpponentType.COMPUTER_BRUTAL) {
                        if (!AchievementStore.hasAchievement(12, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(12, context));
                        }
                    } else if (oppType == OpponentType.COMPUTER_CHALLENGING) {
                        if (!AchievementStore.hasAchievement(11, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(11, context));
                        }
                    } else {
                        if (!AchievementStore.hasAchievement(10, context)) {
                            achievements.add(AchievementStore.getAndIncrementAchievement(10, context));
                        }
                    }
                }
            }
        }

        return achievements;
    }

    // for running in a thread: keeps trying to save the stat for up to 12.5 seconds
    private void retrySaveStat(Stat currentStat) {
        if (!currentStat.isUploadOnly()) {
            boolean saved = false;
            int result = 0;
            long start = System.currentTimeMillis();
            int retries = 0;
            long diff = 0;
            while (!saved && diff < 12500L) {
                // An interrupted sleep is logged, and the loop carries on.
                if (retries > 0) {
                    try {
                        Thread.sleep(1232L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    result = saveStatToDb(currentStat);
                } catch (Exception e) {
                    result = 199;
                    e.printStackTrace();
                }
                // Only a positive result ends the loop early. A -1 result, which includes the case
                // where no context is set, leads to another attempt.
                saved = result > 0;

                diff = System.currentTimeMillis() - start;
                retries++;
            }
        }
    }

    // for running this in a thread; returns 1 on success, -1 or 99 on failure
    private int saveStatToDb(Stat currentStat) {
        // Stays -1 when no context is set, so nothing is written.
        int result = -1;
        SQLiteDatabase statsDb = null;
        String GUID = "";

        if (context != null) {
            try {
                int errorCode = 0;
                String hash = null;

                try {
                    // create the unique identifier for the game.
                    GUID = UUID.randomUUID().toString().replace("-", "");

                    // hash the identifier together with the app key
                    try {
                        // The stored hash is the SHA-1 of the GUID followed by the hex form of the
                        // app key. A hashing failure leaves hash null, so nothing is written.
                        String hashString = GUID + CryptoUtils.toHex(CribbageApp.scrambleKey, true);
                        hash = CryptoUtils.generateSHA1(hashString, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = -1;
                    }

                    if (hash != null) {
                        // open - or create - the database
                        statsDb = context.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
                        ContentValues stat = new ContentValues();

                        stat.put("uploaded", currentStat.isUploaded() ? 1 : 0);
                        stat.put("opponentId", currentStat.getOpponentId());
                        // The opponent type is stored by enum ordinal, here and in every
                        // stats_local WHERE clause. Reordering OpponentType would mismatch rows
                        // that are already saved.
                        stat.put("opponentType", currentStat.getOpponentType().ordinal());
                        stat.put("opponentScore", currentStat.getOpponentScore());
                        stat.put("score", currentStat.getScore());
                        stat.put("twentyeight", currentStat.getTwentyEight());
                        stat.put("twentynine", currentStat.getTwentyNine());
                        stat.put("highPeg", currentStat.getHighPeg());
                        stat.put("highHand", currentStat.getHighHand());
                        stat.put("won", currentStat.getWon());
                        stat.put("skunk", currentStat.getSkunk());
                        stat.put("xskunk", currentStat.getXskunk());
                        stat.put("skunked", currentStat.getSkunked());
                        stat.put("xskunked", currentStat.getXskunked());
                        stat.put("GUID", GUID);
                        stat.put("hg", hash);
                        // The same timestamp format is used for the stats row and for
                        // stats_local.dt.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        stat.put("dt", sdf.format(currentStat.getDt()));

                        // The row id returned by insert is not checked, so a failed insert does
                        // not change the result.
                        statsDb.insert("stats", null, stat);

                        // update the local stats (game played and wins)
                        statsDb.execSQL("UPDATE stats_local SET totalPlayed = totalPlayed + 1, wins = wins + "
                                + currentStat.getWon() + ", losses = losses + "
                                + (currentStat.isWin() ? "0" : "1")
                                + ", twentyeight = twentyeight + " + currentStat.getTwentyEight()
                                + ", twentynine = twentynine + " + currentStat.getTwentyNine()
                                + ", skunk = skunk + " + currentStat.getSkunk()
                                + ", xskunk = xskunk + " + currentStat.getXskunk()
                                + ", skunked = skunked + " + currentStat.getSkunked()
                                + ", xskunked = xskunked + " + currentStat.getXskunked()
                                + ", dt = '" + sdf.format(currentStat.getDt())
                                + "' WHERE opponentType = " + currentStat.getOpponentType().ordinal() + ";");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = -1;
                }

                // errorCode is still 0 only when hashing, opening and both writes completed, so
                // statsDb is open here.
                if (errorCode == 0) {
                    // update the win/loss streak and the high hand and peg per opponent type
                    statsDb.execSQL("UPDATE stats_local SET  winLossStreak = 0 WHERE winLossStreak "
                            + (currentStat.isWin() ? "<" : ">") + " 0 AND opponentType = "
                            + currentStat.getOpponentType().ordinal() + ";");
                    statsDb.execSQL("UPDATE stats_local SET  winLossStreak = winLossStreak "
                            + (currentStat.isWin() ? "+ 1" : "- 1") + " WHERE opponentType = "
                            + currentStat.getOpponentType().ordinal() + ";");
                    // The high hand and high peg are only ever raised. A lower value leaves the
                    // stored one unchanged.
                    statsDb.execSQL("UPDATE stats_local SET  highHand = " + currentStat.getHighHand()
                            + " WHERE highHand < " + currentStat.getHighHand()
                            + " AND opponentType = " + currentStat.getOpponentType().ordinal() + ";");
                    statsDb.execSQL("UPDATE stats_local SET  highPeg = " + currentStat.getHighPeg()
                            + " WHERE highPeg < " + currentStat.getHighPeg()
                            + " AND opponentType = " + currentStat.getOpponentType().ordinal() + ";");
                    result = 1;
                } else {
                    logDebug("Failed to save a stat:" + errorCode);
                    result = errorCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = 99;
            } finally {
                // The database is closed on every path once opened, and any close failure is
                // ignored.
                if (statsDb != null) {
                    try {
                        statsDb.close();
                        statsDb = null;
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * Quit method for use with stopping this handler safely.
     */
    public void quit() {
        // stop the listener thread
        if (childHandler != null && childHandler.getLooper() != null) {
            Looper looper = childHandler.getLooper();
            if (looper != null) {
                looper.quit();
            }
        }
    }

    /*
     * SEND THE MESSAGE TO THE QUEUE TO START IT THROUGH WHATEVER SHOULD HANDLE IT
     */
    public void sendMessage(int msgId, Object data) {
        Message msg = new Message();
        msg.what = msgId;
        msg.obj = data;
        for (int i = 0; childHandler == null && isAlive() && i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (childHandler != null) {
            childHandler.sendMessage(msg);
        } else
            logDebug("++++ mChildHandler is NULL ++++");
    }

    private void logDebug(String text) {
        Log.d("CribbagePro_GECT", text);
    }

    /**
     * Replaces the context but leaves the result handler unchanged.
     */
    public void setBaseContext(Context context) {
        this.context = context;
    }

    /**
     * Null scores give false. The elements themselves must be non-null.
     */
    private boolean hasScoreType(Score[] scores, ScoreType whichType) {
        boolean has = false;
        if (scores != null) {
            scorelook: for (int i = 0; i < scores.length; i++) {
                if (scores[i].getType() == whichType) {
                    // good - we found it. Break out
                    has = true;
                    break scorelook;
                }
            }
        }

        return has;
    }

    /**
     * The points must match exactly, so a run scoring 5 does not satisfy a check for 4.
     */
    private boolean hasScoreOfPoints(Score[] scores, ScoreType whichType, int points) {
        boolean has = false;
        if (scores != null) {
            scorelook: for (int i = 0; i < scores.length; i++) {
                if (scores[i].getType() == whichType) {
                    // see if the score is equal to the amount passed in
                    if (scores[i].getPoints() == points) {
                        // good - we found it. Final results.
                        has = true;
                        break scorelook;
                    }
                }
            }
        }

        return has;
    }

    /**
     * Determine if we have a run from a start rank to an end rank.<br>
     * Note: rank must be A, 2, 3..., 8, 9, 10, J, Q, or K. Assume A is always low and K is always high.
     *
     * @param scores the array of scores
     * @param startRank the low rank of the run
     * @param endRank the high rank
     * @return true if there is a run with the specified start and end rank
     */
    private boolean hasRunBetween(Score[] scores, String startRank, String endRank) {
        boolean has = false;

        if (scores != null) {
            int lowCardValue = new Card(startRank + "S").getType(); //always use spades, so we only have one type
            int highCardValue = new Card(endRank + "S").getType(); //always use spades, so we only have one type

            // take the difference between the two, and add one
            // that - the number of cards in the run should be equal if they have it
            int requiredRunSize = highCardValue - lowCardValue + 1;

            // An equal or reversed start and end gives a size of 1 or less, so the result is
            // false.
            if (requiredRunSize > 1) {
                // look to see if they have one
                scorelook: for (int i = 0; i < scores.length; i++) {
                    if (scores[i].getType() == ScoreType.RUN) {
                        // the run must have exactly that many cards
                        if (scores[i].getCardCount() == requiredRunSize) {
                            // now make sure this run has a card that matches low
                            // and high
                            Card[] runCards = scores[i].getCards();
                            if (containsRank(runCards, startRank) && containsRank(runCards, endRank)) {
                                // good - we found it. Final results.
                                has = true;
                                break scorelook;
                            }
                        }
                    }
                }
            }
        }

        return has;
    }

    private boolean hasSetOfRank(Score[] scores, String whichRank, int minimumSetSize) {
        return hasSetOfRanks(scores, new String[] { whichRank }, minimumSetSize);
    }

    /**
     * whichRanks must be non-null, since its length is read before any check. Each set score
     * counts once per rank, however many matching cards it holds. For example, with a minimum of
     * 4, four set scores containing a 5 return true.
     */
    private boolean hasSetOfRanks(Score[] scores, String[] whichRanks, int minimumSetSize) {
        // counts, per rank, the set scores containing that rank
        boolean has = false;
        int[] counts = new int[whichRanks.length];
        if (scores != null) {
            for (int i = 0; i < whichRanks.length; i++) {
                int cardType = new Card(whichRanks[i] + "S").getType(); //always use spades, so we only have one type

                // now look at all the scores
                for (int j = 0; j < scores.length; j++) {
                    if (scores[j].getType() == ScoreType.SET) {
                        if (containsType(scores[j].getCards(), cardType)) {
                            // increment our count.
                            counts[i]++;
                            if (counts[i] == minimumSetSize) {
                                // we found enough of this rank
                                has = true;
                                // Stops counting this rank once it reaches the minimum. The outer
                                // loop keeps going, but the result is already true.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return has;
    }

    /**
     * Determine if there is a card with a rank somewhere in the passed in array.
     *
     * @param cards the array of cards to check
     * @param whichRank the rank to check for (i.e. 8, A, etc)
     * @return true if the array has a card of that rank in it somewhere
     */
    private boolean containsRank(Card cards[], String whichRank) {
        return containsAnyRank(cards, new String[] { whichRank });
    }

    /**
     * Determine if there is a card with any of the ranks passed in <br>
     * Example, pass ("4", "5", "6", "7", "8") to test for <br>
     * any card in the array with any rank 4 through 8.
     *
     * @param cards the array of cards to check
     * @param whichRanks the array of ranks to check for
     * @return true if there is a card with a rank specified in <br>
     * the whichRanks array.
     */
    private boolean containsAnyRank(Card cards[], String[] whichRanks) {
        boolean has = false;

        // Null cards or null ranks give false.
        if (cards != null && whichRanks != null) {
            scorelook: for (int i = 0; i < whichRanks.length; i++) {
                if (containsType(cards, new Card(whichRanks[i] + "S").getType())) { //always use spades, so we only have one type
                    // good - we found it. Final results.
                    has = true;
                    break scorelook;
                }
            }
        }

        return has;
    }

    /**
     * Look through the array for a card with the same type passed in.
     *
     * @param cards the array of cards to check
     * @param whichType the type of card to check for
     * @return true if a card of that type is in the array
     */
    private boolean containsType(Card cards[], int whichType) {
        boolean has = false;

        scorelook: for (int i = 0; i < cards.length; i++) {
            if (cards[i].getType() == whichType) {
                // good - we found it. Final results.
                has = true;
                break scorelook;
            }
        }

        return has;
    }

    /**
     * Determines whether or not there is a network connection
     *
     * @return true if network connection exists, else false
     */
    protected boolean isNetworkConnected() {
        boolean isConnected = false;
        if (context != null) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which is treated as not
            // connected.
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            isConnected = info != null && info.isConnected();
        }
        return isConnected;
    }
}
