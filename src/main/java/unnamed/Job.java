/*
 * Downloads one url on its own thread, hands the bytes to Loader, then tells the queue the job has
 * ended. A job built with a ResourceSpec stores its result under the spec's url. One built with a
 * url and a key stores it under that key and under each key in extraKeys. The read runs
 * unsynchronized, while delivery and the finish report happen together under the shared lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

final class Job implements Runnable {

    /* Job - 在自己的线程里下载一个 url */

    String url;
    ResourceSpec spec;
    Vector extraKeys; /* 同一 url 的其他 key */
    boolean cancelled;

    private ResourceKey key;
    private Object lock;
    private Loader loader;
    private RequestQueue queue;
    private Thread thread;

    Job(Object lock, ResourceSpec spec, Loader loader, RequestQueue queue) {
        this.lock = lock;
        this.spec = spec;
        this.loader = loader;
        this.queue = queue;
    }

    Job(Object lock, String url, ResourceKey key, Loader loader, RequestQueue queue) {
        this(lock, null, loader, queue);
        this.url = url;
        this.key = key;
    }

    /* 只启动一次, 已在运行时什么也不做 */
    final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
        byte[] data = read(url != null ? url : spec.url);
        synchronized (lock) {
            // A job cancelled while it was reading returns here, storing nothing and never calling
            // onJobFinished.
            if (cancelled) return;
            if (data != null) {
                if (spec != null) {
                    loader.loaded(spec.url, data);
                } else {
                    loader.loaded(key, data);
                    if (extraKeys != null) {
                        Enumeration e = extraKeys.elements();
                        while (e.hasMoreElements()) loader.loaded(e.nextElement(), data);
                    }
                }
            }
            // This is reached after failed reads too, so an unreadable url still ends its part of
            // the round.
            queue.onJobFinished(this);
        }
    }

    /* 读不到时返回 null */
    private static byte[] read(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Malformed urls also land here, since MalformedURLException is an IOException.
            return null;
        }
    }
}
