package com.galvodor.etclientapi;

/**
 * A calibration target; x and y in percent of the screen.
 */
public class ETCalibrationTarget {
    public int id;
    public float x;
    public float y;
}
