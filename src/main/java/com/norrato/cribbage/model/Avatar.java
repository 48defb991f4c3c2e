/*
 * Holds an avatar as a byte array with one slot per feature, indexed by the factor constants, and
 * maps feature choices to drawable resources. Feature getters such as getHead read their slot as
 * unsigned and cap it at that feature's combination count, so any byte yields a bounded index.
 * Setters and setValueForFactor store the byte as given. Static helpers build a drawable name from
 * gender, factor and variant and resolve it through reflection on R.drawable, giving 0 when no
 * such drawable exists.
 */
package com.norrato.cribbage.model;

import android.util.Log;

import com.norrato.cribbage.R;
import com.norrato.cribbage.CryptoUtils;

import java.io.Serializable;
import java.lang.reflect.Field;

public class Avatar implements Serializable {
	/**
	 * Each factor constant is an index into id, and together they cover slots 0 through 13, which
	 * is why totalAvatarFeatures is 14.
	 */
	public static final int enablingFactor = 0;
	public static final int genderFactor = 1;
	public static final int headFactor = 2;
	public static final int eyeFactor = 3;
	public static final int mouthFactor = 4;
	public static final int noseFactor = 5;
	public static final int hairFactor = 6;
	public static final int beardFactor = 7;
	public static final int glassesFactor = 8;
	public static final int necklaceFactor = 9;
	public static final int shirtFactor = 10;
	public static final int backgroundFactor = 11;
	public static final int patternFactor = 12;
	public static final int foregroundFactor = 13;

	public static final int totalAvatarFeatures = 14;

	/**
	 * Upper bounds that the getters use to cap a stored index, also exposed through the static
	 * get...Combinations methods.
	 */
	private static final int headCombinations = 20;
	private static final int eyeCombinations = 150;
	private static final int mouthCombinations = 25;
	private static final int hairCombinations = 40;
	private static final int beardCombinations = 25;
	private static final int noseCombinations = 20;
	private static final int shirtCombinations = 16;
	private static final int glassesCombinations = 8;
	private static final int necklaceCombinations = 8;
	private static final int backgroundCombinations = 30;
	private static final int foregroundCombinations = 29;
	private static final int patternCombinations = 19;



	/**
	 * One byte per factor; every constructor overwrites this initial array.
	 */
	private byte[] id = new byte[totalAvatarFeatures];

	/**
	 * The array is kept by reference, not copied, so later changes by the caller show through; its
	 * length is not checked, and every accessor except isEnabled indexes it directly.
	 */
	public Avatar(byte[] id) {
		this.id = id;
	}

	public Avatar() {
		this(new byte[totalAvatarFeatures]);
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}

	public boolean isEnabled() {
		// The length check stops a null or short array from throwing here; the default array of
		// zeros reads as disabled.
		if(id != null && id.length > 2) {
			return id[enablingFactor] > 0;
		}
		else
			return false;
	}

	public void setEnabled(boolean enabled) {
		this.id[enablingFactor] = enabled ? (byte)1 : 0;
	}

	public boolean isMale() {
		// Zero or any negative byte counts as male; setMale only ever writes 0 or 1.
		return id[genderFactor] <= 0;
	}

	public void setMale(boolean isMale) {
		this.id[genderFactor] = isMale ? (byte)0 : (byte)1;
	}

	public int getHead() {
		// The stored byte is read unsigned and capped inclusively: (byte)-1 gives min(255, 20) =
		// 20, while 7 gives 7.
		return Math.min(unsignedByteToInt(id[headFactor]), headCombinations);
	}

	public void setHead(byte index) {
		this.id[headFactor] = index;
	}

	public static int getHeadCombinations(){
		return headCombinations;
	}

	public int getEye() {
		return Math.min(unsignedByteToInt(id[eyeFactor]), eyeCombinations);
	}

	public void setEye(byte index) {
		this.id[Avatar.eyeFactor] = index;
	}

	public static int getEyeCombinations(){
		return eyeCombinations;
	}

	public int getMouth() {
		return Math.min(unsignedByteToInt(id[mouthFactor]), 54);
	}

	public void setMouth(byte index) {
		this.id[mouthFactor] = index;
	}

	public static int getMouthCombinations(){
		return mouthCombinations;
	}

	public int getHair() {
		return Math.min(unsignedByteToInt(id[hairFactor]), hairCombinations);
	}

	public void setHair(byte index) {
		this.id[hairFactor] = index;
	}

	public static int getHairCombinations(){
		return hairCombinations;
	}

