/*
 * Holds one player's account details: numeric id, avatar choice or custom avatar image, SIM
 * serial, name, password, email, postal address and OAuth token data. Each setter just replaces
 * its field, and nothing is validated or derived. The two constructors fill different subsets of
 * the fields, and any field a constructor skips stays null, 0 or false until its setter is called.
 */
package com.norrato.cribbage.model;

import java.util.Date;

public class Player 
{
	private long playerId;
	private int avatarId;
	private String simSerial;
	private boolean customAvatar; // is this a custom avatar (true) or one of the default (false)
	private String name;
	private String password;
	private String email;
	/**
	 * No constructor sets the address, so it is null until setAddress is called.
	 */
	private PlayerNameAddress address;
	
	// custom avatar
	private Avatar customAvatarImage;
	
	// oauth
	private String oauthToken;
	/**
	 * Neither constructor sets any of the OAuth fields, so each stays null until its own setter
	 * runs.
	 */
	private String oauthApplicationId;
	private String oauthUserId;
	private Date oauthExpires;
	private Date oauthLastRefresh;

	/**
	 * Fills the avatar id and the custom-avatar flag but not name or password, which stay null.
	 */
	public Player(long playerId, int avatarId,
			String simSerial, boolean customAvatar, String email, Avatar customAvatarImage)
	{
		this.playerId=playerId;
		this.avatarId=avatarId;
		this.simSerial=simSerial;
		this.customAvatar=customAvatar;
		this.email=email;
		this.customAvatarImage = customAvatarImage;
	}
	
	/**
	 * Fills name and password instead; avatarId stays 0 and customAvatar stays false unless
	 * setAvatarId or setCustomAvatar is called afterwards.
	 */
	public Player(long playerId, String name, String password,
			String email, String simSerial, Avatar customAvatarImage)
	{
		this.playerId=playerId;
		this.name=name;
		this.password=password;
		this.email=email;
		this.simSerial=simSerial;
		this.customAvatarImage = customAvatarImage;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	public int getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(int avatarId) {
		this.avatarId = avatarId;
	}

	public String getSimSerial() {
		return simSerial;
	}

	public void setSimSerial(String simSerial) {
		this.simSerial = simSerial;
	}

	public boolean isCustomAvatar() {
		return customAvatar;
	}

	public void setCustomAvatar(boolean customAvatar) {
		this.customAvatar = customAvatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setAddress(PlayerNameAddress address) {
		this.address = address;
	}

	public PlayerNameAddress getAddress() {
		return address;
	}

	public String getOauthToken() {
		return oauthToken;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}

	public String getOauthApplicationId() {
		return oauthApplicationId;
	}

	public void setOauthApplicationId(String oauthApplicationId) {
		this.oauthApplicationId = oauthApplicationId;
	}

	public String getOauthUserId() {
		return oauthUserId;
	}

	public void setOauthUserId(String oauthUserId) {
		this.oauthUserId = oauthUserId;
	}

	public Date getOauthExpires() {
		return oauthExpires;
	}

	public void setOauthExpires(Date oauthExpires) {
		this.oauthExpires = oauthExpires;
	}

	public Date getOauthLastRefresh() {
		return oauthLastRefresh;
	}

	public void setOauthLastRefresh(Date oauthLastRefresh) {
		this.oauthLastRefresh = oauthLastRefresh;
	}

	public Avatar getCustomAvatarImage() {
		return customAvatarImage;
	}

	public void setCustomAvatarImage(Avatar customAvatarImage) {
		this.customAvatarImage = customAvatarImage;
	}	
}
