package com.galvodor.quicklink;

/**
 * A calibration target; x and y in percent of the screen.
 */
public class QLCalibrationTarget {
	public int id;
	public float x;
	public float y;
}
