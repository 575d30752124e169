package net.talriria.face.iad.capture.internal;

/**
 * Where the regions cut from a frame for a capture request lie: one in the centre, one at each
 * corner, or a three by three grid.
 */
public enum n2_2 {
    Center,
    Corners,
    Grid
}
