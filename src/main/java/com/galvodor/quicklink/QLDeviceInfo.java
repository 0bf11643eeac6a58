/*
 * Plain record of a device's sensor size, serial number, model name and firmware version.
 */
package com.galvodor.quicklink;

public class QLDeviceInfo {
	public int sensorWidth;
	public int sensorHeight;
	public String serialNumber;
	public String modelName;
	public String firmwareVersion;
}
