package com.norrato.cribbage;

/**
 * An exception indicating that the provided password is not valid
 *
 */
public class InvalidPasswordException extends Exception
{
	/**
	 * Fixed so the serialized form stays compatible. The type alone signals the rejected password.
	 */
	private static final long serialVersionUID = 1L;
}
