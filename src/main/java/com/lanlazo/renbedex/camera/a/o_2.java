/*
 * Enumerates three shape constants: triangle, rectangle and full rectangle.
 */
package com.lanlazo.renbedex.camera.a;

public enum o_2 {
    TRIANGLE,
    RECTANGLE,
    FULL_RECTANGLE
}
