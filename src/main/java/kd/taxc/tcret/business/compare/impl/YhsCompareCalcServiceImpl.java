/*
 * Compares stamp duty (印花税) accrual amounts with declared payable amounts for one organization and
 * tax period, and writes one comparison row per group into the compare object's entry collection.
 * doCalcCompareDetails reads the provision share plan to decide whether grouping also splits by
 * accounting org and business dimension. It then queries accrual entries and pay record entries
 * and groups both lists with the same key builder. setCompareEntryEntities merges the two maps
 * into rows that hold the accrued sum, the declared sum and their difference. Both groupings must
 * use the same dimension flags, or matching data would land under different keys.
 */
package kd.taxc.tcret.business.compare.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.compare.CompareCalcService;
import kd.taxc.tcret.common.utils.DynamicUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @Desc  印花税对比分析实现服务
 *
 */
public class YhsCompareCalcServiceImpl implements CompareCalcService {

    /**
     * 分组键分隔符
     */
    private final static String SPLIT = "#";
    /**
     * 印花税计提查询字段
     */
    private final static String YHS_ACCRUAL_ENTITY_FIELDS =
            "entryentity.taxitem as taxitem,"
            + "entryentity.taxlimit as taxlimit,"
            + "entryentity.accorg as accountorg,"
            + "entryentity.jtynse as jtynse,"
            + "entryentity.busdimension as busdimension,"
            + "entryentity.busdimensionmap as busdimensionmap";
    /**
     * 申报记录(累计应缴纳税额)
     */
    private final static String YHS_PAY_RECORD_ENTITY_FIELDS =
            "skssqq,"
            + "skssqz,"
    		+ "entryentity.taxitem as taxitem,"
                    + "entryentity.yjjemx as yjjemx,"
                    + "entryentity.accorg as accountorg,"
                    + "entryentity.busdimension as busdimension,"
                    + "entryentity.busdimensionmap as busdimensionmap";

