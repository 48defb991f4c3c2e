/*
 * Tracks two cribbage scores capped at 121 and maps each to a pixel position on a board image,
 * keeping the current and previous peg points for both players. Pegging updates a score, keeps the
 * prior score and peg, and writes the new total to that player's TextView. recalcPegPositions
 * recomputes all four points from the stored scores. Each track has its own coordinate table over
 * six segments: start, a run of 35 holes left to right, a bend, a run back, a second bend, and a
 * final run to 121.
 */
package com.norrato.cribbage;

import android.graphics.Point;
import android.widget.TextView;

public class ScoreBoard {
	/**
	 * Stays -1 until setImageResource is called.
	 */
	private int imageResource = -1;
	
	private int yourScore;
	private Point yourPeg;
	private Point yourLastPeg;
	private int yourPrevScore;
	
	private int myScore;
	private Point myPeg;
	private Point myLastPeg;
	private int myPrevScore;
	
	private TextView myScoreText;
	private TextView yourScoreText;
	public ScoreBoard(TextView myScoreText,
			TextView yourScoreText) {
		super();
		this.myScoreText = myScoreText;
		this.yourScoreText = yourScoreText;
		myScore = 0;
		yourScore = 0;
		myPrevScore = 0;
		yourPrevScore = 0;
		myPeg = new Point(32, 37);
		myLastPeg = new Point(32, 37);
		yourPeg = new Point(32, 27);
		yourLastPeg = new Point(32, 27);
	}
	
	public void userAutoPeg(int amt) {
		userAutoPeg(amt, false);
	}
	
	/**
	 * Once the score is 121, further calls are ignored, even absolute ones. Larger totals are
	 * clamped, so 118 plus 5 gives 121. Totals at or below zero map to the start point. The
	 * replaced peg becomes yourLastPeg, and yourScoreText must be non-null here.
	 */
	public void userAutoPeg(int amt, boolean absolute) {		
		if (yourScore==121) {
			return;
		} else {
			yourPrevScore = yourScore;
			if (absolute) {
				yourScore = amt;
			} else {
				yourScore+=amt;
			}
			if (yourScore>121) {
				yourScore=121;
			}
			Point newPeg = decodeUserScore(yourScore);
			yourLastPeg = yourPeg;
			yourPeg = newPeg;
				
			yourScoreText.setText(Integer.toString(yourScore));
		}
	}
	
	/**
	 * Maps a score to a board segment: 0 or less gives 0, 1–35 gives 1, 36–45 gives 2, 46–80 gives
	 * 3, 81–85 gives 4, and above 85 gives 5; for example 40 gives 2.
	 */
	private int scoreSegment(int score) {
		int bin = 0;
		if (score<=0) {
			bin = 0;
		} else if (score<=35) {
			bin = 1;
		} else if (score<=45) {
			bin = 2;
		} else if (score<=80) {
			bin = 3;
		} else if (score<=85) {
			bin = 4;
		} else {
			bin = 5;
		}
		return bin;
	}
	
	/**
	 * Straight runs step 10 px per hole, and bends use per-score points. Score 10 gives (136, 27),
	 * 50 gives (347, 117), 100 gives (186, 67) and 121 gives (396, 73).
	 */
	public Point decodeUserScore(int score) {
		int x=0;
		int y=0;
		switch (scoreSegment(score)) {
			case 0: { //0
				x = 32; y = 27; break;
			}
			case 1: { //1-35
				x = 46+((score-1)*10);
				y = 27;
				break;
			}
			case 2: { //36-45
				x = 417;
				switch (score) {
					case 36: {
						x = 402;
						y = 27; break;
					}
					case 37: y = 30; break;
					case 38: y = 44;break;
					case 39:
					case 40:
					case 41:
					// Scores 39 to 42 step down 10 px each, from y 57 to y 87.
					case 42: y = 27+(10*(score-36)); break;
					case 43: y = 100; break;
					case 44: y = 112; break;
					case 45: x = 403;
							 y = 117; break;
					default: x = 0; y = 0; break;
				}				
				break;
			}
			case 3: { //46-80
				y = 117;
				x = 387-((score-46)*10);
				break;
			}
			case 4: { //81-85
				x = 21;
				switch (score) {
					case 81: {
						x = 34;
						y = 117; break;
					}
					case 82: y = 113; break;
					case 83: x = 20;
							 y = 91; break;
					case 84: y = 70; break;
					case 85: x = 34;
							 y = 67; break;
					default: x = 0; y = 0; break;
				}
				break;
			}
			default: { //86-121
				x = 46+((score-86)*10);
				y = 67;
				// The final hole sits 6 px below the rest of the last row.
				if (score>=121) y = 73;
				break;
			}
		}
			
		return new Point(x, y);
	}
	
