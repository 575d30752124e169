package com.connection.connect;

import app.thread.DumpableThread;

import fix.session.FixMessageParser;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sender thread of a connection: writes queued messages in order. Text frames get their length
 * filled in (FixMessageParser.writeLength) and go out through the dispatcher's writeData; raw
 * messages are written as they are. shutdown() lets the queue drain, then wakes whoever waits on
 * the connection for the flush.
 */
public class TradePageCounterAdapter extends DumpableThread {

    public final Connection connection;
    public final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    public volatile boolean flushAndDie;

    public TradePageCounterAdapter(Connection connection) {
        super("Sender-" + connection.getId());
        this.connection = connection;
    }

    public void send(Message msg) {
        queue.add(msg);
    }

    public boolean isFlushPending() {
        return flushAndDie || !queue.isEmpty();
    }

    public void shutdown() {
        flushAndDie = true;
        interruptIfIdle();
    }

    public final void interruptIfIdle() {
        if (queue.isEmpty()) {
            super.interrupt();
        }
    }

    @Override
    public void runBody() {
        try {
            while (isRunning()) {
                Message msg = flushAndDie ? queue.poll() : queue.take();
                if (msg == null) {
                    break;
                }
                if (!write(msg)) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // stopped while waiting: the remaining queue is dropped unless flushing
            while (flushAndDie && !queue.isEmpty()) {
                if (!write(queue.poll())) {
                    break;
                }
            }
        } finally {
            synchronized (connection) {
                connection.notifyAll();
            }
        }
    }

    /** Writes one message; false when the connection could not take it. */
    public final boolean write(Message msg) {
        if (msg instanceof OutgoingMessage) {
            ((OutgoingMessage) msg).prepare();
        }
        byte[] bytes;
        if (msg instanceof RawMessage) {
            bytes = ((RawMessage) msg).getBytes();
        } else {
            bytes = msg.getMessage().getBytes(StandardCharsets.UTF_8);
            if (bytes.length >= 8 && bytes[0] == '#' && bytes[1] == '%' && bytes[2] == '#' && bytes[3] == '%') {
                FixMessageParser.writeLength(bytes, true);
            }
        }
        // sensitive messages (logon, tokens) are written without logging their text
        boolean logIt = !(msg instanceof OutgoingMessage && ((OutgoingMessage) msg).isSensitive());
        DispatcherThread dispatcher = connection.dispatcher;
        boolean ok = dispatcher != null
                ? dispatcher.writeData(bytes, bytes.length, logIt)
                : connection.writeBytes(bytes, String.valueOf(msg), logIt);
        if (msg instanceof OutgoingMessage) {
            ((OutgoingMessage) msg).markSent(ok);
        }
        return ok;
    }
}
