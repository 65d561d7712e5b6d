/*
 * Supplies one engine group holding a single SzysRuleEngine, so executeRuleFetch in the base class
 * waits on just one future.
 */
package kd.taxc.tcret.business.draft.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcret.business.draft.fetchdata.SzysRuleEngine;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;

public class JtdgStrategy extends AbstactTcretStrategy{

    @Override
    public List<EngineTask<TcretDraftEngineModel, DraftFetchResultDto>[]> getEngineGroup() {
        ArrayList<EngineTask<TcretDraftEngineModel, DraftFetchResultDto>[]> engineTaskList = new ArrayList<>(4);
        engineTaskList.add(new EngineTask[]{
                // 利用规则引擎取数
                new SzysRuleEngine(),
        });

        return engineTaskList; 
    }
    
}
