// Stand-in for the shared tax module (kd.taxc.bdtaxr): a job the thread pool splits into batches.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

/**
 * getValue gives the batches; the pool runs executor once per batch, each on its own thread, and
 * each batch's result becomes the value of one future.
 */
public abstract class Task<T> {

    public abstract List<T> getValue();

    public abstract Object executor(T value);
}
