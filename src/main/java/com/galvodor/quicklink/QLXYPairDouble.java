package com.galvodor.quicklink;

/**
 * A point or offset: gaze values in percent of the screen, pupil and glint values in image
 * pixels.
 */
public class QLXYPairDouble {
	public double x;
	public double y;
}
