package com.galvodor.etclientapi;

/**
 * Camera image data of a frame, without pixels.
 */
public class ETImageData {
    public int frameNumber;
    public int width;
    public int height;
    public double timestamp;
    public int gain;
    public double scaleFactor;
}
