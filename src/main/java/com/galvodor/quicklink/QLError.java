package com.galvodor.quicklink;

/**
 * Error code of the last request: 0 ok, 1 transport not ready, 3 send timeout, 4 device error,
 * 5 timeout, 7 invalid argument, 8 no calibration started, 10 bad calibration file.
 */
public class QLError extends QLInt {
	public QLError() {
		super();
	}

	public QLError(int value) {
		super(value);
	}

	public void set(QLError error) {
		set(error.get());
	}
}
