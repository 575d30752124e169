package com.connection.connect;

import app.logging.Logger;
import app.thread.ResultThread;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the connection's input stream and hands each chunk to the connection's dispatcher
 * (readData), which queues it for framing. End of stream or a read error ends the connection
 * unless it is already being destroyed. The callback runs when reading stops.
 */
public class StreamReader extends ResultThread {

    public final Connection connection;
    public final InputStream input;
    public final Connection.Callback onStop;
    public final Logger log;
    public final ConnectionBuffer readBuffer = new ConnectionBuffer(16384);

    public StreamReader(String name, Connection connection, InputStream input, Connection.Callback onStop, Logger log) {
        super(name);
        this.connection = connection;
        this.input = input;
        this.onStop = onStop;
        this.log = log;
    }

    @Override
    public void execute() {
        byte[] chunk = new byte[16384];
        String reason = null;
        try {
            while (isRunning() && !isInterrupted()) {
                int n = input.read(chunk);
                if (n < 0) {
                    reason = "connection closed by server";
                    break;
                }
                if (n == 0) {
                    continue;
                }
                DispatcherThread dispatcher = connection.dispatcher;
                boolean more;
                synchronized (readBuffer) {
                    readBuffer.append(chunk, 0, n);
                }
                more = dispatcher != null && dispatcher.readData(readBuffer);
                if (!more) {
                    reason = "dispatcher stopped";
                    break;
                }
            }
        } catch (IOException e) {
            reason = "read error: " + e;
        } finally {
            onStop.call();
        }
        if (reason != null && isRunning() && !connection.isDestroyedFlag()) {
            log.warning(getName() + ": " + reason);
            connection.disconnect(connection.newError(reason));
        }
    }
}
