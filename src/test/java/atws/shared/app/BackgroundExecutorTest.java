/*
 * Submits a job that blocks until a second job has run. If the executor ran jobs one at a time,
 * the first job's three-second wait would expire and the final assertion would fail.
 */
package atws.shared.app;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BackgroundExecutorTest {

    /** A slow job does not hold up the next one: the pool runs two at a time. */
    @Test
    public void secondJobRunsWhileFirstWaits() throws Exception {
        CountDownLatch secondRan = new CountDownLatch(1);
        CountDownLatch firstDone = new CountDownLatch(1);
        // A one-element array lets the lambda write its result back. The countDown on firstDone
        // makes that write visible to the test thread after await returns.
        boolean[] sawSecond = new boolean[1];
        BackgroundExecutor.getInstance().execute(() -> {
            try {
                sawSecond[0] = secondRan.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; sawSecond then stays false, and the test fails.
                Thread.currentThread().interrupt();
            }
            firstDone.countDown();
        });
        BackgroundExecutor.getInstance().execute(secondRan::countDown);
        // The ten-second bound stops a stuck first job from hanging the test.
        assertTrue(firstDone.await(10, TimeUnit.SECONDS));
        assertTrue("the second job ran while the first waited", sawSecond[0]);
    }
}
