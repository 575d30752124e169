/*
 * Declares JNI bindings for a native spike normalizer: new_SpikeNormalizer returns a long handle
 * that the other three methods take as peer.
 */
package com.lanlazo.renbedex.document.internal;

final class SpikeNormalizerSwigModuleJNI {

    public static final SpikeNormalizerSwigModuleJNI a = new SpikeNormalizerSwigModuleJNI();

    public SpikeNormalizerSwigModuleJNI() {
    }

    public final native boolean SpikeNormalizer_isSpike(long peer, SpikeNormalizer instance, int value);

    public final native void SpikeNormalizer_resetCount(long peer, SpikeNormalizer instance);

    public final native void delete_SpikeNormalizer(long peer);

    public final native long new_SpikeNormalizer(int size, int tolerance);
}
