/*
 * Names six face checks: presence, single face, angle, distance, bounds and open eyes.
 */
package com.lanlazo.renbedex.core;

public enum FaceIqaCheck {
    FACE_PRESENT,
    SINGLE_FACE,
    GOOD_ANGLE,
    FACE_CLOSE_ENOUGH,
    FACE_WITHIN_BOUNDS,
    EYES_OPEN
}
