/*
 * Three difficulty levels, declared STANDARD, CHALLENGING, then BRUTAL.
 */
package com.norrato.cribbage.model;

public enum Difficulty
{
	STANDARD,
	CHALLENGING,
	BRUTAL
}
