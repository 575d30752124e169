package com.lanlazo.renbedex.camera.a;

/**
 * Hardware level of a camera (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL), from the
 * least to the most capable; EXTERNAL is a camera plugged in from outside.
 */
public enum d_2 {
    LEGACY,
    LIMITED,
    FULL,
    LEVEL_3,
    EXTERNAL
}
