/*
 * Extends HashMap and adds put helpers that box primitive keys and values and store them through
 * unchecked casts to K and V. The key and value classes given to a constructor are only stored and
 * returned. They are never checked against what is put. toStringKeys copies the entries into a new
 * map whose keys are all strings.
 */
package com.norrato.cribbage.model;

import java.util.HashMap;

/**
 * A HashMap with put helpers that box primitive keys and values.
 *
 * @param <K>
 * @param <V>
 */
public class TypedHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;
    /**
     * Package-private and set only by the constructors; the no-argument constructor records Byte
     * for keys and Object for values.
     */
    Class<?> keyType;
	Class<?> valueType;
	
	public TypedHashMap(Class<?> keyType, Class<?> valueType, int initialCapacity) {
		super(initialCapacity);
		this.keyType= keyType;
		this.valueType= valueType;
	}
	public TypedHashMap(Class<?> keyType, Class<?> valueType) {
		this.keyType= keyType;
		this.valueType= valueType;
	}
	public TypedHashMap() {
		this.keyType= Byte.class;
		this.valueType= Object.class;
	}
	/**
	 * Non-string keys go through String.valueOf. So a Byte key 3 and an Integer key 3 both become
	 * "3", and the copy keeps only one of the two values, depending on iteration order.
	 */
	public TypedHashMap<String, Object> toStringKeys() {
		TypedHashMap<String, Object> retValue = new TypedHashMap<String, Object>();
		Object[] keys = this.keySet().toArray();
		for (Object key : keys) {
			if (key instanceof String)
				retValue.put((String)key, this.get(key));
			else
				retValue.put(String.valueOf(key), this.get(key));
		}
		return retValue;
	}
	public Class<?> keyType() {
		return keyType;
	}
	public Class<?> valueType() {
		return valueType;
	}
	
	public void putBytes(byte key, byte value) {
		// Autoboxing makes the key a Byte, and the cast to K is erased, so a mismatched type never
		// fails here. A later get with Integer 3 will not find a Byte 3 key, because
		// Byte.equals(Integer) is false.
		super.put((K)(Object)key, (V)(Object)value);
	}

	public void putByteInt(byte key, int value) {
		super.put((K)(Object)key, (V)(Object)value);
	}

	public void putByteLong(byte key, long value) {
		super.put((K)(Object)key, (V)(Object)value);
	}

	public void putByteFloat(byte key, float value) {
		super.put((K)(Object)key, (V)(Object)value);
	}

	public void putByteDouble(byte key, double value) {
		super.put((K)(Object)key, (V)(Object)value);
	}

	public void putByteObject(byte key, Object value) {
		super.put((K)(Object)key, (V)value);
	}

	public void putByteBytes(byte key, byte[] value) {
		super.put((K)(Object)key, (V)value);
	}

	/**
	 * The array is stored by reference, so later writes to it show through the map.
	 */
	public void putIntBytes(int key,byte[] value) {
		super.put((K)(Object)key, (V)value);
    }
    public void putLongBytes(long key,byte[] value) {
		super.put((K)(Object)key, (V)value);
    }
    public void putIntByte(int key,byte value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putIntInt(int key,int value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putIntLong(int key,long value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putIntFloat(int key,float value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putIntDouble(int key,double value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putIntObject(int key,Object value) {
		super.put((K)(Object)key, (V)value);
    }
    public void putLongByte(long key,byte value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putLongInt(long key,int value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putLongLong(long key,long value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putLongFloat(long key,float value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putLongDouble(long key,double value) {
		super.put((K)(Object)key, (V)(Object)value);
    }
    public void putLongObject(long key,Object value) {
		super.put((K)(Object)key, (V)value);
    }

}
