package com.galvodor.quicklink;

/**
 * Status of a calibration target: 0 done, 1 calibrating, 2 left eye not found, 3 right eye not
 * found, 4 both eyes not found.
 */
public class QLCalibrationTargetStatus extends QLInt {
	public QLCalibrationTargetStatus(int value) {
		super(value);
	}
}
