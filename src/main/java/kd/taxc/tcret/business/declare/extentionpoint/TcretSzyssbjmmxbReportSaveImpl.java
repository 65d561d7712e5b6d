/*
 * Saves the totals of a filled report back onto its list record. saveBusinessData sums three
 * amount columns across the report cells and writes them to one entry row, while saveTeeData
 * reports success without doing anything.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TcretSzyssbjmmxbReportSaveImpl implements DeclareReportSaveService{

    private static final Log logger = LogFactory.getLog(TcretSzyssbjmmxbReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        if (!CollectionUtils.isEmpty(requestParams) && !CollectionUtils.isEmpty(resultData)) {
            Long id = Long.parseLong(requestParams.get("Id").toString());
            DynamicObject rta = BusinessDataServiceHelper.loadSingle(id, "tcret_szys_sbjmmx_list");
            //本期应纳税额  本期减免税额  应补（退）税额
            BigDecimal bqynse = BigDecimal.ZERO;
            BigDecimal bqjmse = BigDecimal.ZERO;
            BigDecimal ybtse = BigDecimal.ZERO;
            // Only cells of the szyssbjmmxb sheet count, and each is matched by its column suffix.
            // For example, cells szyssbjmmxb#1#bqynse = 10 and szyssbjmmxb#2#bqynse = 5.5 give a
            // bqynse of 15.5. Each matched value must parse as a decimal.
            for (Map.Entry<String, Object> entry : resultData.entrySet()) {
                String cellKey = entry.getKey();
                if (!cellKey.startsWith("szyssbjmmxb#")){
                    continue;
                }
                if (cellKey.endsWith("#bqynse")){
                    bqynse = bqynse.add(new BigDecimal(String.valueOf(entry.getValue())));
                }
                if (cellKey.endsWith("#bqjmse")){
                    bqjmse = bqjmse.add(new BigDecimal(String.valueOf(entry.getValue())));
                }
                if (cellKey.endsWith("#ybtse")){
                    ybtse = ybtse.add(new BigDecimal(String.valueOf(entry.getValue())));
                }
            }
            DynamicObjectCollection entryentity = (DynamicObjectCollection)rta.get("entryentity");
            DynamicObject entry;
            // An empty entry collection gets one new row; otherwise the first row is overwritten,
            // so the totals land in a single row.
            if (CollectionUtils.isEmpty(entryentity)){
                entry = entryentity.addNew();
            }else{
                entry = (DynamicObject)entryentity.get(0);
            }
            if (entry == null){
                return BaseResult.fail("");
            }

            entry.set("ybtse",ybtse);
            entry.set("bqynse",bqynse);
            entry.set("bqjmse",bqjmse);

            // Saving the parent record stores the entry row with it.
            SaveServiceHelper.save(new DynamicObject[]{rta});
            logger.info("finish saveBusinessData");
            return BaseResult.ok();
        }
        logger.info("Illegal params!");
        return BaseResult.fail("Illegal params!");
    }
}
