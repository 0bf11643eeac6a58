package com.galvodor.quicklink;

/**
 * Mode of an indicator light.
 */
public class QLIndicatorMode extends QLInt {
}
