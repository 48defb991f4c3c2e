/*
 * Holds a player's first and last name and a one-line postal address (street, city, state, zip,
 * country code) as strings. The fields are exposed only through getters.
 */
package com.norrato.cribbage.model;

/**
 * A player's name and postal address, as the server keeps it (PlayerUpdateTask, ConnectionHandler.sendSaveAddress).
 */
public class PlayerNameAddress {
	private String firstName;
	private String lastName;
	private String address1;
	private String city;
	private String stateStr;
	private String zip;
	private String countryCode;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getAddress1() {
		return address1;
	}

	public String getCity() {
		return city;
	}

	public String getStateStr() {
		return stateStr;
	}

	public String getZip() {
		return zip;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
