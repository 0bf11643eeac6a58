package com.galvodor.quicklink;

/**
 * Device status: 0 disconnected, 1 stopped, 2 ready, 3 started.
 */
public class QLDeviceStatus extends QLInt {
	public QLDeviceStatus(int value) {
		super(value);
	}
}
