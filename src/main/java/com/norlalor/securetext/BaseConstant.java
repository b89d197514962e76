/*
 * Shared static values: a flag for whether a chat screen is in front, the key sent to the billing
 * library, the push API key, and the two service URLs.
 */
package com.norlalor.securetext;

public class BaseConstant {

	/**
	 * ChatActivity sets this in onResume and clears it in onPause.
	 */
	public static boolean isAnyActivityInFront = false;

	// Placeholder, not a working key: the Play billing licence key is not part of the source
	public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
	// Placeholder for the GCM server API key sent with each push
	public static final String GCM_API_KEY = "YOUR_GCM_API_KEY";

	// Service addresses; runs and tests point them at the stand-in server on this machine
	public static String COUNTRY_URL = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
	public static String GCM_SEND_URL = "https://android.googleapis.com/gcm/send";
}
