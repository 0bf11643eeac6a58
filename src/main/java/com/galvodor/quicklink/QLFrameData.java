package com.galvodor.quicklink;

/**
 * One tracker frame. Every part is built with the frame, so callers fill and read it at once.
 */
public class QLFrameData {
	public QLImageData imageData = new QLImageData();
	public QLEyeData leftEye = new QLEyeData();
	public QLEyeData rightEye = new QLEyeData();
	public QLWeightedGazePoint weightedGazePoint = new QLWeightedGazePoint();
	public double focus;
	public double distance;
	public QLDevice device;

	public static class QLEyeData {
		public boolean calibrated;
		public boolean found;
		public double pupilDiameter;
		public QLXYPairDouble pupil = new QLXYPairDouble();
		public QLXYPairDouble glint0 = new QLXYPairDouble();
		public QLXYPairDouble glint1 = new QLXYPairDouble();
		public QLXYPairDouble gazePoint = new QLXYPairDouble();
	}

	/**
	 * Gaze of both eyes together, in percent of the screen.
	 */
	public static class QLWeightedGazePoint {
		public boolean valid;
		public double x;
		public double y;
		public double leftWeight;
		public double rightWeight;
	}
}
