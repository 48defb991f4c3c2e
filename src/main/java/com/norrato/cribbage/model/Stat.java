package com.norrato.cribbage.model;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

/**
 * Per-game result record. The won and skunk fields are counts, and the is* helpers treat any
 * positive count as true.
 */
public class Stat {
	private static final long serialVersionUID = 1L;
	private boolean uploadOnly;
	private boolean uploaded;
	private long opponentId;
	private OpponentType opponentType;
	private int opponentScore;
	private int score;
	private int twentyEight;
	private int twentyNine;
	private int won;
	private int skunk;
	private int xskunk;
	private int skunked;
	private int xskunked;
	private int highPeg;
	private int highHand;
	private Date dt;
	private String simSerial;
	private Context ctx;
	private boolean validDevice;
	private int bestOfGames;
	

	/**
	 * This constructor leaves bestOfGames at 0.
	 */
	public Stat(Context ctx, boolean uploaded, long opponentId,
			OpponentType opponentType, int opponentScore, int score,
			int twentyEight, int twentyNine, int won, int skunk, int xskunk,
			int skunked, int xskunked, int highPeg, int highHand,
			Date dt, String simSerial, boolean validDevice) {
		super();
		this.uploadOnly=false;
		this.uploaded = uploaded;
		this.opponentId = opponentId;
		this.opponentType = opponentType;
		this.opponentScore = opponentScore;
		this.score = score;
		this.twentyEight = twentyEight;
		this.twentyNine = twentyNine;
		this.won = won;
		this.skunk = skunk;
		this.xskunk = xskunk;
		this.skunked = skunked;
		this.xskunked = xskunked;
		this.highPeg = highPeg;
		this.highHand = highHand;
		this.dt = dt;
		this.simSerial=simSerial;
		this.ctx=ctx;
		this.validDevice=validDevice;
	}
	/**
	 * Only upload and device fields are set here. Counters stay 0, and dt and opponentType stay
	 * null.
	 */
	public Stat(Context ctx, boolean uploadOnly, String simSerial, boolean isValidDevice) {
		this.uploadOnly=uploadOnly;
		this.simSerial=simSerial;
		this.ctx=ctx;
		this.validDevice=isValidDevice;
	}
	/**
	 * Leaves ctx null and validDevice false, along with every counter at 0.
	 */
	public Stat(boolean uploadOnly, String simSerial ) {
		this.uploadOnly=uploadOnly;
		this.simSerial=simSerial;
	}

	/**
	 * This constructor leaves ctx null and validDevice false.
	 */
	public Stat(boolean uploaded,
			long opponentId,
            OpponentType opponentType,
            int opponentScore,
            int score,
            int twentyEight,
            int twentyNine,
            int won,
            int skunk,
            int xskunk,
            int skunked,
            int xskunked,
            int highPeg,
            int highHand,
            Date dt,
            String simSerial, int bestOfGames) {
		super();
		this.uploadOnly=false;
		this.uploaded = uploaded;
		this.opponentId = opponentId;
		this.opponentType = opponentType;
		this.opponentScore = opponentScore;
		this.score = score;
		this.twentyEight = twentyEight;
		this.twentyNine = twentyNine;
		this.won = won;
		this.skunk = skunk;
		this.xskunk = xskunk;
		this.skunked = skunked;
		this.xskunked = xskunked;
		this.highPeg = highPeg;
		this.highHand = highHand;
		this.dt = dt;
		this.simSerial=simSerial;
		this.bestOfGames =bestOfGames;
	}

	public long getOpponentId() {
		return opponentId;
	}

	public void setOpponentId(long opponentId) {
		this.opponentId = opponentId;
	}

	public int getHighPeg() {
		return highPeg;
	}

	public void setHighPeg(int highPeg) {
		this.highPeg = highPeg;
	}

	public int getHighHand() {
		return highHand;
	}

	public void setHighHand(int highHand) {
		this.highHand = highHand;
	}

	/**
	 * @return the uploaded
	 */
	public boolean isUploaded() {
		return uploaded;
	}

