/*
 * Empty abstract type declared Closeable and Flushable, which leaves close and flush to its
 * subclasses.
 */
package app.http;

import java.io.Closeable;
import java.io.Flushable;

public abstract class StreamSink implements Closeable, Flushable {
}
