package com.connection.auth2;

import app.logging.LogBridge;

/**
 * The server's authentication result (class id 1693). Layout from the class id on: class id,
 * result code (0 accepted, any other value rejected).
 */
public class ServerAuthMessage {

    public int classId;
    public int resultCode = -1;
    public boolean parsed;

    /** Reads the packet whose class id starts at offset; len is the number of valid bytes. */
    public void parse(int len, byte[] data, int offset) {
        parsed = false;
        if (data == null || offset < 0 || len > data.length || len < offset + 8) {
            return;
        }
        classId = ByteDecoder.toInt(data, offset);
        resultCode = ByteDecoder.toInt(data, offset + 4);
        parsed = true;
    }

    public boolean isAccepted() {
        return parsed && resultCode == 0;
    }

    /** Logs the result of the farm authentication. */
    public void process() {
        if (isAccepted()) {
            LogBridge.info("farm authentication accepted");
        } else {
            LogBridge.warn("farm authentication rejected, result " + resultCode);
        }
    }
}
