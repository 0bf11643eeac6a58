package com.galvodor.quicklink;

/**
 * Offset of the gaze from its target in percent of the screen, and its length.
 */
public class QLCalibrationScore {
	public float x;
	public float y;
	public float score;
}