	/**
	 * Uses the same segments as decodeUserScore on a parallel track. Score 10 gives (136, 37),
	 * scores 37–44 step y by 10 from 37 (so 40 gives 67), and 121 gives (396, 73).
	 */
	public Point decodeMyScore(int score) {
		
		int x=0;
		int y=0;
		switch (scoreSegment(score)) {
			case 0: { //0
				x = 32; y = 37; break;
			}
			case 1: { //1-35
				x = 46+((score-1)*10);
				y = 37;
				break;
			}
			case 2: { //36-45
				x = 406;
				switch (score) {
					case 36: x = 396;
							 y = 37; break;
					case 37:
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44: y = 37+(10*(score-37)); break;
					case 45: x = 396;
							 y = 107; break;
					default: x = 0; y = 0; break;
				}				
				break;
			}
			case 3: { //46-80
				y = 107;
				x = 386-((score-46)*10);
				break;
			}
			case 4: { //81-85
				x = 29;
				switch (score) {
					case 81: {
						x = 36;
						y = 107; break;
					}
					case 82: y = 101; break;
					case 83: y = 91; break;
					case 84: y = 81; break;
					case 85: x = 35;
							 y = 78; break;
					default: x = 0; y = 0; break;
				}
				break;
			}
			default: { //86-121
				x = 46+((score-86)*10);
				y = 78;
				// Here y goes from 78 to 73 for the final hole.
				if (score>=121) y-=5;
				break;
			}
		}
			
		return new Point(x, y);
	}
	
	public void myAutoPeg(int amt) {
		myAutoPeg(amt, false);
	}
	
	/**
	 * Follows the same rules as userAutoPeg for the "my" score, peg and TextView.
	 */
	public void myAutoPeg(int amt, boolean absolute) {
		if (myScore==121) {
			return;
		} else {
			myPrevScore = myScore;
			if (absolute) {
				myScore = amt;
			} else {
				myScore+=amt;
			}
			if (myScore>121) {
				myScore=121;
			}
			Point newPeg = decodeMyScore(myScore);
			myLastPeg = myPeg;
			myPeg = newPeg;				
			myScoreText.setText(Integer.toString(myScore));
		}
	}
	
	/**
	 * Derives the previous pegs from the previous scores rather than from the stored points. This
	 * gives the same positions, because both come from the decode methods.
	 */
	public void recalcPegPositions() {
		myPeg = decodeMyScore(myScore);
		myLastPeg = decodeMyScore(myPrevScore);
		yourPeg = decodeUserScore(yourScore);
		yourLastPeg = decodeUserScore(yourPrevScore);
	}
	
	/**
	 * The hard-coded points equal the decoded positions for score 0, so a following
	 * recalcPegPositions changes nothing. Unlike the peg methods, this checks both TextViews for
	 * null.
	 */
	public void reset() {
		myScore = 0;
		yourScore = 0;
		myPrevScore = 0;
		yourPrevScore = 0;
		myPeg = new Point(32, 37);
		myLastPeg = new Point(32, 37);
		yourPeg = new Point(32, 27);
		yourLastPeg = new Point(32, 27);
		if (myScoreText!=null) myScoreText.setText(Integer.toString(myScore));
		if (yourScoreText!=null) yourScoreText.setText(Integer.toString(yourScore));
	}

	public int getYourScore() {
		return yourScore;
	}

	public Point getMyPeg() {
		return myPeg;
	}

	public Point getMyLastPeg() {
		return myLastPeg;
	}

	public Point getYourPeg() {
		return yourPeg;
	}

	public Point getYourLastPeg() {
		return yourLastPeg;
	}

	public int getMyPrevScore() {
		return myPrevScore;
	}

	public int getMyScore() {
		return myScore;
	}

	public int getYourPrevScore() {
		return yourPrevScore;
	}

	/**
	 * Replaces the TextView that myAutoPeg and reset write the "my" score into.
	 */
	public void setP0ScoreText(TextView myScoreText) {
		this.myScoreText = myScoreText;
	}

	/**
	 * Replaces the TextView that userAutoPeg and reset write the "your" score into.
	 */
	public void setP1ScoreText(TextView yourScoreText) {
		this.yourScoreText = yourScoreText;
	}

	public int getImageResource() {
		return imageResource;
	}
	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}
	
}
