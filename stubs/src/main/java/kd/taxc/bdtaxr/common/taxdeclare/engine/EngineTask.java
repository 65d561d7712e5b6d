// Stand-in for the shared tax module (kd.taxc.bdtaxr): a unit of engine work that runs on the
// shared thread pool with the request context and run model handed to it.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public abstract class EngineTask<M, R> implements Callable<R> {
    private RequestContext ctx;
    private M engineModel;

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public M getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    protected abstract R execute() throws Exception;

    @Override
    public R call() throws Exception {
        return execute();
    }

    /**
     * Waits for every future in order and gathers their results: a collection result is added
     * element by element, a null result adds nothing. A failed batch throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getFutureList(List<Future<Object>> futures) {
        List<T> list = new ArrayList<>();
        if (futures == null) {
            return list;
        }
        for (Future<Object> future : futures) {
            Object result;
            try {
                result = future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            }
            if (result instanceof Collection) {
                list.addAll((Collection<T>) result);
            } else if (result != null) {
                list.add((T) result);
            }
        }
        return list;
    }
}
