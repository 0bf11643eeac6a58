package com.galvodor.quicklink;

/**
 * Transport switch read by QLDevice, eyetechAPI and ServiceSim: true sends every request through
 * EyeOnAirCommand and ETClient, false through the USB device.
 */
class eyetechMessages {
	static boolean EyeOnAir_Platform = true;
}
