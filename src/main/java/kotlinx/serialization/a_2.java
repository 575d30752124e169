package kotlinx.serialization;

import app.descriptor.f_2;

/**
 * Reads values of type T; its descriptor tells the shape of what it reads.
 */
public interface a_2<T> {
    f_2 getDescriptor();
}
