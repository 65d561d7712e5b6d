/*
 * Builds stamp-duty accrual details by fetching amounts per business dimension for each rule, then
 * sums them into one entry row per dimension and tax attribute combination. setAccrualDetailList
 * drives the work: getYhsRules reads each rule's data-source settings, asks FinanceSourceService
 * for results grouped by dimension, creates one detail object per group and adds its amounts into
 * a shared map keyed by a '#'-joined string. setDetail then splits each key back into its fields
 * and writes a row with the taxable amount, assessed ratio, tax base, rate, payable tax, relief
 * and accrued tax. getYhsRules must finish before setDetail runs, because setDetail reads only
 * that map.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.DiscountHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.DynamicUtils;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 按维度印花税计提数据提取逻辑
 */
public class DimensionYhsAccrualDataServiceImpl extends AbstractYhsAccrualDataServiceImpl {

    /**
     * Joins the segments of the aggregation key in getYhsRules; setDetail splits on the same
     * character and reads the segments back by position.
     */
    private static final String SPLIT = "#";

    /**
     * 按维度取数服务
     */
    private FinanceSourceService financeSourceService = new FinanceSourceService();

    /**
     * 功能描述:生成计提明细并将汇总结果写入明细分录
     */
    @Override
    protected List<DynamicObject> setAccrualDetailList(DynamicObjectCollection detailList, EngineModel engineModel, List<DynamicObject> rules, List<Long> fitTaxItem) {
        // Shared between getYhsRules, which fills it, and setDetail, which turns each entry into
        // one row of detailList.
        Map<String, List<String>> allCollectMap = new HashMap<>();
        // With no rules the method returns an empty list and adds no rows to detailList.
        if (EmptyCheckUtils.isNotEmpty(rules)) {
            long orgId = (Long.parseLong(engineModel.getOrgId()));
            String isXxwlqy = (String) engineModel.getCustomValue("isxxwlqy");
            List<DynamicObject> yhsEntityList = YhsUtils.queryYhsEntityList(orgId);
            List<DynamicObject> accountDetailList = getYhsRules(engineModel, yhsEntityList, allCollectMap, fitTaxItem, rules);
            // Runs only after getYhsRules has filled allCollectMap, so each aggregated key becomes
            // exactly one new row.
            setDetail(allCollectMap, detailList, isXxwlqy);
            return accountDetailList;
        }
        return new ArrayList<>(0);
    }


