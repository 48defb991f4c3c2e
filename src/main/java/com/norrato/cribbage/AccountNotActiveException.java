/*
 * Checked exception that carries the integer error code passed to its only constructor.
 */
package com.norrato.cribbage;

public class AccountNotActiveException extends Exception
{
	private static final long serialVersionUID = 1L;
	private int errorCode = 0;

	public AccountNotActiveException(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
