/*
 * Names twelve document checks, covering corners, distance, lighting, angle, sharpness, bounds,
 * contrast, background, glare, type and extraction.
 */
package com.lanlazo.renbedex.core;

public enum DocumentIqaCheck {
    FOUR_CORNER_CONFIDENCE,
    CLOSE_ENOUGH,
    NOT_TOO_BRIGHT,
    NOT_TOO_DARK,
    GOOD_ANGLE,
    SHARP_ENOUGH,
    WITHIN_BOUNDS,
    GOOD_CONTRAST,
    PLAIN_BACKGROUND,
    NO_GLARE,
    CORRECT_DOCUMENT,
    EXTRACTION_CONFIDENCE
}
