package com.galvodor.quicklink;

/**
 * Calibration procedure: 0 five targets, 1 nine targets, 2 sixteen targets.
 */
public class QLCalibrationType extends QLInt {
	public QLCalibrationType(int value) {
		super(value);
	}
}
