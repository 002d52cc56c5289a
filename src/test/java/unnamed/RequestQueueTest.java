/*
 * Tests RequestQueue through a real Loader, downloading small files written to a temporary folder
 * via file: URIs. Download tests dispatch, then poll the loader until it reaches state 4, which
 * ends a round. Status strings are read under the queue monitor right after dispatch.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestQueueTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private final Loader loader = new Loader();
    private final RequestQueue queue = loader.queue;

    private String file(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.toURI().toString();
    }

    private void awaitDone() throws InterruptedException {
        // Waits at most about ten seconds, waking every 500 ms to re-check, then fails if state is
        // still not 4.
        long end = System.currentTimeMillis() + 10000;
        synchronized (loader) {
            while (loader.state != 4 && System.currentTimeMillis() < end) loader.wait(500);
        }
        assertEquals(4, loader.state);
    }

    @Test public void flagsFileKeysByBitsAndClearEmptiesThem() {
        ResourceKey a = new ResourceKey(), b = new ResourceKey();
        // Flag 1 files the key only as urgent, while 6 files it under both retry and bulk.
        queue.addKeyWithFlags(a, "u", 1);
        queue.addKeyWithFlags(b, "u", 6);
        assertEquals(2, queue.size());
        assertEquals(Arrays.asList(a), queue.urgentKeys);
        assertEquals(Arrays.asList(b), queue.retryKeys);
        assertEquals(Arrays.asList(b), queue.bulkKeys);
        queue.clear();
        assertTrue(queue.urgentKeys.isEmpty() && queue.retryKeys.isEmpty() && queue.bulkKeys.isEmpty());
    }

    @Test public void keysWaitForTheCssQueue() throws Exception {
        // Before any CSS is enqueued the count is -1, and it returns to -1 once the round ends.
        assertEquals(-1, queue.getQueuedCount());
        String css = file("a.css", "a");
        queue.enqueue(css, null);
        assertEquals(1, queue.getQueuedCount());
        queue.enqueue(file("b.css", "bb"), null);
        assertEquals(2, queue.getQueuedCount());
        ResourceKey k = new ResourceKey();
        loader.request(k, file("c.txt", "ccc"));
        // The key is not on the queue, which still holds just the two CSS entries.
        assertEquals(2, queue.size()); /* 被 Loader 暂存 */
        queue.dispatch();
        awaitDone();
        assertEquals(-1, queue.getQueuedCount());
        assertEquals(1, loader.get(css).length);
        // The held key was still fetched, so the Loader handed it to the queue during the round.
        assertEquals(3, loader.get(k).length);
    }

    @Test public void dispatchRunsTwoAndQueuesTheRest() throws Exception {
        String a = file("a.css", "a"), b = file("b.css", "b"), c = file("c.css", "c");
        queue.enqueue(a, "screen");
        queue.enqueue(b, "screen");
        queue.enqueue(c, null);
        String status;
        synchronized (queue) {
            queue.dispatch();
            status = queue.toString();
        }
        // Two jobs run and the third CSS waits; a null media leaves the default "all".
        assertEquals("---- Running ----\n#1: CSS - " + a + " (text/css, screen)\n#2: CSS - " + b
                + " (text/css, screen)\nQueue:\n#1: CSS - " + c + " (text/css, all)\n---- count:2 ----\n", status);
        awaitDone();
        assertNotNull(loader.get(c));
    }

    @Test public void keysOfOneUrlShareOneJob() throws Exception {
        ResourceKey k1 = new ResourceKey(), k2 = new ResourceKey(), k3 = new ResourceKey();
        String u = file("u.txt", "uu");
        queue.addKey(k1, u);
        queue.addKey(k2, u);
        queue.addKey(k3, file("v.txt", "v"));
        synchronized (queue) {
            queue.dispatch();
            // Three keys over two urls give two jobs, so nothing is left queued.
            assertTrue(queue.toString().endsWith("Queue:\n---- count:2 ----\n"));
        }
        awaitDone();
        assertEquals(2, loader.get(k1).length);
        // Both keys of u receive the very same array from the single job.
        assertSame(loader.get(k1), loader.get(k2));
        assertEquals(1, loader.get(k3).length);
    }

    @Test public void unreadableUrlStillEndsTheRound() throws Exception {
        ResourceKey k = new ResourceKey();
        queue.addKey(k, new File(dir.getRoot(), "none").toURI().toString());
        queue.dispatch();
        awaitDone();
        // The missing file reads as null, yet the round still reaches state 4.
        assertNull(loader.get(k));
    }

    @Test public void dispatchWithNothingSetsStateFour() {
        queue.dispatch();
        // With nothing to run, state 4 is set before dispatch returns, with no waiting.
        assertEquals(4, loader.state);
    }

    @Test(timeout = 10000) public void cancelledJobDeliversAndReportsNothing() throws Exception {
        String css = file("a.css", "a");
        queue.enqueue(css, null);
        Thread job = null;
        synchronized (queue) {
            queue.dispatch();
            while (job == null) job = blockedJobThread(); /* 已读完, 等待队列的锁 */
            queue.clear();
        }
        job.join(10000);
        // Clearing the queue while the job was blocked left nothing stored and the count back at
        // -1.
        assertNull(loader.get(css));
        assertEquals(-1, queue.getQueuedCount());
    }

    private static Thread blockedJobThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            StackTraceElement[] s = t.getStackTrace();
            // A blocked thread whose top frame is in Job is taken to be the waiting download.
            if (t.getState() == Thread.State.BLOCKED && s.length > 0 && s[0].getClassName().equals("unnamed.Job")) return t;
        }
        return null;
    }
}
