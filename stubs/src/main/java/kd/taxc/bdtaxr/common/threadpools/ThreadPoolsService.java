// Stand-in for the shared tax module (kd.taxc.bdtaxr): the shared thread pool, a real executor.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

/**
 * A cached pool of daemon threads: tasks that wait on tasks they submitted themselves (an engine
 * task that fans out batches) cannot starve it.
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private final AtomicInteger count = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "taxc-pool-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ThreadPoolsService() {
    }

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** Runs every batch of the task in the background. */
    public List<Future<Object>> submit(Task task) {
        return submitReturnFuture(task);
    }

    /** Runs every batch of the task; one future per batch, holding what executor returned. */
    @SuppressWarnings("unchecked")
    public List<Future<Object>> submitReturnFuture(Task task) {
        List<Future<Object>> futures = new ArrayList<>();
        List<Object> batches = task.getValue();
        if (batches != null) {
            for (Object batch : batches) {
                futures.add(executor.submit(() -> task.executor(batch)));
            }
        }
        return futures;
    }

    /** Runs an engine task; its future holds what the task's execute returned. */
    public <R> Future<R> submitFutrue(EngineTask<?, R> task) {
        return executor.submit(task);
    }
}