    /**
     * Reads the org, the period bounds and the frequency from compareObj, gathers both data sets,
     * and returns compareObj's own entry collection after its rows are replaced. If the plan
     * lookup fails or finds nothing, grouping uses only tax item and tax limit.
     */
    @Override
    public DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj) {
        long orgId = compareObj.getLong("org.id");
        Date skssqq = compareObj.getDate("skssqq");
        Date skssqz = compareObj.getDate("skssqz");
        String frequency = compareObj.getString("frequency");

        // 获取方案是否按多维度，及按什么多维度
        boolean isdimprovision = false;
        String provisiondimension = null;
        // Only the first plan row found is used to read the dimension settings.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(orgId), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (taxResult.isSuccess() && CollectionUtils.isNotEmpty((Collection) taxResult.getData())) {
            DynamicObjectCollection dataList = (DynamicObjectCollection) taxResult.getData();
            DynamicObject object = dataList.get(0);
            isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            provisiondimension = object.getString("ruleentity.rule.provisiondimension");
        }
        // This default org fills the accountorg column whenever the accountorg dimension is not
        // active.
        Long defaultAccountOrg = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId).getData();

        // 按期间分组查询印花税计提数据
        List<DynamicObject> yhsAccrualEntryEntities = queryYhsAccrualEntryEntities(frequency, orgId, skssqq, skssqz);
        // Accrual entries carry their own taxlimit field, so the key builder reads it directly
        // (flag false).
        Map<String, List<DynamicObject>> yhsAccrualEntryEntityMap = yhsAccrualEntryEntities.stream().collect(Collectors.groupingBy(getYhsEntryEntityGroupFunction(isdimprovision, provisiondimension, false)));

        // 按期间分组查询印花税申报记录应缴税额
        List<DynamicObject> yhsPayRecordEntryEntities = queryYhsPayRecordEntryEntities(frequency, orgId, skssqq, skssqz);
        // Pay records have no taxlimit field, so the key derives it from each record's
        // skssqq/skssqz (flag true), which keeps the keys comparable with the accrual keys.
        Map<String, List<DynamicObject>> yhsPayRecordEntityMap = yhsPayRecordEntryEntities.stream().collect(Collectors.groupingBy(getYhsEntryEntityGroupFunction(isdimprovision, provisiondimension, true)));

        return setCompareEntryEntities(compareObj, isdimprovision, provisiondimension, defaultAccountOrg, yhsAccrualEntryEntityMap, yhsPayRecordEntityMap);
    }

    /**
     * Builds keys of the form taxitem#taxlimit, with #accountorg and then #busdimension appended
     * when the plan is dimensional and its dimension string contains those words. For example,
     * item "A", limit "season", org 101 and dimension 202 with both dimensions active give
     * "A#season#101#202".
     */
    private Function<DynamicObject, String> getYhsEntryEntityGroupFunction(boolean isdimprovision, String provisiondimension, boolean calculateTaxLimitBySkssq) {
        return d -> {
            // 申报记录按skssq取期间
            String key;
            if (calculateTaxLimitBySkssq)
                key = d.getString("taxitem") + SPLIT + DateUtils.getTaxLimit(d.getDate("skssqq"), d.getDate("skssqz"));
            else
                key = d.getString("taxitem") + SPLIT + d.getString("taxlimit");
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg"))
                key = key + SPLIT + d.getString("accountorg");
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension"))
                key = key + SPLIT + d.getString("busdimension");
            return key;
        };
    }

    /**
     * Builds one row per distinct key, in HashSet iteration order, so row order is not stable.
     * Accrual data is applied first. Pay record data then overwrites the tax item, dimension and
     * accountorg columns, but it fills taxlimit only when the accrual side left it empty.
     */
    private DynamicObjectCollection setCompareEntryEntities(DynamicObject compareObj,
                                                            boolean isdimprovision,
                                                            String provisiondimension,
                                                            Long defaultAccountOrg,
                                                            Map<String, List<DynamicObject>> yhsAccrualEntryEntityMap,
                                                            Map<String, List<DynamicObject>> yhsPayRecordEntityMap) {
        // The union ensures a key found in only one source still gets a row, showing only one of
        // the two amounts.
        Set<String> keys = new HashSet<>();
        keys.addAll(yhsAccrualEntryEntityMap.keySet());
        keys.addAll(yhsPayRecordEntityMap.keySet());
        DynamicObjectCollection entryentity = compareObj.getDynamicObjectCollection("entryentity");
        // Property metadata is read before the clear and is used to build the reference objects
        // set on each row.
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        // Existing rows are discarded, so repeated calls rebuild the rows rather than append to
        // them.
        entryentity.clear();
        for (String key : keys) {
            DynamicObject entity = entryentity.addNew();
            List<DynamicObject> yhsAccrualEntryEntityList = yhsAccrualEntryEntityMap.get(key);
            if (EmptyCheckUtils.isNotEmpty(yhsAccrualEntryEntityList)) {
                // All entries in a group share the key fields, so the first entry supplies the
                // descriptive columns.
                DynamicObject yhsAccrualEntryEntity = yhsAccrualEntryEntityList.get(0);
                entity.set("taxitem", yhsAccrualEntryEntity.getString("taxitem"));
                entity.set("taxlimit", yhsAccrualEntryEntity.getString("taxlimit"));
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg"))
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", yhsAccrualEntryEntity.getLong("accountorg")));
                else
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                    entity.set("busdimensionmap",  DynamicUtils.setDynamicObject(properties, "busdimensionmap", yhsAccrualEntryEntity.getLong("busdimensionmap")));
                    entity.set("busdimension", DynamicUtils.setFlexDynamicObject(properties, "busdimension", yhsAccrualEntryEntity.getLong("busdimension")));
                }
                // jtse is the sum of jtynse over every accrual entry in the group.
                entity.set("jtse", BigDecimalUtil.sumDynamicObjectAmount(yhsAccrualEntryEntityList, "jtynse"));
            }
            List<DynamicObject> yhsPayRecordEntryEntityList = yhsPayRecordEntityMap.get(key);
            if (EmptyCheckUtils.isNotEmpty(yhsPayRecordEntryEntityList)) {
                DynamicObject yhsPayRecordEntryEntity = yhsPayRecordEntryEntityList.get(0);
                entity.set("taxitem", yhsPayRecordEntryEntity.getString("taxitem"));
                // The accrual side's taxlimit takes precedence; the value is derived from the
                // record period only when the key came from pay records alone.
                if (EmptyCheckUtils.isEmpty(entity.getString("taxlimit")))
                    entity.set("taxlimit", DateUtils.getTaxLimit(yhsPayRecordEntryEntity.getDate("skssqq"), yhsPayRecordEntryEntity.getDate("skssqz")));
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                    entity.set("busdimensionmap", DynamicUtils.setDynamicObject(properties, "busdimensionmap", yhsPayRecordEntryEntity.getLong("busdimensionmap")));
                    entity.set("busdimension", DynamicUtils.setFlexDynamicObject(properties, "busdimension", yhsPayRecordEntryEntity.getLong("busdimension")));
                }
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg"))
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", yhsPayRecordEntryEntity.getLong("accountorg")));
                else
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
                // sbse is the sum of yjjemx over every pay record entry in the group.
                entity.set("sbse", BigDecimalUtil.sumDynamicObjectAmount(yhsPayRecordEntryEntityList, "yjjemx"));
            }
            // The difference is declared minus accrued. For example, sbse 120 and jtse 100 give
            // btse 20.
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
        return entryentity;
    }

    /**
     * Selects pay record entries of tax type "yhs" for the org that have a tax item. For the
     * "year" frequency, the record period must equal the requested period exactly. Otherwise any
     * record whose period lies inside it matches, so several monthly or quarterly records can fall
     * into one comparison.
     */
    private List<DynamicObject> queryYhsPayRecordEntryEntities(String frequency, long orgId, Date skssqq, Date skssqz) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz);
        if ("year".equals(frequency))
            q2 = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        QFilter q3 = new QFilter("taxtype", "=", "yhs");
        QFilter q4 = new QFilter("entryentity.taxitem", "is not null", null);
        return QueryServiceHelper.query("bdtaxr_pay_record", YHS_PAY_RECORD_ENTITY_FIELDS,
                new QFilter[]{q1, q2, q3,q4});
    }

    /**
     * Selects accrual entries for the org whose period lies inside the requested range, whose bill
     * status is "C", and whose entry taxlimit equals the frequency. For "season", entries with
     * taxlimit "single" are also accepted, so one-off accruals are compared alongside quarterly
     * ones.
     */
    private List<DynamicObject> queryYhsAccrualEntryEntities(String frequency, long orgId, Date skssqq, Date skssqz) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz);
        QFilter q3 = new QFilter("taxtype", "=", BaseTaxCategory.YHS);
        QFilter q4 = new QFilter("billstatus", "=", "C");
        QFilter q5 = new QFilter("entryentity.taxlimit", "=", frequency);
        if ("season".equals(frequency))
            q5.or("entryentity.taxlimit", "=", "single");
        return QueryServiceHelper.query("tcret_yhs_acccrual", YHS_ACCRUAL_ENTITY_FIELDS, new QFilter[]{q1, q2, q3, q4, q5});
    }
}
