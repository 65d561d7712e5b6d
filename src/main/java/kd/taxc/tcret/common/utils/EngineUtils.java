/*
 * Runs tax-source gathering engines over a list of models. Each model's engine is chosen by its
 * FromClass custom value from a fixed registry of four, filled once in the static block.
 */
package kd.taxc.tcret.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.business.taxsource.egine.HouseRentAutoCollectEngine;
import kd.taxc.tcret.business.taxsource.egine.TdzzsWpAutoCollectEngine;
import kd.taxc.tcret.business.taxsource.egine.TdzzsYjAutoCollectEngine;
import kd.taxc.tcret.business.taxsource.egine.YhsTaxSourceGatherEngine;

public class EngineUtils {

    private static final Map<String, IEngine<EngineModel>> engineMap = new HashMap<>();

    static {
        engineMap.put("Default", new YhsTaxSourceGatherEngine());
        engineMap.put("HouseRentAutoCollect", new HouseRentAutoCollectEngine());
        engineMap.put("TdzzsYjAutoCollectEngine", new TdzzsYjAutoCollectEngine());
        engineMap.put("TdzzsWpAutoCollectEngine", new TdzzsWpAutoCollectEngine());
    }

    public static void execute(List<EngineModel> engineModels) {
        for (EngineModel engineModel : engineModels) {
            Map<String, Object> custom = engineModel.getCustom();
            String fromClass = ((String) custom.get("FromClass"));
            IEngine<EngineModel> engine = engineMap.get(fromClass);
            // An unknown or missing FromClass falls back to the Default entry,
            // YhsTaxSourceGatherEngine; getCustom must not return null.
            if (engine == null) {
                engine = engineMap.get("Default");
            }
            // 每个模型在独立事务中先删后取，失败则回滚
            try (TXHandle h = TX.required()){
                try {
                    // Deleting before running lets regenerated data replace the old. On any
                    // failure the handle is marked for rollback and the wrapped exception ends the
                    // loop, so later models are not processed.
                    engine.deleteData(engineModel);
                    engine.runEngine(engineModel);
                } catch (Throwable t) {
                    h.markRollback();
                    throw new RuntimeException(t);
                }
            }
        }
    }
}
