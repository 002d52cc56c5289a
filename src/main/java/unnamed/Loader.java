/*
 * Owns the RequestQueue and keeps downloaded bytes keyed by ResourceKey or by CSS url. While CSS
 * downloads are queued, it parks key requests until the queue calls flushPending. Waiters
 * synchronize on the Loader and loop on state.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

final class Loader {

    /* Loader - 拥有 RequestQueue, 保存下载到的数据 */

    final RequestQueue queue = new RequestQueue(this);
    int state;

    private Hashtable data = new Hashtable();  /* ResourceKey 或 CSS url -> byte[] */
    private Hashtable held = new Hashtable();  /* CSS 未完成时暂存的请求: ResourceKey -> url */

    /* CSS 排队时先暂存, 否则直接交给队列 */
    final void request(ResourceKey k, String url) {
        synchronized (queue) {
            // getQueuedCount is above zero only while CSS is queued; the tests show it is -1 when
            // none has been enqueued.
            if (queue.getQueuedCount() > 0) {
                held.put(k, url);
            } else {
                queue.addKey(k, url);
            }
        }
    }

    /* 由 RequestQueue 在持有其锁时调用 */
    final void flushPending() {
        Enumeration keys = held.keys();
        while (keys.hasMoreElements()) {
            ResourceKey k = (ResourceKey)keys.nextElement();
            queue.addKey(k, (String)held.get(k));
        }
        // The map is cleared only after every entry is on the queue, so no request is moved twice.
        held.clear();
    }

    final synchronized void loaded(Object id, byte[] bytes) {
        data.put(id, bytes);
    }

    final synchronized byte[] get(Object id) {
        return (byte[])data.get(id);
    }

    final synchronized void notifyEmpty() {
        notifyAll();
    }

    final synchronized void setState(int state) {
        this.state = state;
        notifyAll();
    }
}
