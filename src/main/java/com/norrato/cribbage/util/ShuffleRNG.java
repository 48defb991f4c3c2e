/*
 * Supplies an AES counter-mode generator whose seed is either passed in by the caller or drawn
 * from a SeedGenerator. Both paths end in the same AESCounterRNG constructor.
 */
package com.norrato.cribbage.util;

import org.uncommons.maths.random.AESCounterRNG;
import org.uncommons.maths.random.SeedException;
import org.uncommons.maths.random.SeedGenerator;

import java.security.GeneralSecurityException;

/**
 * The random source Deck shuffles with: an AES counter generator keyed with a 32-byte seed,
 * taken from the remote random cache or from a local seed generator.
 */
public class ShuffleRNG extends AESCounterRNG {
	/**
	 * The number of seed bytes requested from a SeedGenerator; the byte-array constructor does no
	 * length check of its own and leaves that to the superclass.
	 */
	private static final int SEED_LENGTH = 32;

	public ShuffleRNG(byte[] seed) throws GeneralSecurityException {
		super(seed);
	}

	/**
	 * SeedException comes from generateSeed, and GeneralSecurityException from the cipher set-up
	 * in the superclass.
	 */
	public ShuffleRNG(SeedGenerator seedGenerator) throws SeedException, GeneralSecurityException {
		super(seedGenerator.generateSeed(SEED_LENGTH));
	}
}
