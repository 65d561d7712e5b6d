/*
 * Builds a stamp-duty accrual draft for one tax organization and tax period and fills its detail
 * entries. doCalAccrualInfo creates the draft and sets its isxxwlqy flag from tax base data that
 * getTaxBaseData looks up. doCalcAccrualDetails then reads org and period back from that draft, so
 * it needs a draft carrying org, skssqq and skssqz. In one transaction, the detail step clears the
 * period's existing detail and adjustment records, lets a data service chosen by the provision
 * dimension type compute new records, and saves them; it then stores a total on the draft.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.business.accrual.yhs.YhsAccrualDataService;
import kd.taxc.tcret.business.accrual.yhs.YhsAccrualDataServiceFactory;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/**
 * @Description: 印花税计提服务
 */
public class YhsAccrualServiceImpl implements AccrualCalcService {
    private static Log logger = LogFactory.getLog(YhsAccrualServiceImpl.class);


    /**
     * The flag is written only when org, skssqq and skssqz are all set; otherwise the draft is
     * returned as the builder made it. A reliefPolicyType of "xgmnsr" or "gtgsh" forces "1"
     * whatever isxxwlqy says: for example, "gtgsh" with isxxwlqy "0" yields "1". In any other case
     * the looked-up isxxwlqy is copied as is, and it may be null.
     */
    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
        DynamicObject accrualDraftObj = AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_yhs_acccrual");

        if (accrualCalcDto.getOrgId() != null && accrualCalcDto.getSkssqq() != null && accrualCalcDto.getSkssqz() != null) {
            Map<String, String> map = getTaxBaseData(accrualCalcDto);
            String reliefPolicyType = map.get("reliefPolicyType");
            String isxxwlqy = map.get("isxxwlqy");
            if ("xgmnsr".equals(reliefPolicyType) || "gtgsh".equals(reliefPolicyType) || "1".equals(isxxwlqy)) {
                accrualDraftObj.set("isxxwlqy", "1");
            } else {
                accrualDraftObj.set("isxxwlqy", isxxwlqy);
            }
        }
        return accrualDraftObj;
    }

    /**
     * 获取减免政策类型和小型微利企业标识
     */
    public Map<String, String> getTaxBaseData(AccrualCalcDto accrualCalcDto) {
        Map<String, String> map = new HashMap<>(16);
        // Returns an empty map rather than null when any input is missing, so map.get on the
        // result yields null for both keys.
        if (accrualCalcDto == null || accrualCalcDto.getOrgId() == null || accrualCalcDto.getSkssqq() == null || accrualCalcDto.getSkssqz() == null) {
            return map;
        }
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(accrualCalcDto.getOrgId(), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz(), true);
        String isxxwlqy = TaxBaseDataUtils.isXxwlqy(accrualCalcDto.getOrgId().toString(), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz());
        map.put("reliefPolicyType", reliefPolicyType);
        map.put("isxxwlqy", isxxwlqy);
        return map;
    }

    /**
     * Expects a draft from doCalAccrualInfo with org, skssqq and skssqz set. The org id is read as
     * a string and parsed to long, so it must be numeric.
     */
    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        String orgId =  accrualDraftObj.getDynamicObject("org").getString("id");
        Date startdate = accrualDraftObj.getDate("skssqq");
        Date enddate = accrualDraftObj.getDate("skssqz");
        EngineModel engineModel = new EngineModel(orgId, DateUtils.format(startdate), DateUtils.format(enddate));
        engineModel.getCustom().put("FromClass", "YhsAccrualDraftFormPlugin");
        engineModel.getCustom().put("org", orgId);
        engineModel.getCustom().put("isxxwlqy",accrualDraftObj.getString("isxxwlqy"));

        // Relations are looked up for this single tax org over the period and reach the data
        // service through the engine model.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(Collections.singletonList(Long.parseLong(orgId)), startdate, enddate);
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        // The data service fills this same collection of the draft, which is why it is returned
        // and summed after the transaction.
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        try {
            // These filters rebuild the period from the engine model's formatted dates, so only
            // records whose skssqq and skssqz equal those parsed values are deleted.
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(engineModel.getOrgId()));
            QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(engineModel.getStartDate()));
            QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(engineModel.getEndDate()));
            try (TXHandle h = TX.required()) {
                // The period's old records are deleted before the new ones are saved, so a rerun
                // for the same org and period replaces them. Both deletes and the save share the
                // transaction, so a failure undoes all of them.
                try {
                    // 删除当期暂估数据
                    DeleteServiceHelper.delete("tcret_yhs_sjjt_detail", new QFilter[]{orgFilter, startFilter, endFilter});
                    // 删除当期调整数据
                    DeleteServiceHelper.delete("tcret_yhsjt_adjust", new QFilter[]{orgFilter, startFilter, endFilter});

                    logger.info("开始执行印花税税金计提引擎");
                    long start = System.currentTimeMillis();
                    // The dimension type for the YHS tax type decides which YhsAccrualDataService
                    // implementation computes the records.
                    String type = ProvisionDimensionHelper.getDimensionType(engineModel.getOrgId(), DeclareTaxType.YHS.getBaseTaxId(), startdate, enddate);

                    YhsAccrualDataService  yhsAccrualDataService = YhsAccrualDataServiceFactory.getService(type);

                    List<DynamicObject> accountingSaveList = yhsAccrualDataService.execute(detailList, engineModel);
                    // 刷新计提暂估
                    SaveServiceHelper.save(accountingSaveList.toArray(new DynamicObject[0]));
                    logger.info("结束执行印花税税金计提引擎，耗时：" + (System.currentTimeMillis() - start));
                } catch (Throwable t) {
                    h.markRollback();
                    logger.error("印花税税金计提失败", t);
                    throw new RuntimeException(t.getMessage(), t);
                }
            }
            // Runs only after the transaction closes without error; the total is what doSumJtynse
            // returns for the filled detail entries.
            accrualDraftObj.set("jtynsesum", doSumJtynse(detailList));
            return detailList;
        } catch (Exception e) {
            // A failure from the transaction block is wrapped a second time here, so callers reach
            // the original cause through getCause twice.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
