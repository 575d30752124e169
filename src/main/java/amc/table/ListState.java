/*
 * States a list view can be in: empty, loading, loaded or error.
 */
package amc.table;

public enum ListState {
    EMPTY,
    LOADING,
    LOADED,
    ERROR
}
