package com.galvodor.etclientapi;

/**
 * One tracker frame: gaze in percent of the screen, pupils and glints in image pixels. Every part
 * is built with the frame.
 */
public class ETFrameData {
    public ETImageData imageData = new ETImageData();
    public ETEyeData leftEye = new ETEyeData();
    public ETEyeData rightEye = new ETEyeData();
    public ETWeightedGazePoint weightedGazePoint = new ETWeightedGazePoint();
    public double focus;
    public double distance;

    public static class ETPoint {
        public double x;
        public double y;
    }

    public static class ETEyeData {
        public boolean calibrated;
        public boolean found;
        public double pupilDiameter;
        public ETPoint pupil = new ETPoint();
        public ETPoint glint0 = new ETPoint();
        public ETPoint glint1 = new ETPoint();
        public ETPoint gazePoint = new ETPoint();
    }

    public static class ETWeightedGazePoint {
        public boolean valid;
        public double x;
        public double y;
        public double leftWeight;
        public double rightWeight;
    }
}
