package kotlinx.serialization;

import app.descriptor.f_2;
import encoding.Encoder;

/**
 * Writes values of type T through an Encoder; its descriptor tells the shape of what it writes.
 */
public interface h_2<T> {
    f_2 getDescriptor();

    void serialize(Encoder encoder, T value);
}
