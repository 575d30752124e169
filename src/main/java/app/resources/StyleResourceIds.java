/*
 * Holds one resource id, 0x7F140001, outside the 0x7F08 range of ResourceIds.
 */
package app.resources;

public abstract class StyleResourceIds {
	public static final int styleResource = 2132017153;
}