    /**
     * 功能描述:按规则及维度取数生成计提明细，并按维度、税目、减免类型、纳税期限等汇总金额
     */
    private List<DynamicObject> getYhsRules(EngineModel engineModel, List<DynamicObject> yhsEntityList, Map<String, List<String>> allCollectMap, List<Long> fitTaxItem, List<DynamicObject> rules) {
        // Period start and end bound the share-plan query, the data fetch and the ratio and period
        // lookups.
        Date skssqq = DateUtils.stringToDate2(engineModel.getStartDate());
        Date skssqz = DateUtils.stringToDate2(engineModel.getEndDate());
        Long orgid = Long.parseLong(engineModel.getOrgId());
        String isXxwlqy = (String) engineModel.getCustomValue("isxxwlqy");
        List<DynamicObject> accountDetailList = new ArrayList<>();
        // 入库用标识
        String serialNo = UUID.randomUUID();
        //当前核算组织是否维度
        boolean accountOrgDemension = false;
        // Only the first share plan returned is checked; if its provision dimension text contains
        // "accountorg", accounting org stays a separate segment of the aggregation key.
        TaxResult<DynamicObjectCollection> sharePlanrResult = ProvisionSharePlanDataServiceHelper.querySharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgid), DeclareTaxType.YHS.getBaseTaxId(), AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz, true, null);
        if(EmptyCheckUtils.isNotEmpty(sharePlanrResult.getData())){
            DynamicObject entry = sharePlanrResult.getData().get(0);
            String taxdimension = entry.getString("ruleentity.rule.provisiondimension");
            if (taxdimension.contains("accountorg")) {
                //核算组织是维度的
                accountOrgDemension = true;
            }
        }

        // Each rule adds detail objects and aggregated amounts; rules left with no settings after
        // filtering are skipped.
        for (DynamicObject rule : rules) {
            String taxitem = rule.getDynamicObject("taxitem").getString("name");
            // Stays "0" when there is no sub tax item, so setDetail can still parse this key
            // segment as a Long.
            String subtaxitemid = "0";
            String rate = rule.getDynamicObject("taxitem").getString("taxrate");
            DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
            if (null != properties.get("subtaxitem")) {
                DynamicObject subtaxitem = rule.getDynamicObject("subtaxitem");
                // The sub tax item's rate replaces the tax item's rate only if its value is
                // non-empty and the period end falls after beginDate; its id is taken whenever
                // this branch is entered.
                if (null != subtaxitem && skssqz.after(beginDate)) {
                    String value = subtaxitem.getString("value");
                    if (!StringUtils.isEmpty(value)) {
                        rate = value;
                    }
                    subtaxitemid = subtaxitem.getString("id");
                }
            }
            // Strips the per-mille sign so the rate can be read as a number, e.g. "1‰" becomes
            // "1".
            String taxrate = rate.replace("‰", "");
            DynamicObject deductioncode = rule.getDynamicObject("deductioncode");
            BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deductioncode, isXxwlqy);
            DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
            // For tax items outside fitTaxItem, only settings whose table is
            // tcret_yhs_tax_source_info are kept; removeIf changes the rule's own entry
            // collection.
            if (!fitTaxItem.contains(rule.getLong("taxitem.id"))) {
                ruleSettingList.removeIf(d -> !"tcret_yhs_tax_source_info".equals(d.getDynamicObject("table").getString("entityname")));
            }
            if (EmptyCheckUtils.isEmpty(ruleSettingList)) {
                continue;
            }
            for (DynamicObject ruleSetting : ruleSettingList) {
                DynamicObject table = ruleSetting.getDynamicObject("table");
                long dataSourceId = ruleSetting.getLong("table.id");
                String conditionJson = ruleSetting.getString("conditionjson");
                String advancedConfJson = ruleSetting.getString("advancedconfjson");
                //查询分录字段
                String amountFieldEntity = ruleSetting.getDynamicObject("amountfield").getString("fieldsubname");
                String amountFieldNum = ruleSetting.getDynamicObject("amountfield").getString("fieldname");
                String entryName = table.getString("name");
                //核定比例从基础数据配置项目查找
                BigDecimal hdRate = YhsAccrualUtils.findHdRateInYhsEntitys(yhsEntityList, taxitem, skssqq, skssqz, ruleSetting.getDynamicObject("table"));
                BigDecimal jsbl = null;
                String datatype = ruleSetting.getString("datatype");
                if ("gjqs".equals(datatype)) {
                    jsbl = ruleSetting.getBigDecimal("jsbl");
                }
                String entityname = ruleSetting.getDynamicObject("table").getString("entityname");
                // Adds the default filters for this rule and table before the condition is turned
                // into a QFilter.
                conditionJson = QFilterBuilder.addDefaultQFilters(conditionJson, rule, entityname);
                String selectFieldwithid = "";
                // When the amount field lives in a sub-entry other than the table, both id and
                // amount come from that entry, e.g. entry "e" and field "f" give "e.id as id,e.f
                // as fetchamount"; otherwise the header id is used.
                if (!StringUtil.equals(entryName, amountFieldEntity)) {
                    selectFieldwithid = amountFieldEntity + ".id as id," + amountFieldEntity + "." + amountFieldNum + " as fetchamount";
                } else {
                    selectFieldwithid = "id," + amountFieldNum + " as fetchamount";
                }
                List<QFilter> qFilters = new ArrayList<>();
                if (StringUtil.isNotBlank(conditionJson)) {
                    // For voucher and balance sources whose condition mentions assgrp, the
                    // condition JSON is rewritten by the RuleFilterService business service before
                    // the filter is built.
                    if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionJson.contains("assgrp")) {
                        conditionJson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setAssgrpConditionJson", new Object[]{conditionJson});
                    }
                    QFilter qFilter = FilterBuilderUtils.buildFilter(conditionJson, entryName);
                    qFilters.add(qFilter);
                }
                // With no condition JSON, the fetch runs with an empty filter list.
                Map<String, Object> result = financeSourceService.dimensionFetchData(orgid, skssqq, skssqz, dataSourceId, selectFieldwithid, qFilters, advancedConfJson, DeclareTaxType.YHS.getBaseTaxId(), true, null);

                // The fetch result carries the grouped data sets, a map from group key to
                // dimension id, the org key, the dimension plan id, and the default key and org
                // used when nothing is grouped.
                Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
                Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
                String orgkey = (String) result.get("orgkey");
                Long dimensionplan = (Long) result.get("dimensionplan");
                //结果集已按维度分组，逐组生成计提明细
                if (ObjectUtils.isNotEmpty(groupedAccountDetail)) {
                    for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                        String key = entry.getKey();
                        // A group with no dimension id in the map, or a missing map, is recorded
                        // under dimension 0.
                        Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? 0 : entryFlexDataIdMap.get(key);
                        DataSet accountDetails = entry.getValue();
                        DynamicObject accountDetail = YhsAccountServiceHelper.createDimensionAccountDetailDynamicObject("tcret_yhs_sjjt_detail", accountDetails, serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                        accountDetail.set("taxitem", taxitem);
                        accountDetail.set("taxitemid", rule.getDynamicObject("taxitem"));
                        accountDetail.set("subtaxitem", subtaxitemid);
                        String deductiontype = deductioncode != null ? deductioncode.getString("deductiontype") : "";
                        accountDetail.set("deductiontype", deductiontype);
                        String declaretype = rule.getString("declaretype");
                        String taxlimit = YhsAccrualUtils.findPeriodInYhsEntitys(yhsEntityList, taxitem, skssqq, skssqz, declaretype);
                        accountDetail.set("taxlimit", taxlimit);
                        accountDetailList.add(accountDetail);

                        // Falls back to 0L when the created detail has no accounting org.
                        Object accountorg = accountDetail.get("accountorg") != null ? accountDetail.get("accountorg") : 0L;

                        // When accounting org is not a share-plan dimension it is forced to 0, so
                        // amounts from different orgs with otherwise equal keys add into the same
                        // row.
                        if (!accountOrgDemension) {
                            //核算组织非维度的，赋值为0
                            accountorg = 0L;
                        }
                        // Segment order must match setDetail: index 0 group key, 1 org, 2
                        // dimension plan, 3 dimension id, 4 tax item name, 5 sub tax item id, 6
                        // deduction type, 7 tax period.
                        String allCollectMapKey = key + SPLIT + accountorg + SPLIT + dimensionplan + SPLIT + dimensionId + SPLIT + taxitem + SPLIT + subtaxitemid
                                + SPLIT + deductiontype + SPLIT + taxlimit;
                        // Tax-source data gets an extra trailing segment, keeping it in a row
                        // separate from other sources and letting setDetail tag that row's data
                        // source.
                        if ("tcret_yhs_tax_source_info".equals(entityname)) {
                            accountDetail.set("datasource", "tcret_yhs_tax_source_info");
                            allCollectMapKey += SPLIT + "tcret_yhs_tax_source_info";
                        }
                        // setDetail later reads index 0 as the taxable amount, index 1 as the
                        // assessed ratio and index 3 as the tax rate from this list.
                        List<String> currentAmountList = YhsAccrualUtils.getAmountList(accountDetail.getBigDecimal("amount"), hdRate, null, taxrate, jmrate);
                        // A repeated key, e.g. two settings fetching the same dimension and tax
                        // item, has its amount list combined through addAmountsIntoTargetList
                        // instead of replaced.
                        if (allCollectMap.containsKey(allCollectMapKey)) {
                            allCollectMap.put(allCollectMapKey, addAmountsIntoTargetList(allCollectMap.get(allCollectMapKey), currentAmountList));
                        } else {
                            allCollectMap.put(allCollectMapKey, currentAmountList);
                        }
                    }
                }
                // Runs exactly when the branch above did not, so every rule setting adds at least
                // one detail object and one aggregated key.
                if (CollectionUtils.isEmpty(groupedAccountDetail)) {
                    //分组结果为空，取默认维度
                    String key = (String) result.get("defaultkey");
                    Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? 0 : entryFlexDataIdMap.get(key);
                    // With no grouped data, the default key and default org from the fetch result
                    // stand in for a group.
                    Object accountOrg = result.get("defaultorgid");
                    // The placeholder detail carries a zero amount, so its aggregated entry shows
                    // zero tax rather than being absent.
                    BigDecimal fetchAmount = BigDecimal.ZERO;
                    DynamicObject accountDetail = YhsAccountServiceHelper.createDimensionAccountDetailDynamicObject("tcret_yhs_sjjt_detail", serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, accountOrg, fetchAmount, dimensionplan);
                    accountDetail.set("taxitem", taxitem);
                    accountDetail.set("taxitemid", rule.getDynamicObject("taxitem"));
                    accountDetail.set("subtaxitem", subtaxitemid);
                    String deductiontype = deductioncode != null ? deductioncode.getString("deductiontype") : "";
                    accountDetail.set("deductiontype", deductiontype);
                    String declaretype = rule.getString("declaretype");
                    //纳税期限
                    String taxlimit = YhsAccrualUtils.findPeriodInYhsEntitys(yhsEntityList, taxitem, skssqq, skssqz, declaretype);
                    accountDetail.set("taxlimit", taxlimit);
                    accountDetailList.add(accountDetail);

                    Object accountorg = accountDetail.get("accountorg") != null ? accountDetail.get("accountorg") : 0L;
                    if (!accountOrgDemension) {
                        //核算组织非维度的，赋值为0
                        accountorg = 0L;
                    }
                    String allCollectMapKey = key + SPLIT + accountorg + SPLIT + dimensionplan + SPLIT + dimensionId + SPLIT + taxitem + SPLIT + subtaxitemid
                            + SPLIT + deductiontype + SPLIT + taxlimit;
                    if ("tcret_yhs_tax_source_info".equals(entityname)) {
                        accountDetail.set("datasource", "tcret_yhs_tax_source_info");
                        allCollectMapKey += SPLIT + "tcret_yhs_tax_source_info";
                    }
                    List<String> currentAmountList = YhsAccrualUtils.getAmountList(accountDetail.getBigDecimal("amount"), hdRate, null, taxrate, jmrate);
                    if (allCollectMap.containsKey(allCollectMapKey)) {
                        allCollectMap.put(allCollectMapKey, addAmountsIntoTargetList(allCollectMap.get(allCollectMapKey), currentAmountList));
                    } else {
                        allCollectMap.put(allCollectMapKey, currentAmountList);
                    }
                }
            }
        }
        return accountDetailList;
    }

    /**
     * Writes one entry row per aggregated key, rebuilding reference fields from the key segments
     * and deriving each tax figure from the one before it.
     */
    private void setDetail(Map<String, List<String>> allCollectMap, DynamicObjectCollection detailList, String isXxwlqy) {
        //入库明细表
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        for (Map.Entry<String, List<String>> entry : allCollectMap.entrySet()) {
            String key = entry.getKey();
            List<String> amountList = entry.getValue();
            // Index 0 holds the dimension group key and is not written to the row.
            String[] keys = key.split(SPLIT);
            DynamicObject rententryentity = detailList.addNew();
            // Org, dimension plan, dimension and sub tax item are set as referenced objects from
            // their ids; tax item, deduction type and tax period are stored as plain strings.
            rententryentity.set("accorg", DynamicUtils.setDynamicObject(properties, "accorg", Long.valueOf(keys[1])));
            rententryentity.set("busdimensionmap", DynamicUtils.setDynamicObject(properties, "busdimensionmap", Long.valueOf(keys[2])));
            rententryentity.set("busdimension", DynamicUtils.setFlexDynamicObject(properties, "busdimension", Long.valueOf(keys[3])));
            String taxitem = keys[4];
            rententryentity.set("taxitem", taxitem);
            rententryentity.set("subtaxitem", DynamicUtils.setDynamicObject(properties, "subtaxitem", Long.valueOf(keys[5])));
            String deductiontype = keys[6];
            rententryentity.set("deductiontype", deductiontype);
            rententryentity.set("taxlimit", keys[7]);
            //将金额参数设置到表单上
            // 计税金额
            BigDecimal jsje = BigDecimalUtil.setScale(amountList.get(0), 2);
            // The summed taxable amount is rounded to 2 decimal places before any later figure is
            // derived from it.
            rententryentity.set("jsje", jsje);
            // 核定比例
            String hdbl = amountList.get(1);
            // The assessed ratio is shown only when above zero, but the unrounded value is still
            // passed to the tax base calculation.
            if (BigDecimalUtil.toBigDecimal(hdbl).compareTo(BigDecimal.ZERO) > 0) {
                rententryentity.set("hdbl", BigDecimalUtil.setScale(hdbl, 2));
            }

            // 核算基数
            BigDecimal calsource = YhsAccrualUtils.calculateCalSource(jsje, BigDecimalUtil.toBigDecimal(hdbl));
            // The tax base comes from the rounded taxable amount and the assessed ratio, and feeds
            // the payable tax below.
            rententryentity.set("calsource", calsource);
            // 税率
            rententryentity.set("taxrate", amountList.get(3));
            // 应纳税额，由核算基数和税率计算
            BigDecimal ynse = YhsAccrualUtils.calculateYnse(calsource, BigDecimalUtil.toBigDecimal(amountList.get(3)));
            // Payable tax is computed from the tax base and the rate at index 3 of the amount
            // list.
            rententryentity.set("ynse", ynse);
            // 减免税额
            BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deductiontype, isXxwlqy);
            BigDecimal jmse = YhsAccrualUtils.calculateJmse(ynse, jmrate);
            rententryentity.set("jmse", jmse);
            // 计提应纳税额，由应纳税额和减免税额计算
            BigDecimal jtynse = YhsAccrualUtils.calculateJtynse(ynse, jmse, BigDecimal.ZERO);
            // Accrued payable tax is payable tax less relief, with zero passed for the third
            // argument.
            rententryentity.set("jtynse", jtynse);
            //数据源信息，只有键带"tcret_yhs_tax_source_info"字样，数据源存"tcret_yhs_tax_source_info"
            if (key.endsWith("#tcret_yhs_tax_source_info")){
                rententryentity.set("datasource","tcret_yhs_tax_source_info");
            }
        }
    }
}
