package net.talriria.renbedex.iad;

/**
 * How much a liveness record carries: the small one leaves out the preview steps and regions.
 */
public enum PayloadSize {
    Small,
    Normal
}
