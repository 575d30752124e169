package app.thread;

import static org.junit.Assert.assertTrue;

import app.logging.FlagSet;
import org.junit.Test;

public class ResultThreadTest {

    /** A listener set while the worker is in finish, after it read no listener, is still told. */
    @Test
    public void listenerSetAsTheRunEndsIsTold() throws Exception {
        FlagSet done = new FlagSet() {};
        ResultThread worker = new ResultThread("result-test") {
            boolean listenerSet;

            @Override
            public void execute() {
            }

            @Override
            public void onFinished() {
                if (!listenerSet) {
                    listenerSet = true;
                    setListener(done, 4); // the worker is still alive here
                }
            }
        };
        worker.start();
        worker.join(10_000);
        assertTrue("the completion flag", done.hasAll(4));
    }
}
