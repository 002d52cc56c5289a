/*
 * Downloads the command-line urls through Loader, prints the queue status right after dispatch,
 * waits for the loader to reach state 4, then reports a byte count or a failure for each url.
 */
package unnamed;

final class Example {

    /* Example - 通过 Loader 下载命令行给出的 url */

    public static void main(String[] args) throws InterruptedException {
        Loader loader = new Loader();
        RequestQueue queue = loader.queue;
        Object[] ids = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i].endsWith(".css")) {
                queue.enqueue(args[i], "screen");
                // A CSS result is stored under its url, so the url itself is the id used to look
                // it up.
                ids[i] = args[i];
            }
        }
        for (int i = 0; i < args.length; i++) {
            if (ids[i] == null) {
                ResourceKey k = new ResourceKey();
                loader.request(k, args[i]);
                ids[i] = k;
            }
        }
        synchronized (queue) {
            queue.dispatch();
            System.out.print(queue);
        }
        // The loop re-checks state after every wake, since notifyAll also fires without state
        // reaching 4.
        synchronized (loader) {
            while (loader.state != 4) loader.wait();
        }
        for (int i = 0; i < args.length; i++) {
            byte[] bytes = loader.get(ids[i]);
            System.out.println(args[i] + (bytes != null ? ": " + bytes.length + " bytes" : ": could not be loaded"));
        }
    }
}