	public int getBeard() {
		return Math.min(unsignedByteToInt(id[beardFactor]), beardCombinations);
	}

	public void setBeard(byte index) {
		this.id[beardFactor] = index;
	}

	public static int getBeardCombinations(){
		return beardCombinations;
	}

	public int getNose() {
		return Math.min(unsignedByteToInt(id[noseFactor]), 53);
	}

	public void setNose(byte index) {
		this.id[noseFactor] = index;
	}

	public static int getNoseCombinations(){
		return noseCombinations;
	}

	public static int getShirtCombinations(){
		return shirtCombinations;
	}

	public int getShirt() {
		return Math.min(unsignedByteToInt(id[shirtFactor]), shirtCombinations);
	}

	public void setShirt(byte index) {
		this.id[shirtFactor] = index;
	}

	public int getGlasses() {
		return Math.min(unsignedByteToInt(id[glassesFactor]), glassesCombinations);
	}

	public void setGlasses(byte index) {
		this.id[glassesFactor] = index;
	}

	public static int getGlassesCombinations(){
		return glassesCombinations;
	}

	public int getNecklace() {
		return Math.min(unsignedByteToInt(id[necklaceFactor]), necklaceCombinations);
	}

	public void setNecklace(byte index) {
		this.id[necklaceFactor] = index;
	}

	public static int getNecklaceCombinations(){
		return necklaceCombinations;
	}

	public int getBackground() {
		return Math.min(unsignedByteToInt(id[backgroundFactor]), backgroundCombinations);
	}

	public void setBackground(byte index) {
		this.id[backgroundFactor] = index;
	}

	public static int getBackgroundCombinations(){
		return backgroundCombinations;
	}

	public int getForeground() {
		return Math.min(unsignedByteToInt(id[foregroundFactor]), foregroundCombinations);
	}

	public void setForeground(byte index) {
		this.id[foregroundFactor] = index;
	}

	public static int getForegroundCombinations(){
		return foregroundCombinations;
	}

	public int getPattern() {
		return Math.min(unsignedByteToInt(id[patternFactor]), patternCombinations);
	}

	public void setPattern(byte index) {
		this.id[patternFactor] = index;
	}

	public static int getPatternCombinations(){
		return patternCombinations;
	}

	public void setValueForFactor(int factorType, byte index) {
		// Only the upper bound is checked, so factors at or above totalAvatarFeatures are ignored
		// instead of throwing.
		if (factorType < totalAvatarFeatures) {
			this.id[factorType] = index;
		}
	}

	public byte getValueForFactor(int factorType) {
		// Unlike the per-feature getters, this returns the raw signed byte without a cap, and 0
		// for factors at or above totalAvatarFeatures.
		if (factorType < totalAvatarFeatures) {
			return id[factorType];
		}
		return 0;
	}

	public static String getAvatarComponentName(int genderId, int factorId, int variantId) {
		// Pattern names use x in place of the gender: (0, 2, 5) gives "avatar_0_2_5", while (1,
		// 12, 3) gives "avatar_x_12_3".
		String result = "avatar_" + genderId + "_" + factorId + "_" + variantId;

		if (factorId == Avatar.patternFactor) {
			result = "avatar_x_" + factorId + "_" + variantId;
		}

		return result;
	}

	public static int getImageResourceIdFromName(String pngName) {
		int pngId = 0;
		try {
			// Looks the name up as a static field of the generated R.drawable class; any failure
			// is logged and leaves 0, which means no image was found.
			Field field = R.drawable.class.getDeclaredField(pngName);
			pngId = field.getInt(null);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return pngId;
	}

	public static int getAvatarComponentResourceId(int genderId, int factorId, int variantId) {
		// Combines the two steps above, so a missing combination also yields 0.
		String pngName = Avatar.getAvatarComponentName(genderId,  factorId, variantId);
		return Avatar.getImageResourceIdFromName(pngName);
	}

	public static boolean needsSkinColorIndex(int factorId) {
		return factorId == mouthFactor || factorId == noseFactor;
	}

	public static int unsignedByteToInt(byte b) {
		// Masking to 0..255 makes negative bytes read as 128 to 255; for example, -56 gives 200.
		return (int) b & 0xFF;
	}

	@Override
	public String toString() {
		// Delegates to CryptoUtils.toHex on the raw id bytes, so the text reflects stored values
		// before any capping.
		return CryptoUtils.toHex(id);
	}

	public static void log(String message) {
		if (message != null && message.length() > 0) {
			Log.d("CribbagePro_Avatar", message);
		}
	}
}
