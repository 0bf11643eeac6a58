package com.galvodor.quicklink;

public class QLApi {
	/**
	 * The version this API reports; EyeOnAirCommand.GetVersionInfo sends the same string.
	 */
	public static String getVersion() {
		return "2022.1.0.ALPHA";
	}
}
