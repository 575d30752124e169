/*
 * Declares an empty abstract class with no members of its own.
 */
package com.lanlazo.renbedex.core;

public abstract class g_2 {
}
