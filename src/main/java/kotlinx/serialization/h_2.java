package kotlinx.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import encoding.Encoder;

/**
 * Writes values of type T through an Encoder; its descriptor tells the shape of what it writes.
 */
public interface h_2<T> {
    SerialDescriptor getDescriptor();

    void serialize(Encoder encoder, T value);
}
