/*
 * Serializable holder for a driver number and a password, both null until set through the setters.
 */
package com.pelvenia.mitgun.util;

import java.io.Serializable;

/**
 * The credentials of the user.
 */
public class UserLoginCredentials implements Serializable
{
	/**
	 * Fixed so serialized copies still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1094137702310806928L;
	
	/**
	 * The number of the driver
	 */
	private String driverNo = null;
	
	/**
	 * The user password
	 */
	private String driverPassword = null;
	
	public UserLoginCredentials() {
	}
	
	public void setDriverNo(String driverNo) {
		this.driverNo = driverNo;
	}
	
	public String getDriverNo() {
		return this.driverNo;
	}
	
	public void setDriverPassword(String driverPassword) {
		this.driverPassword = driverPassword;
	}
	
	public String getDriverPassword() {
		return this.driverPassword;
	}
}
