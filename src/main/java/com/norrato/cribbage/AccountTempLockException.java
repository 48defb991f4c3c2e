/*
 * Checked exception that adds no message, field or constructor of its own.
 */
package com.norrato.cribbage;

public class AccountTempLockException extends Exception
{
	private static final long serialVersionUID = 1L;

}
