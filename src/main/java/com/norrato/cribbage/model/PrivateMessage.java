/*
 * One private message: its id, sender and recipient player ids, the sender's display name, the
 * text, an integer status and the time it was sent. Every field is final and set once by the
 * constructor in parameter order, so no field is ever reassigned.
 */
package com.norrato.cribbage.model;

import java.util.Date;

/**
 * A private message between two players, as the game server lists them (keys 10 to 16).
 */
public class PrivateMessage {
	private final long id;
	private final long fromPlayerId;
	private final long toPlayerId;
	private final String fromName;
	private final String message;
	private final int status;
	private final Date sent;

	public PrivateMessage(long id, long fromPlayerId, long toPlayerId, String fromName, String message, int status, Date sent) {
		this.id = id;
		this.fromPlayerId = fromPlayerId;
		this.toPlayerId = toPlayerId;
		this.fromName = fromName;
		this.message = message;
		this.status = status;
		this.sent = sent;
	}

	public long getId() {
		return id;
	}

	public long getFromPlayerId() {
		return fromPlayerId;
	}

	public String getFromName() {
		return fromName;
	}

	public String getMessage() {
		return message;
	}

	public int getStatus() {
		return status;
	}
}
