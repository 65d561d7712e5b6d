/*
 * Saves the szys group accrual draft. The tree data step returns success with no work. The
 * business step adds up every ybtse cell of the szyssbjmmxb sheet and writes that total, plus the
 * szys tax type, onto the draft record named by the request Id.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TcretSzysJtdgReportSaveImpl implements DeclareReportSaveService {


    private static final Log logger = LogFactory.getLog(TcretSzysJtdgReportSaveImpl.class);
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        //申报主表数据，这里不需要额外处理
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        //这里统一将该张表单的公共数据处理放入到这个方法内
        logger.info("start saveBusinessData");
        // Empty params or results fail at once, and no record is loaded or changed.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }
        // requestParams must carry an Id that parses as a long; it picks the
        // tcret_fcs_accrual_draft record to update.
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject rta = BusinessDataServiceHelper.loadSingle(id, "tcret_fcs_accrual_draft");
        //计算 集团的应纳税额 合计
        BigDecimal jtynsesum = BigDecimal.ZERO;
        // Only keys that start with szyssbjmmxb# and end with #ybtse count. For example, cells
        // holding 100 and 25.5 give 125.5. A value that is not numeric text makes the BigDecimal
        // constructor throw.
        for (Map.Entry<String, Object> entry : resultData.entrySet()) {
            String cellKey = entry.getKey();
            if(!cellKey.startsWith("szyssbjmmxb#")||!cellKey.endsWith("#ybtse")){
                continue;
            }
            jtynsesum = jtynsesum.add(new BigDecimal(String.valueOf(entry.getValue())));
        }
        rta.set("jtynsesum",jtynsesum);
        rta.set("taxtype",BaseTaxCategory.SZYS);
        // Writes the loaded record back with both changed fields.
        SaveServiceHelper.update(new DynamicObject[]{rta});
        logger.info("finish saveBusinessData");

        return BaseResult.ok();
    }
}
