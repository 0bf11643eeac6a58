/*
 * Carries one device's serial number as a single public string.
 */
package com.galvodor.etclientapi;

public class ETDeviceInfo {
    public String serialNumber;
}
