/*
 * Runs engine tasks group by group and collects their results. The tasks in one group share the
 * request context and model and are all submitted to the thread pool. Their futures are then
 * awaited in order before the next group starts, so groups run in sequence and the tasks inside a
 * group run side by side. Non-null results are gathered in that order, and the wait time for each
 * engine is logged once at the end. The base getEngineGroup returns no groups, so executeRuleFetch
 * returns an empty list unless a subclass supplies them.
 */
package kd.taxc.tcret.business.draft.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;

public class AbstactTcretStrategy implements TcretStrategy {
    private static Log logger = LogFactory.getLog(AbstactTcretStrategy.class);
    @Override
    public List<DraftFetchResultDto> executeRuleFetch(RequestContext context, TcretDraftEngineModel draftEngineModel)
            throws ExecutionException, InterruptedException, TimeoutException {
        ArrayList<DraftFetchResultDto> results = new ArrayList<DraftFetchResultDto>(0);
        List<Future> futures = new ArrayList<Future>();
        // Filled in step with futures, so index j names the engine behind futures.get(j).
        List<String> engineName = new ArrayList<String>();
        List<EngineTask<TcretDraftEngineModel, DraftFetchResultDto>[]> engineTaskList = this.getEngineGroup();

        List<String> logs = new ArrayList<String>(16);
        for (int i = 0; i < engineTaskList.size(); i++) {
            // only wait for the futures submitted by the current group
            int groupStart = futures.size();
            for (EngineTask<TcretDraftEngineModel, DraftFetchResultDto> task : engineTaskList.get(i)) {
                task.setCtx(context);
                task.setEngineModel(draftEngineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
                engineName.add(task.getClass().getName());
            }
            for (int j = groupStart; j < futures.size(); j++) {
                long start = System.currentTimeMillis();
                // The 300-second limit applies to each future separately. A TimeoutException
                // leaves this method before the log line below is reached.
                Object o = futures.get(j).get(300l, TimeUnit.SECONDS);
                // A task that returns null adds nothing to the results.
                if (o != null){
                    results.add((DraftFetchResultDto) o);
                }
                // This measures only the wait on this future, so an engine that finished while
                // earlier ones were awaited shows close to zero.
                logs.add(engineName.get(j)+"engine uesed time is:"+(System.currentTimeMillis() - start));
            }
        }
        logger.info(logs.stream().collect(Collectors.joining("\n")));
        return results;
    }

    @Override
    public List<EngineTask<TcretDraftEngineModel, DraftFetchResultDto>[]> getEngineGroup() {
        // 不做任何处理
        return new ArrayList<EngineTask<TcretDraftEngineModel, DraftFetchResultDto>[]>(0);
    }
}
