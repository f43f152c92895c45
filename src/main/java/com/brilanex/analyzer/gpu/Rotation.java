package com.brilanex.analyzer.gpu;

/**
 * Rotation of the camera image relative to the display.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
