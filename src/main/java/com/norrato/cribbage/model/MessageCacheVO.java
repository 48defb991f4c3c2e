/*
 * Value object for a cached message: a numeric key, whether the message belongs to a player or a
 * room, and a map of byte-keyed fields. Equality, hashing and ordering all use messageKey alone,
 * so two entries with the same key but a different type or buffer count as equal.
 */
package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.HashMap;

public class MessageCacheVO implements Serializable, Comparable<MessageCacheVO>
{
	private static final long serialVersionUID = 1L;

	private long messageKey;
	private MessageType type;
	/**
	 * Held by reference: the constructor and setBuffer store the caller's map, so later changes to
	 * it show here.
	 */
	private HashMap<Byte, Object> buffer;

	public static enum MessageType
	{
		PLAYER,
		ROOM;
	}

	public MessageCacheVO(long messageKey, final MessageType type,
			HashMap<Byte, Object> buffer)
	{
		super();
		this.messageKey = messageKey;
		this.type = type;
		this.buffer = buffer;
	}

	public long getMessageKey()
	{
		return messageKey;
	}

	public void setMessageKey(long messageKey)
	{
		this.messageKey = messageKey;
	}

	public MessageType getType()
	{
		return type;
	}

	public void setType(final MessageType type)
	{
		this.type = type;
	}

	public HashMap<Byte, Object> getBuffer()
	{
		return buffer;
	}

	public void setBuffer(final HashMap<Byte, Object> buffer)
	{
		this.buffer = buffer;
	}

	@Override
	public String toString()
	{
		// Formats as TYPE:key:fieldCount, with 0 when buffer is null.
		return type.name() + ":" + messageKey + ":" + (buffer != null ? buffer.size() : 0);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit key into an int; for key 5 this gives 31 + 5 = 36.
		result = prime * result + (int) (messageKey ^ (messageKey >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MessageCacheVO other = (MessageCacheVO) obj;
		if (messageKey != other.messageKey)
			return false;
		return true;
	}

	@Override
	public int compareTo(MessageCacheVO o)
	{
		// Orders ascending by key; a null argument returns -1.
		return o == null ? -1 :
				(messageKey < o.getMessageKey() ? -1 : (messageKey == o.getMessageKey() ? 0 : 1));
	}
}
