/*
 * Turns registered vehicle and vessel records into saved declaration rows with a prorated tax
 * basis, tax due and reduction amounts. runEngine resolves a CcsTypeEnum from the model's taxtype,
 * and queryData loads the source records that are enabled, not withheld and active during the
 * declaration year. initialObj builds one target object per record, and setJmAmount copies the
 * reduction entries that cover the whole period. All rows are saved in one call at the end. The
 * enum supplies the field and entity names that differ between the two kinds of record.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class CcsEngineServiceImpl implements EngineService {

 /**
  * Localized category labels keyed by the enum's type text joined to a source record's
  * itemcollection value. If initialObj builds a key with no entry here, get returns null and
  * loadKDString throws.
  */
 private static final Map<String, MultiLangEnumBridge> CcTypeMap = new HashMap<String, MultiLangEnumBridge>() {{
            put("ccscl1",  new MultiLangEnumBridge("1.0升（含）以下的乘用车", "CcsEngineServiceImpl_0", "taxc-tcret"));
            put("ccscl2",  new MultiLangEnumBridge("1.0升以上至1.6升（含）的乘用车", "CcsEngineServiceImpl_1", "taxc-tcret"));
            put("ccscl3",  new MultiLangEnumBridge("1.6升以上至2.0升（含）的乘用车", "CcsEngineServiceImpl_2", "taxc-tcret"));
            put("ccscl4",  new MultiLangEnumBridge("2.0升以上至2.5升（含）的乘用车", "CcsEngineServiceImpl_3", "taxc-tcret"));
            put("ccscl5",  new MultiLangEnumBridge("2.5升以上至3.0升（含）的乘用车", "CcsEngineServiceImpl_4", "taxc-tcret"));
            put("ccscl6",  new MultiLangEnumBridge("3.0升以上至4.0升（含）的乘用车", "CcsEngineServiceImpl_5", "taxc-tcret"));
            put("ccscl7",  new MultiLangEnumBridge("4.0升以上的乘用车", "CcsEngineServiceImpl_6", "taxc-tcret"));
            put("ccscl8",  new MultiLangEnumBridge("核定载客人数20人以下客车", "CcsEngineServiceImpl_7", "taxc-tcret"));
            put("ccscl9",  new MultiLangEnumBridge("核定载客人数20人（含）以上客车", "CcsEngineServiceImpl_8", "taxc-tcret"));
            put("ccscl10", new MultiLangEnumBridge("货车", "CcsEngineServiceImpl_9", "taxc-tcret"));
            put("ccscl11", new MultiLangEnumBridge("挂车", "CcsEngineServiceImpl_10", "taxc-tcret"));
            put("ccscl12", new MultiLangEnumBridge("专用作业车", "CcsEngineServiceImpl_11", "taxc-tcret"));
            put("ccscl13", new MultiLangEnumBridge("轮式专用机械车", "CcsEngineServiceImpl_12", "taxc-tcret"));
            put("ccscl14", new MultiLangEnumBridge("摩托车", "CcsEngineServiceImpl_13", "taxc-tcret"));
            put("ccscb1",  new MultiLangEnumBridge("净吨位不超过200吨的机动船舶", "CcsEngineServiceImpl_14", "taxc-tcret"));
            put("ccscb2",  new MultiLangEnumBridge("净吨位超过200吨但不超过2000吨的机动船舶", "CcsEngineServiceImpl_15", "taxc-tcret"));
            put("ccscb3",  new MultiLangEnumBridge("净吨位超过2000吨但不超过10000吨的机动船舶", "CcsEngineServiceImpl_16", "taxc-tcret"));
            put("ccscb4",  new MultiLangEnumBridge("净吨位超过10000吨的机动船舶", "CcsEngineServiceImpl_17", "taxc-tcret"));
            put("ccscb5",  new MultiLangEnumBridge("艇身长度不超过10米的游艇", "CcsEngineServiceImpl_18", "taxc-tcret"));
            put("ccscb6",  new MultiLangEnumBridge("艇身长度超过10米但不超过18米的游艇", "CcsEngineServiceImpl_19", "taxc-tcret"));
            put("ccscb7",  new MultiLangEnumBridge("艇身长度超过18米但不超过30米的游艇", "CcsEngineServiceImpl_20", "taxc-tcret"));
            put("ccscb8",  new MultiLangEnumBridge("艇身长度超过30米的游艇", "CcsEngineServiceImpl_21", "taxc-tcret"));
            put("ccscb9",  new MultiLangEnumBridge("净吨位不超过200吨的拖船、非机动驳船", "CcsEngineServiceImpl_22", "taxc-tcret"));
            put("ccscb10", new MultiLangEnumBridge("净吨位超过200吨但不超过2000吨的拖船、非机动驳船", "CcsEngineServiceImpl_23", "taxc-tcret"));
            put("ccscb11", new MultiLangEnumBridge("净吨位超过2000吨但不超过10000吨的拖船、非机动驳船", "CcsEngineServiceImpl_24", "taxc-tcret"));
            put("ccscb12", new MultiLangEnumBridge("净吨位超过10000吨的拖船、非机动驳船", "CcsEngineServiceImpl_25", "taxc-tcret"));
            put("ccscb13", new MultiLangEnumBridge("辅助动力帆艇", "CcsEngineServiceImpl_26", "taxc-tcret"));
        }};


    @Override
    public ApiResult runEngine(EngineModel model) {
        CcsTypeEnum taxtype = CcsTypeEnum.getByTaxType((String) model.getCustom().get("taxtype"));
        DynamicObject[] sourceObjects = queryData(model, taxtype);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (DynamicObject sourceObject : sourceObjects) {
            DynamicObject object = initialObj(sourceObject,taxtype,model);
            if (null != object){
                dynamicObjects.add(object);
            }
        }
        // Saving happens once, after every row is built, so an exception in initialObj for any
        // record leaves none of the rows saved.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        return ApiResult.success(dynamicObjects);
    }

    public DynamicObject[] queryData(EngineModel model,CcsTypeEnum type) {
        Long orgId = Long.valueOf(model.getOrgId());
        String taxoffice = (String)model.getCustom().get("taxoffice");
        // The model must hold a Date under declaremonth, because the value is cast rather than
        // parsed.
        Date declaremonth = (Date) model.getCustom().get("declaremonth");
        ArrayList<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("enable","=","1"));
        qFilters.add(new QFilter("withheld","=","0"));
        qFilters.add(new QFilter(type.getOrg(),"=",orgId));
        // taxoffice must be numeric text; Long.valueOf throws on null or any other text.
        qFilters.add(new QFilter("taxauthority","=",Long.valueOf(taxoffice)));
        //核算组织
        Object accountorg = model.getCustom().get("accountorg");
        if (accountorg != null){
            // When accountorg is present it must be a Long, or the cast fails.
            Long accountOrgId = (Long) accountorg;
            qFilters.add(new QFilter("accountorg","=",accountOrgId));
        }
        int month = DateUtils.getMonthOfDate(declaremonth);
        // The record's period field is compared with the declaration date's month number converted
        // to text.
        qFilters.add(new QFilter(type.getSbqx(),"=",String.valueOf(month)));
        Date lastDateOfYear = DateUtils.getLastDateOfYear(declaremonth);
        qFilters.add(new QFilter(type.getStart(),"<=",lastDateOfYear));
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(declaremonth);
        // Together with the start filter above, this keeps records that started on or before the
        // last day of the year and were not closed before its first day, that is, records active
        // at some point in that year.
        qFilters.add(new QFilter("closedate","is null",null).or(new QFilter("closedate",">=",firstDateOfYear)));
        String entityName = type.getSourceEntity();
        // Only ids are queried first; the full objects are then loaded for those ids using the
        // entity's metadata.
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName,"id",qFilters.toArray(new QFilter[0]));
        if (CollectionUtils.isNotEmpty(ids)) {
            return BusinessDataServiceHelper.load(ids.stream().map(e -> e.get("id")).toArray(), EntityMetadataCache.getDataEntityType(entityName));
        }
        // With no matches, runEngine saves nothing and returns an empty list.
        return new DynamicObject[0];
    }

    public DynamicObject initialObj(DynamicObject sourceObject,CcsTypeEnum ccsTypeEnum,EngineModel model){
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT,ccsTypeEnum.getEntityName());
        DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        targetObject.set("taytype",ccsTypeEnum.getType());
        targetObject.set("ccsbdm",sourceObject.get(ccsTypeEnum.getCcsbdm()));
        targetObject.set("ccpzdm",sourceObject.get(ccsTypeEnum.getCcpzdm()));
        BigDecimal jsyjyz;
        // The per-unit base differs by kind. For CCSCL, items listed in the enum's jsyj use zbzl
        // and all others use 1. For the other kind, listed items use hulllength and the rest use
        // jdw.
        if (ccsTypeEnum == CcsTypeEnum.CCSCL) {
            jsyjyz = ccsTypeEnum.getJsyj().contains(sourceObject.getString("itemcollection")) ? sourceObject.getBigDecimal("zbzl") : BigDecimal.ONE;
        }else {
            jsyjyz = ccsTypeEnum.getJsyj().contains(sourceObject.getString("itemcollection")) ? sourceObject.getBigDecimal("hulllength") : sourceObject.getBigDecimal("jdw");
        }
        targetObject.set("cczcrq",sourceObject.get(ccsTypeEnum.getStart()));
        targetObject.set("cclx",CcTypeMap.get(ccsTypeEnum.getType()+sourceObject.get("itemcollection")).loadKDString());
        targetObject.set("zxrq",sourceObject.get("closedate"));
        targetObject.set("taxrate",sourceObject.get("dwse"));
        //如果报表行的税款所属期止＞入库表当前行的注销日期的月份，那么就以【注销日期-1】对应的月份做截止时间。
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        Date closedate = sourceObject.getDate("closedate");
        // The counted span ends at the earlier of the period end and one month before closedate.
        // It starts at the later of the period start and the record's start date, so a record that
        // starts mid-period is only charged from that month.
        Date minEndDate = DateUtils.getMinDate(new Date[]{skssqz, closedate != null ? DateUtils.addMonth(closedate, -1) : null});
        Date maxStartDate = DateUtils.getMaxDate(new Date[]{skssqq, sourceObject.getDate(ccsTypeEnum.getStart())});
         //计算计税依据（月数/12；截止时间取税款所属期止与注销日期前一个月的较小值）
        int monthDiff = DateUtils.subtractDatesForMonth(minEndDate, maxStartDate);
        // Adding 1 counts both end months. For example, a month difference of 8 gives 9 months,
        // and a base of 1.5 then gives 1.5 × 9 / 12 = 1.125, kept to 10 decimals with half-up
        // rounding.
        BigDecimal jsyj = jsyjyz.multiply(BigDecimal.valueOf(monthDiff + 1)).divide(BigDecimal.valueOf(12),10, RoundingMode.HALF_UP);
        //计税依据
        targetObject.set("taxbasis",jsyj);
        //应纳税额
        BigDecimal ynse = jsyj.multiply(sourceObject.getBigDecimal("dwse")).setScale(2, 4);
        targetObject.set("ynse",ynse);
        targetObject.set("skssqq",skssqq);
        targetObject.set("skssqz",skssqz);
        targetObject.set("org",sourceObject.get(ccsTypeEnum.getOrg()));
        targetObject.set("sbbid",sbbid);
        targetObject.set("sourceid",sourceObject.getLong("id"));
        targetObject.set("accountorg",sourceObject.get("accountorg"));
        // 按有效期匹配入库表的减免分录，减免税额 = 应纳税额 × 减免比例
        setJmAmount(sourceObject, targetObject, targetObject.getDate("skssqq"), targetObject.getDate("skssqz"), ynse);
        return targetObject;
    }

    /**
     * Copies each source reduction entry whose validity covers the whole tax period and records
     * the total on jmse. Each copied entry gets jmamount = ynse × ratio rounded to 2 places, so
     * ynse 540.00 with ratio 0.5 gives 270.00. Several matching entries add up in jmse, and jmse
     * stays zero when none match.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, BigDecimal ynse) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            // An entry qualifies only if it starts on or before skssqq and has no end or ends on
            // or after skssqz; a null start makes compareTo throw.
            if (skssqq.compareTo(start) >= 0 && (end == null || end.compareTo(skssqz) >= 0)){
                DynamicObject entry = entryentity.addNew();
                entry.set("taxdeduction",object.get("taxdeduction"));
                entry.set("jmbl",object.get("ratio"));
                entry.set("start",object.get("start"));
                entry.set("end",object.get("end"));
                BigDecimal jmamount = ynse.multiply(object.getBigDecimal("ratio")).setScale(2, 4);
                entry.set("jmamount",jmamount);
                totalJmamount = totalJmamount.add(jmamount);
            }
        }
        //减免税额
        targetObject.set("jmse",totalJmamount);
    }
}
