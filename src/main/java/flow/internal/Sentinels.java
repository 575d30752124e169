/*
 * Three shared SymbolMarker objects, each labelled with its own name and distinct by reference.
 */
package flow.internal;

import coroutines.SymbolMarker;

public abstract class Sentinels {

	public static final SymbolMarker NULL = new SymbolMarker("NULL");

	public static final SymbolMarker UNINITIALIZED = new SymbolMarker("UNINITIALIZED");

	public static final SymbolMarker DONE = new SymbolMarker("DONE");
}
