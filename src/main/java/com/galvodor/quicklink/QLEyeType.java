package com.galvodor.quicklink;

/**
 * Eye: 0 left, 1 right.
 */
public class QLEyeType extends QLInt {
	public QLEyeType(int value) {
		super(value);
	}
}
