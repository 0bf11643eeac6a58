package com.galvodor.quicklink;

import java.nio.ByteBuffer;

/**
 * Camera image of a frame; pixelData holds one byte per pixel.
 */
public class QLImageData {
	public int frameNumber;
	public int width;
	public int height;
	public double timestamp;
	public int gain;
	public double scaleFactor;
	public ByteBuffer pixelData;
}
