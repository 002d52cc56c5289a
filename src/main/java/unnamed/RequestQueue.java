/*
 * Queues download jobs for a Loader and runs them in small batches. Keys registered through addKey
 * are held by URL until dispatch, which starts waiting jobs first and, only when none wait, groups
 * the held keys so each distinct URL becomes one job carrying any further keys. Each finishing job
 * calls onJobFinished, which hands its slot to the next waiting job or, once no slots remain
 * active, regroups newly held keys or sets the loader state to 4. queueState separately counts the
 * jobs added by enqueue, and its return to zero flushes and notifies the loader. Every method that
 * changes state is synchronized on the queue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RequestQueue {

    /* RequestQueue - 为 Loader 排队并分批运行下载任务. */

    private static int defaultLimit = 2;

    private Vector jobs = new Vector();/* Waiting */
    private Vector running = new Vector();

    /* 按标志分类的 key: 1 - urgent, 2 - retry, 4 - bulk */

    Vector urgentKeys  = new Vector();
    Vector retryKeys   = new Vector(); /* 重试队列 */
    Vector bulkKeys    = new Vector(); /* 批量队列  */

    private Hashtable pendingKeys = new Hashtable();

	private int active; /* 正在活动的任务数 */

    /**
     * Starting at -1, the first enqueue steps it to 0 and then 1, so while busy it equals the
     * number of outstanding enqueued jobs.
     */
    private int queueState = -1;/* enqueue 的 CSS 任务数, -1 表示空闲 */
   
    private boolean closed;
    private Loader loader;
    
    RequestQueue(Loader cb) {
        this.loader = cb;
    }

    final synchronized void addKey(ResourceKey k, String url) {
        pendingKeys.put(k, url);
    }
    
    final synchronized void addKeyWithFlags(ResourceKey k, String url, int flags) {
    	addKey(k, url);
        // Each bit is tested on its own, so flags 3 puts the key in both the retry and urgent
        // lists while pendingKeys still holds it once.
        if ((flags & 2) != 0) retryKeys.addElement(k);
        if ((flags & 1) != 0) urgentKeys.addElement(k);
        if ((flags & 4) != 0) bulkKeys.addElement(k);
    }

    final synchronized void enqueue(String url, String mediatype) {
        ResourceSpec spec = new ResourceSpec(url, ResourceSpec.DEFAULT_TYPE);
        if (mediatype != null) spec.setMediaType(mediatype);
        Job job = new Job(this, spec, loader, this);
        jobs.addElement(job);
        if (queueState == -1) {
            queueState++;
        }
        queueState++;
    }

    final synchronized int getQueuedCount() {
        return queueState;
    }


    final int size() {
        // Counts held keys plus waiting jobs; running jobs are not included, and the read is not
        // synchronized.
        return pendingKeys.size() + jobs.size();
    }

    final synchronized void dispatch() {/* 先启动等待中的任务, 没有则对收集到的 key 按 url 分组 */
        if(!promoteBatch()){
        	groupPending();
        }
    }
    
    private synchronized void groupPending() {
    	// Emptying jobs keeps each URL's index in urlJobs equal to its job's index in jobs, which
    	// the lookup below relies on.
    	jobs.removeAllElements();
        Vector urlJobs = new Vector();

        Enumeration keys = pendingKeys.keys();
        while (keys.hasMoreElements()) {
            ResourceKey k = (ResourceKey)keys.nextElement();
            String url= (String)pendingKeys.get(k);
            int i;
            // Keys A and B that both map to URL u yield one job created for A, with B added to its
            // extraKeys.
            if ((i = urlJobs.indexOf(url)) != -1) {
                Job job = (Job)jobs.elementAt(i);
                if (job.extraKeys == null) job.extraKeys = new Vector();
                job.extraKeys.addElement(k); /* 同一 url 的 key 合并到一个任务 */
            }
            else {
            	Job job = new Job(this, url, k, loader, this);
                jobs.addElement(job);
                urlJobs.addElement(url);
            }
        }
        // A fresh table means keys added from here on wait for the next grouping round.
        pendingKeys = new Hashtable();
        // If no keys were held, no job exists to start and the loader is set to state 4.
        if(!promoteBatch()){
	        loader.setState(4);
        }
    }

    /* 将最多 defaultLimit 个等待任务移入 running 并启动 running 中的任务 */
    private synchronized boolean promoteBatch() {
    	// With 5 jobs waiting and a limit of 2, two jobs move to running; afterwards start is
    	// called on every job in running, and true is returned if any moved.
    	int stopAt = Math.min(this.jobs.size(), defaultLimit);

        for (int i = 0; i < stopAt; i++) {
            Job job = (Job)jobs.firstElement();
            jobs.removeElementAt(0);
            running.addElement(job);
            active ++;
        }
        
        Enumeration jobEnum = running.elements();
        while (jobEnum.hasMoreElements()) {
            Job job = (Job)jobEnum.nextElement();
            job.start();
        }
        return stopAt > 0;
    }

    private static int batchSize = 2;

    /*
     * 当下载完毕, Job会从此任务列表中移走
     */
    final synchronized void onJobFinished(Job job) {
    	// Only jobs that carry a spec count against queueState.
    	if(job.spec != null){
    		queueState--;
    	}
    	if(queueState == 0){
    		queueState = -1;
            loader.flushPending();
            loader.notifyEmpty();
    	}
    	running.removeElement(job);
        // The next waiting job takes over the finished job's slot, so active drops only when
        // nothing waits.
        if (jobs.size() > 0) {
            Job nextJob = (Job)jobs.firstElement();
            jobs.removeElementAt(0);
            running.addElement(nextJob);
            nextJob.start();
        }else{
        	active --;
        }
        if(active == 0){
        	if(pendingKeys.size() == 0){
        		loader.setState(4);
        	}else{
        		groupPending();
        	}
        }
    }

    
    /**
     * Running jobs are only flagged as cancelled, not removed from their work; held keys in
     * pendingKeys are kept.
     */
    final synchronized void clear() {
    	jobs.removeAllElements();
    	Enumeration jEnum = running.elements();
        while (jEnum.hasMoreElements()) {
        	Job job = (Job)jEnum.nextElement();
            job.cancelled = true;
        }
        running.removeAllElements();
        retryKeys.removeAllElements();
        urgentKeys.removeAllElements();
        bulkKeys.removeAllElements();
        active = 0;
        queueState = -1;
        closed = false;
    }

  
    public final String toString() {
        String retval = "---- Running ----\n";
        int i = 1;
        Enumeration jobEnum = running.elements();
        while (jobEnum.hasMoreElements()) {
            Job job = (Job)jobEnum.nextElement();
            if (job.url != null) {
                retval = retval + "#" + i + ": " + job.url + "\n";
            } else {
                // A job without a URL is listed as CSS and described by its spec.
                retval = retval + "#" + i + ": CSS - " + job.spec.describe() + "\n";
            }
            i++;
        }
        i = 1;
        retval = retval + "Queue:\n";
        
        jobEnum = jobs.elements();
        while (jobEnum.hasMoreElements()) {
        	Job job = (Job)jobEnum.nextElement();
            if (job.url != null) {
                retval = retval + "#" + i + ": " + job.url + "\n";
            }
            else {
                retval = retval + "#" + i + ": CSS - " + job.spec.describe() + "\n";
            }
            i++;
        }

        retval = retval + "---- count:" + active + " ----\n";
        return retval;
    }
}
