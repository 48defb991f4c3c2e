/*
 * Names the opponent a game is played against: three computer levels, in order, then a human
 * player.
 */
package com.norrato.cribbage.model;

/**
 * Who the player faces. The ordinals are stored in the app's databases (stats_local, saves)
 * and uploaded with each stat, so the order stays as it is.
 */
public enum OpponentType {
	COMPUTER_STANDARD,
	COMPUTER_CHALLENGING,
	COMPUTER_BRUTAL,
	HUMAN
}
