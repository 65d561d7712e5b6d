/*
 * Builds tax-source detail records and per-business-dimension summary records for one rule over
 * the engine's tax period. Each setting row of the rule, from both entry collections, is fetched
 * through FinanceSourceService already grouped by dimension key. Each group becomes one detail
 * object, and templistMap collects the details per key. Settings that hit the same key therefore
 * share one serial number and feed a single summary. A second pass sums each key's amount and
 * count details into that summary. Results go only into the caller's accountDetailList and
 * summaryList.
 */
package kd.taxc.tcret.business.account.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataService;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Dimension-aware variant of YhsTaxAccountDataService. Unlike the generic variant, it produces one
 * summary per dimension key rather than one per rule.
 */
public class DimensionYhsTaxAccountDataServiceImpl implements YhsTaxAccountDataService {

    /**
     * Entity name handed to the helper for every detail record built here.
     */
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";

    public static final String SKSSQQ = "skssqq";

    public static final String SKSSQZ = "skssqz";

    /**
     * Source of the grouped fetch results; setFinanceSourceService can replace it before
     * calculateTaxAccount runs.
     */
    private FinanceSourceService financeSourceService = new FinanceSourceService();

    @Override
    public void calculateTaxAccount(Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, List<DynamicObject> summaryList, List<DynamicObject> accountDetailList,
                                    EngineModel engineModel, DynamicObject rule, String sourceDetailEntity, DynamicObject yhsCardItem, Long baseTaxId) {
        // Passed to Long.parseLong further down, so a non-numeric org id ends the call with a
        // NumberFormatException.
        String orgId = engineModel.getOrgId();
        //税款所属期起
        Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
        //税款所属期止
        Date skssqz = DateUtils.stringToDate(engineModel.getEndDate());
        DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection countRuleSettingList = rule.getDynamicObjectCollection("entryentity1");
        // The count settings are appended to the rule's own entryentity collection, so a single
        // loop handles amount and count rows alike.
        ruleSettingList.addAll(countRuleSettingList);
        // 用于存储每个 ruleSetting 的数据结果
        Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
        for (DynamicObject ruleSetting : ruleSettingList) {
            //获取条目标识
            String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity","");
            long dataSourceId = ruleSetting.getLong("table"+suffix+".id");
            String conditionJson =  ruleSetting.getString("conditionjson"+suffix);
            // The advanced config property is optional; a row without it passes an empty string to
            // the fetch.
            String advancedConfJson = ruleSetting.containsProperty("advancedconfjson"+suffix) ? ruleSetting.getString("advancedconfjson"+suffix) : "";
            String amountFieldEntity = ruleSetting.getDynamicObject("amountfield"+suffix).getString("fieldsubname");
            String amountFieldNum = ruleSetting.getDynamicObject("amountfield"+suffix).getString("fieldname");
            DynamicObject table = ruleSetting.getDynamicObject("table" + suffix);
            ruleSetting.getString("datatype" + suffix);
            //获取表名称
            String entryName = table.getString("name");
            String selectFieldwithid = "";
            // With table T, amount entity E and field f, a sub-entity amount selects "E.id as
            // id,E.f as fetchamount"; when E equals T it selects "id,f as fetchamount".
            if(!StringUtil.equals(entryName, amountFieldEntity)){
                selectFieldwithid = amountFieldEntity +".id as id,"+amountFieldEntity+"." + amountFieldNum + " as fetchamount";
                // For tdm_finance_main only the amount column is selected, without an id.
                if("tdm_finance_main".equals(entryName)){
                    selectFieldwithid = amountFieldEntity + "." + amountFieldNum + " as fetchamount";
                }
            }else {
                selectFieldwithid = "id,"+amountFieldNum +" as fetchamount";
            }
            //过滤条件
            List<QFilter> qFilters = new ArrayList<>();
            // A blank condition leaves qFilters empty, so the fetch runs without a rule filter.
            if (StringUtil.isNotBlank(conditionJson)) {
                if (entryName.equals("gl_voucher") || entryName.equals("gl_balance")){
                    // Voucher and balance conditions that mention assgrp are rewritten by the
                    // bdtaxr RuleFilterService before the filter is built.
                    if (conditionJson.contains("assgrp")){
                        conditionJson = (String) DispatchServiceHelper.invokeBizService("taxc","bdtaxr","RuleFilterService","setAssgrpConditionJson",new Object[]{conditionJson});
                    }
                }
                //如果等于true就是分录  不等于true就是单据体
                String ischild = table.getString("ischild");
                QFilter qFilter;
                // A non-child tdm_finance_main table with a subname builds its filter against that
                // subname instead of the table name.
                if ("tdm_finance_main".equals(entryName) && "false".equals(ischild)  && StringUtil.isNotBlank(table.getString("subname"))) {
                    qFilter = FilterBuilderUtils.buildFilter(conditionJson,table.getString("subname"));
                }else {
                    qFilter = FilterBuilderUtils.buildFilter(conditionJson,entryName);
                }
                qFilters.add(qFilter);
            }
            Map<String, Object> result = financeSourceService.dimensionFetchData(Long.parseLong(orgId), skssqq, skssqz,
                    dataSourceId, selectFieldwithid, qFilters, advancedConfJson, DeclareTaxType.YHS.getBaseTaxId(), true, null);
            //根据busdimension 分组后的数据
            Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
            Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
            String orgkeyy = (String) result.get("orgkey");
            Long dimensionplan = (Long) result.get("dimensionplan");
            // With no groups, the else branch still records one placeholder detail under the
            // default key, so the key gets a summary unless the acsb check drops it.
            if (!CollectionUtils.isEmpty(groupedAccountDetail)) {
                // 遍历 groupedAccountDetail，合并数据
                for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                    String key = entry.getKey();
                    Long dimensionId = entryFlexDataIdMap.get(key);
                    DataSet accountDetails = entry.getValue();
                    // The first setting to reach a key fixes its serial number, dimension id, org
                    // key and plan. Later settings with the same key reuse that entry, so their
                    // details share one serial and one summary.
                    Map<String, Object> map = templistMap.get(key);
                    if (map == null) {
                        map = new HashMap<>(16);
                        List<DynamicObject> list = new ArrayList<>(16);
                        String serialNo = UUID.randomUUID();
                        map.put("serialno",serialNo);
                        map.put("list", list);
                        map.put("dimensionid", dimensionId);
                        map.put("orgkey", orgkeyy);
                        map.put("dimensionplan", dimensionplan);
                        templistMap.put(key,map);
                    }
                    String serialNo = (String) map.get("serialno");
                    // The helper receives a copy of the group's DataSet. The group's own DataSet
                    // is closed only after the detail has been built.
                    DynamicObject accountDetail = YhsAccountServiceHelper.createAccountDetailDynamicObject(TCRET_YSH_TAX_SOURCE_DE,accountDetails.copy(), serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkeyy, dimensionplan);
                    // Tax item and sub-item are copied from the rule only when the rule's entity
                    // defines those properties.
                    if (rule.containsProperty("taxitem")) {
                        accountDetail.set("taxitem", rule.getDynamicObject("taxitem"));
                    }
                    if (rule.containsProperty("subtaxitem")) {
                        accountDetail.set("subtaxitem", rule.getDynamicObject("subtaxitem"));
                    }
                    accountDetailList.add(accountDetail);
                    Object list = map.get("list");
                    if (list == null) {
                        list = new ArrayList<>(16);
                        ((List<DynamicObject>) list).add(accountDetail);
                        map.put("list", list);
                    } else {
                        ((List<DynamicObject>) list).add(accountDetail);
                    }
                    accountDetails.close();
                }
            }else {
                //获取公司
                String key =(String) result.get("defaultkey");
                //获取业务维度id
                Long dimensionId =  !ObjectUtils.isEmpty(entryFlexDataIdMap) && entryFlexDataIdMap.get(key) != null ? entryFlexDataIdMap.get(key) : 0L;
                Object accountOrg = result.get("defaultorgid");
                // This fresh serial is replaced by the stored one when the key already has an
                // entry.
                String serialNo = UUID.randomUUID();
                Map<String, Object> map = templistMap.get(key);
                if (map == null) {
                    map = new HashMap<>(16);
                    List<DynamicObject> list = new ArrayList<>(16);
                    map.put("serialno",serialNo);
                    map.put("list", list);
                    map.put("dimensionid", dimensionId);
                    map.put("orgkey", orgkeyy);
                    map.put("dimensionplan", dimensionplan);
                    templistMap.put(key, map);
                }
                serialNo = (String) map.get("serialno");
                // A null DataSet is passed, so the detail carries no fetched rows.
                DynamicObject accountDetail = YhsAccountServiceHelper.createAccountDetailDynamicObject(TCRET_YSH_TAX_SOURCE_DE,null, serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkeyy, dimensionplan);
                // Here accountorg must be set explicitly from defaultorgid, because there are no
                // data rows.
                accountDetail.set("accountorg",accountOrg);
                if (rule.containsProperty("taxitem")) {
                    accountDetail.set("taxitem", rule.getDynamicObject("taxitem"));
                }
                if (rule.containsProperty("subtaxitem")) {
                    accountDetail.set("subtaxitem", rule.getDynamicObject("subtaxitem"));
                }
                accountDetailList.add(accountDetail);
                Object list = map.get("list");
                if (list == null) {
                    list = new ArrayList<>(16);
                    ((List<DynamicObject>) list).add(accountDetail);
                    map.put("list", list);
                }else {
                    ((List<DynamicObject>) list).add(accountDetail);
                }
            }
        }
        //根据从templistMap中获取到的数据进行计算汇算表数据
        for (Map.Entry<String, Map<String, Object>> entry : templistMap.entrySet()) {
            // Second pass: each key's collected details from all settings are folded into one
            // summary.
            Map<String, Object> map = entry.getValue();
            List<DynamicObject> groupedAccountDetail = (List<DynamicObject>) map.get("list");
            Long dimensionId =(Long) map.get("dimensionid");
            String orgkey =(String) map.get("orgkey");
            Long dimensionplan =(Long) map.get("dimensionplan");
            String serialNo = (String) map.get("serialno");
            if (EmptyCheckUtils.isNotEmpty(groupedAccountDetail)) {
                // Both sums read the "amount" field and differ only by fetchtype. For example,
                // amount details of 100 and 50 plus a count detail of 3 give calctaxamount 150 and
                // calctaxnum 3.
                List<DynamicObject> amountDetails = groupedAccountDetail.stream().filter(e -> "amount".equals(e.getString("fetchtype"))).collect(Collectors.toList());
                BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(amountDetails, "amount");
                List<DynamicObject> numDetails = groupedAccountDetail.stream().filter(e -> "count".equals(e.getString("fetchtype"))).collect(Collectors.toList());
                BigDecimal calctaxnum = BigDecimalUtil.sumDynamicObjectAmount(numDetails, "amount");
                //如果是预申报 税额或者申报系数为0就不计算
                if (calctaxamount.compareTo(BigDecimal.ZERO) <= 0 && "acsb".equals(yhsCardItem.get("declaretype"))){
                    // Skipping drops only the summary; this key's details already added to
                    // accountDetailList stay there.
                    continue;
                }
                DynamicObject summary = YhsAccountServiceHelper.createTaxAccountDynamicObject(engineModel, rule, yhsCardItem, serialNo, calctaxamount, calctaxnum);
                // The first detail's accountorg stands for the whole key; in the no-group case
                // that is defaultorgid.
                DynamicObject accountDetail = groupedAccountDetail.get(0);
                summary.set("accountorg",accountDetail.get("accountorg"));
                summary.set("busdimension",dimensionId);
                summary.set("busdimensionmap",dimensionplan);
                summaryList.add(summary);
            }
        }
    }

    /**
     * Protected so that subclasses or same-package code can swap the fetch service used by
     * calculateTaxAccount.
     */
    protected void setFinanceSourceService(FinanceSourceService financeSourceService) {
        this.financeSourceService = financeSourceService;
    }
}