	/**
	 * @param uploaded the uploaded to set
	 */
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	/**
	 * @return the opponentType
	 */
	public OpponentType getOpponentType() {
		return opponentType;
	}

	/**
	 * @param opponentType the opponentType to set
	 */
	public void setOpponentType(OpponentType opponentType) {
		this.opponentType = opponentType;
	}

	/**
	 * @return the opponentScore
	 */
	public int getOpponentScore() {
		return opponentScore;
	}

	/**
	 * @param opponentScore the opponentScore to set
	 */
	public void setOpponentScore(int opponentScore) {
		this.opponentScore = opponentScore;
	}

	/**
	 * @return the score
	 */
	public int getScore() {
		return score;
	}

	/**
	 * @param score the score to set
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * @return the twentyEight
	 */
	public int getTwentyEight() {
		return twentyEight;
	}

	/**
	 * @param twentyEight the twentyEight to set
	 */
	public void setTwentyEight(int twentyEight) {
		this.twentyEight = twentyEight;
	}

	/**
	 * @return the twentyNine
	 */
	public int getTwentyNine() {
		return twentyNine;
	}

	/**
	 * @param twentyNine the twentyNine to set
	 */
	public void setTwentyNine(int twentyNine) {
		this.twentyNine = twentyNine;
	}

	/**
	 * @return the won
	 */
	public int getWon() {
		return won;
	}

	public boolean isWin() {
		// Any count above zero counts as a win, for example 2 or more.
		return won>0;
	}

	/**
	 * @param won the won to set
	 */
	public void setWon(int won) {
		this.won = won;
	}

	/**
	 * @return the skunk
	 */
	public int getSkunk() {
		return skunk;
	}

	public boolean isSkunk() {
		return skunk>0;
	}

	/**
	 * @param skunk the skunk to set
	 */
	public void setSkunk(int skunk) {
		this.skunk = skunk;
	}

	/**
	 * @return the xskunk
	 */
	public int getXskunk() {
		return xskunk;
	}

	public boolean isXskunk() {
		return xskunk>0;
	}

	/**
	 * @param xskunk the xskunk to set
	 */
	public void setXskunk(int xskunk) {
		this.xskunk = xskunk;
	}

	/**
	 * @return the skunked
	 */
	public int getSkunked() {
		return skunked;
	}

	/**
	 * @param skunked the skunked to set
	 */
	public void setSkunked(int skunked) {
		this.skunked = skunked;
	}

	/**
	 * @return the xskunked
	 */
	public int getXskunked() {
		return xskunked;
	}

	/**
	 * @param xskunked the xskunked to set
	 */
	public void setXskunked(int xskunked) {
		this.xskunked = xskunked;
	}

	/**
	 * @return the dt
	 */
	public Date getDt() {
		return dt;
	}

	/**
	 * @param dt the dt to set
	 */
	public void setDt(Date dt) {
		this.dt = dt;
	}

	/**
	 * @return the uploadOnly
	 */
	public boolean isUploadOnly() {
		return uploadOnly;
	}

	/**
	 * @param uploadOnly the uploadOnly to set
	 */
	public void setUploadOnly(boolean uploadOnly) {
		this.uploadOnly = uploadOnly;
	}

	/**
	 * @return the simSerial
	 */
	public String getSimSerial() {
		return simSerial;
	}

	/**
	 * @param simSerial the simSerial to set
	 */
	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

	public int getBestOfGames() {
		return bestOfGames;
	}

	public void setBestOfGames(int bestOfGames) {
		this.bestOfGames = bestOfGames;
	}

	/**
	 * @return the ctx
	 */
	public Context getCtx() {
		return ctx;
	}
	
	/**
	 * @param ctx the ctx to set
	 */
	public void setCtx(Activity ctx) {
		// Only takes an Activity, although the constructors accept any Context.
		this.ctx = ctx;
	}
	
	/**
	 * @return the validDevice
	 */
	public boolean isValidDevice() {
		return validDevice;
	}

	/**
	 * @param validDevice the validDevice to set
	 */
	public void setValidDevice(boolean validDevice) {
		this.validDevice = validDevice;
	}


}
