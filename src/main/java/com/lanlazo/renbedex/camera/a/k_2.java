/*
 * Lists three focus modes: automatic, continuous for video and continuous for pictures.
 */
package com.lanlazo.renbedex.camera.a;

public enum k_2 {
    AUTO_FOCUS,
    CONTINUOUS_VIDEO_FOCUS,
    CONTINUOUS_PICTURE_FOCUS
}
