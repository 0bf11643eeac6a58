package com.galvodor.etclientapi;

/**
 * Offset of the gaze from its target in percent of the screen, and its length.
 */
public class ETCalibrationScore {
    public float x;
    public float y;
    public float score;
}
