package com.galvodor.quicklink;

/**
 * Indicator light: 0 left, 1 right.
 */
public class QLIndicatorType extends QLInt {
}
