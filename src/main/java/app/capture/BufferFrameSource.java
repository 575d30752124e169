/*
 * Tag implementation that only holds the FrameSession it was given.
 */
package app.capture;

public final class BufferFrameSource implements Tag {
    public final FrameSession session;

    public BufferFrameSource(FrameSession session) {
        this.session = session;
    }
}
