/*
 * Enumerates three states: NONE, RUNNING and COMPLETE.
 */
package com.lanlazo.renbedex.controller.a;

public enum y {
    NONE,
    RUNNING,
    COMPLETE
}
