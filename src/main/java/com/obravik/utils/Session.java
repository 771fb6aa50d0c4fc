package com.obravik.utils;

/**
 * State kept for the life of the process.
 */
public class Session {
	/**
	 * The user's last known position. A latitude of 0 means no position is known yet.
	 */
	public static double userLatitude;
	public static double userLongitude;

	/**
	 * True until the first login of this run sends the user on from the account screen to the
	 * course list.
	 */
	public static boolean firstTimeAccount = true;
}
