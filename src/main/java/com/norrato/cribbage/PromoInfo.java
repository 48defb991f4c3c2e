/*
 * Holds one promotion's fields exactly as given to the constructor, plus a bitmap attached
 * afterwards through setLoadedPromoImage.
 */
package com.norrato.cribbage;

import android.graphics.Bitmap;

/**
 * One promotion as PromoTask reads it from the promo server, with its image once loaded.
 */
public class PromoInfo {
	private int promoId;
	private String promoImage;
	private String promoText;
	private String promoURL;
	private String promoPackageName;
	private String promoAppName;
	private String promoDate;
	private String promoFlavor;
	/**
	 * Read through isForPackageNotFoundOnly. The constructor sets it and nothing here changes it.
	 */
	private boolean forPackageNotFoundOnly;
	/**
	 * Null until setLoadedPromoImage is called. toString reports only whether it is set.
	 */
	private Bitmap loadedPromoImage;

	public PromoInfo(int promoId, String promoImage, String promoText, String promoURL, String promoPackageName,
			String promoAppName, String promoDate, String promoFlavor, boolean forPackageNotFoundOnly) {
		this.promoId = promoId;
		this.promoImage = promoImage;
		this.promoText = promoText;
		this.promoURL = promoURL;
		this.promoPackageName = promoPackageName;
		this.promoAppName = promoAppName;
		this.promoDate = promoDate;
		this.promoFlavor = promoFlavor;
		this.forPackageNotFoundOnly = forPackageNotFoundOnly;
	}

	public String getPromoImageURL() {
		return promoImage;
	}

	public boolean isForPackageNotFoundOnly() {
		return forPackageNotFoundOnly;
	}

	public String getPromoPackageName() {
		return promoPackageName;
	}

	public void setLoadedPromoImage(Bitmap loadedPromoImage) {
		this.loadedPromoImage = loadedPromoImage;
	}

	@Override
	public String toString() {
		// Example: a promo whose image has not been set ends its text with image:false.
		return "PromoInfo " + promoId + " " + promoAppName + " (" + promoPackageName + ") " + promoText + " " + promoURL
				+ " " + promoDate + " " + promoFlavor + " image:" + (loadedPromoImage != null);
	}
}
