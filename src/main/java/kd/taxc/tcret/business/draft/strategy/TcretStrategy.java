/*
 * The contract for fetching draft data. A strategy supplies engine groups, and executeRuleFetch
 * runs them with the request context and model and returns the results they produce.
 */
package kd.taxc.tcret.business.draft.strategy;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;

/**
 * 策略接口
 *
 * @ClassName: TcretStrategy
 */
public interface TcretStrategy {

    /**
     * 具体策略取数接口
     */
    List<DraftFetchResultDto> executeRuleFetch(RequestContext ctx, TcretDraftEngineModel draftEngineModel) throws ExecutionException, InterruptedException, TimeoutException;

    /**
     * Each array is one group, whose tasks AbstactTcretStrategy submits together; the groups then
     * run one after another in list order.
     */
    List<EngineTask<TcretDraftEngineModel, DraftFetchResultDto>[]> getEngineGroup();
}
