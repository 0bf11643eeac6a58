/*
 * Gives an eye code its own subtype of ETInt; the value passes straight up.
 */
package com.galvodor.etclientapi;

/**
 * Eye: 0 left, 1 right.
 */
public class ETEyeType extends ETInt {
    public ETEyeType(int value) {
        super(value);
    }
}
