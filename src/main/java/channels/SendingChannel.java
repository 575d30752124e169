package channels;

import kotlinx.coroutines.channels.SendChannel;

/**
 * A channel that values are sent to: the coroutine library's SendChannel.
 */
public interface SendingChannel<E> extends SendChannel<E> {
}
