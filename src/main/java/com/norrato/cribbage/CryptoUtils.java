/*
 * Turns text into hex-encoded AES/CBC ciphertext and back, and also offers hex, SHA-1 and gzip
 * helpers. To encrypt, the text bytes go through padBlock to reach a multiple of 16 bytes. A key
 * is then chosen: either the raw password bytes, or a key drawn from a SHA1PRNG seeded with the
 * password. The padded bytes are encrypted with a constant IV and the result is hex-encoded.
 * Decryption undoes the hex step and the cipher but keeps the pad bytes. Encrypt and decrypt must
 * get the same password and derivePassword flag, and the class holds no state.
 */
package com.norrato.cribbage;

import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * Encrypts the input text using AES-128
	 * @param password An ASCII string 
	 * @param text Plain ASCII text
	 * @return Hex-encoded ciphertext
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt(String password, String text) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Throws StringIndexOutOfBoundsException when the password is shorter than 16 characters.
		// For an ASCII password the 16 characters give 16 key bytes, which AES takes as a 128-bit
		// key.
		return encrypt(password.substring(0,16), text, false);
	}

	/**
	 * Decrypts the input text using AES-128
	 * @param password An ASCII string
	 * @param hexEncodedCiphertext The ciphertext hex-encoded 
	 * @return The plain text 
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String decrypt(String password, String hexEncodedCiphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Only the first 16 characters count, so two passwords that share them decrypt each
		// other's text.
		return decrypt(password.substring(0,16), hexEncodedCiphertext, false);
	}

	/**
	 * Encrypts the input text using AES
	 * @param password An ASCII string 
	 * @param text Plain text
	 * @param derivePassword If "true" a key will be derived from the password string. If "false" the password is used as the key.
	 * @return Hex-encoded ciphertext
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt(String password, String text, boolean derivePassword) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Padding must come before encryption because aesEncrypt uses NoPadding, which rejects
		// input whose length is not a multiple of 16. getBytes uses the platform default charset.
		byte[] buffer = padBlock(text.getBytes());
		// With derivePassword false, the password bytes are the key itself. Their count must be a
		// valid AES key size (16, 24 or 32) or cipher init throws InvalidKeyException.
		byte[] key = derivePassword ? generateAesKey(password.getBytes()) : password.getBytes();
		byte[] result = aesEncrypt(key, buffer);

		return toHex(result);
	}

	/**
	 * Decrypts the input text using AES
	 * @param password An ASCII string
	 * @param hexEncodedCiphertext The ciphertext hex-encoded 
	 * @param derivePassword If "true" a key will be derived from the password string. If "false" the password is used as the key.
	 * @return The plain text 
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String decrypt(String password, String hexEncodedCiphertext, boolean derivePassword) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The decoded length must be a multiple of 16 or doFinal throws IllegalBlockSizeException.
		// An odd trailing hex digit is dropped by toByte.
		byte[] buffer = toByte(hexEncodedCiphertext);
		byte[] key = derivePassword ? generateAesKey(password.getBytes()) : password.getBytes();
		// No unpadding happens here, so the string still ends with any bytes of value 20 that
		// padBlock added. For example, a 20-byte text comes back 32 bytes long.
		return new String(aesDecrypt(key, buffer));
	}

	/**
	 * This function pads the buffer to a multiple of 16 bytes
	 * @param input The buffer to be encrypted
	 * @return A padded buffer filled with the byte value 20
	 */
	private static byte[] padBlock(byte[] input) {
		int inputlen = input.length;
		int blocklen = 16;
		// The outer modulo leaves aligned input unpadded. 20 bytes gives (16 - 4) % 16 = 12 pad
		// bytes and 32 in total, while 32 bytes gives (16 - 0) % 16 = 0. Empty input stays empty.
		int padlen = (blocklen - inputlen % blocklen) % blocklen;
		int outputlen = inputlen + padlen;
		byte[] o = new byte[outputlen];

		// Copies the input, then fills every byte past it with decimal 20.
		for (int i = 0; i < o.length; i++)
			if (i < inputlen)
				o[i] = input[i];
			else
				o[i] = 20;

		return o;
	}

	/**
	 * Generates an AES 128-bit key from the password
	 * @param passwd The password bytes used to seed the key generator
	 * @return A 16-byte key used to generate the AES cipher
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] generateAesKey(byte[] passwd)	throws NoSuchAlgorithmException {
		KeyGenerator kgen;
		kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		// The key depends on the password only through this seeding. Decrypting with
		// derivePassword true rebuilds the key by repeating the same seeding.
		sr.setSeed(passwd);
		kgen.init(128, sr);

		SecretKey skey = kgen.generateKey();
		// The generator was set up for 128 bits, so the encoded key is 16 bytes.
		byte[] raw = skey.getEncoded();
		return raw;
	}

	/**
	 * Encrypts the input with AES/CBC without padding
	 * @param key A 16-byte key used to generate the AES cipher
	 * @param input The buffer to be encrypted
	 * @return result byte array of the encrypted data
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	private static byte[] aesEncrypt(byte[] key, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey skey = new SecretKeySpec(key, "AES");

		// aesEncrypt and aesDecrypt build the IV from the same 16-character string. Changing it in
		// one place leaves existing ciphertext undecryptable by the other.
		IvParameterSpec iv = new IvParameterSpec("fedcba9876543210".getBytes());

		// NoPadding adds and strips nothing, so both directions depend on padBlock having made the
		// length a multiple of 16.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, skey, iv);

		byte[] result = cipher.doFinal(input);

		return result;
	}

	/**
	 * Decrypts an AES-encrypted cipher text
	 * @param key The 16-byte key
	 * @param cipherInput The text to be decrypted
	 * @return result byte array of the decrypted data
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	private static byte[] aesDecrypt(byte[] key, byte[] cipherInput) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey skey = new SecretKeySpec(key, "AES");

		IvParameterSpec iv = new IvParameterSpec("fedcba9876543210".getBytes());

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, skey, iv);

		byte[] result = cipher.doFinal(cipherInput);

		return result;
	}

	public static byte[] toByte(String hexString) {
		// Reads two hex digits per byte. For example, "FF" parses to 255 and byteValue wraps it to
		// -1. A non-hex digit throws NumberFormatException.
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),
					16).byteValue();
		return result;
	}

	public static String toHex(byte[] stringBytes) {
		return toHex(stringBytes, false);
	}

	public static String toHex(byte[] stringBytes, boolean lowerCase) {
		// Null input gives an empty string instead of an exception.
		if (stringBytes == null) {
			return "";
		} else {
			// Sized for exactly two characters per byte.
			StringBuffer result = new StringBuffer(2 * stringBytes.length);
			for (int i = 0; i < stringBytes.length; i++) {
				appendHexByte(result, stringBytes[i], lowerCase);
			}
			return result.toString();
		}
	}

	private static void appendHexByte( StringBuffer str, byte b, boolean lowCase) {
		if (lowCase) {
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble. For
			// example, (byte)0xAB is -85, -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'A', then
			// the low nibble gives 'B'.
			str.append(
					"0123456789abcdef".charAt((b >> 4)     & 0x0F))
					.append(
							"0123456789abcdef".charAt((b       & 0x0F)));
		} else {
			str.append(
					"0123456789ABCDEF".charAt((b >> 4)     & 0x0F))
					.append(
							"0123456789ABCDEF".charAt((b       & 0x0F)));
		}
	}

	public static String generateSHA1(String password, boolean lowerCase) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// Hashes password.length() bytes, which matches the encoded length only while every
		// character encodes to one ASCII byte.
		md.update(password.getBytes("ASCII"), 0, password.length());
		byte[] SHAhash = md.digest();

		return toHex(SHAhash, lowerCase);
	}

	public static String generateSHA1(byte[] buffer, boolean lowerCase) {
		MessageDigest md = null;
		String SHAhash = null;
		
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// When SHA-1 is unavailable the trace is printed, md stays null and the method returns
			// null rather than throwing.
			e.printStackTrace();
		}
		
		if (md != null) {
			SHAhash = toHex(md.digest(buffer), lowerCase);
		}
		
		return SHAhash;
	}

    public static byte[] compress(String string) {
        GZIPOutputStream gzipOut = null;
        ByteArrayOutputStream byteOut = null;
    	
    	try {
            byteOut = new ByteArrayOutputStream(string.length());
            // The two-argument GZIPOutputStream constructor exists from API 19 on. Passing false
            // keeps the same no-sync-flush behaviour as the one-argument form used below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            	gzipOut = new GZIPOutputStream(new BufferedOutputStream(byteOut), false);
            } else {
            	gzipOut = new GZIPOutputStream(new BufferedOutputStream(byteOut));
            }
            byte[] bytes = string.getBytes("UTF-8");
            gzipOut.write(bytes, 0, bytes.length);
            // finish writes the gzip trailer, and flush then pushes everything held in the
            // BufferedOutputStream into byteOut. Without the flush, toByteArray could miss those
            // final bytes.
            gzipOut.finish();
            gzipOut.flush();
            // The array is taken before the finally block closes the streams.
            return byteOut.toByteArray();
        } catch (Exception e) {
            // Any failure, including an unsupported charset, falls through to the empty array
            // returned below.
            e.printStackTrace();
        } finally {
        	if (gzipOut != null) {
        		try {
        			gzipOut.close();
        		} catch (IOException e) {
        		}
        	}
        	if (byteOut != null) {
        		try {
        			byteOut.close();
        		} catch (IOException e) {
        		}
        	}
        }
    	
        return new byte[0];
    }
}
