/*
 * Template base for the stamp-duty accrual data services. execute parses the engine model's org
 * and period, finds the tax items whose validity covers the period and gathers the org's own and
 * shared accrual rules. It then passes all of them, with the detail collection, to the subclass's
 * setAccrualDetailList, whose return value becomes the result. Package-private helpers merge
 * per-key lists of amount strings for subclasses that total values. Shared state is limited to
 * constants; each call builds its own lists.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcret.business.accrual.yhs.YhsAccrualDataService;

public abstract class AbstractYhsAccrualDataServiceImpl implements YhsAccrualDataService {
    private final static String EFFECTIVEDATE = "effectivedate";  //有效期开始
    private final static String EXPIRYDATE = "expirydate";  //有效期截至
    /**
     * Shared with subclasses as a cutoff instant and parsed once when the class loads.
     */
    protected final static Date beginDate = DateUtils.stringToDate("2022-06-30 23:59:59", "yyyy-MM-dd HH:mm:ss");

    @Override
    public List<DynamicObject> execute(DynamicObjectCollection detailList, EngineModel model) throws Exception {
        // The model holds its dates as strings, so they are parsed back to Date here; orgId must
        // be numeric for Long.valueOf.
        String orgId = model.getOrgId();
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());

        // 找到当前属期有效的印花税申报税目
        List<Long> fitTaxItem = findFitTaxItem(Long.valueOf(orgId), skssqq, skssqz);

        // 查询当前组织的计提暂估规则
        List<DynamicObject> rules = queryRuleList(orgId);

        return setAccrualDetailList(detailList, model, rules, fitTaxItem);
    }

    /**
     * @Description: 设置暂估明细
     */
    protected abstract List<DynamicObject> setAccrualDetailList(DynamicObjectCollection detailList, EngineModel model, List<DynamicObject> accrualRules, List<Long> fitTaxItem) throws Exception;


    /**
     * Merges each source entry into the target map in place and returns that same map. A key whose
     * merged list is empty is skipped, so it stays absent or keeps what the target had. When the
     * target lacks a key, the source list object itself is stored, so later merges into that key
     * also change the source list.
     */
    Map<String, List<String>> addTaxitemList(Map<String, List<String>> targetMap, Map<String, List<String>> sourceMap) {
        for (Map.Entry<String, List<String>> entry : sourceMap.entrySet()) {
            List<String> stringList = addAmountsIntoTargetList(targetMap.get(entry.getKey()), entry.getValue());
            if (CollectionUtils.isEmpty(stringList)) {
                continue;
            }
            targetMap.put(entry.getKey(), stringList);
        }
        return targetMap;
    }

    /**
     * @Description: 将源集合每个属性值加入目标集合中，空视为0
     */
    List<String> addAmountsIntoTargetList(List<String> targetList, List<String> sourceList) {
        if (CollectionUtils.isEmpty(targetList) && CollectionUtils.isEmpty(sourceList)) {
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(targetList)) {
            return sourceList;
        }
        if (CollectionUtils.isEmpty(sourceList)) {
            return targetList;
        }
        for (int i = 0; i < targetList.size(); i++) {
            // Positions 1 and 3 are not summed and keep the target's value. For example, target
            // ["10","a","","b","5"] and source ["2","x","3","y",""] give ["12","a","3","b","5"].
            if (i == 1 || i == 3) {
                continue;
            }
            String s1 = targetList.get(i);
            if (s1.isEmpty()) {
                s1 = "0";
            }
            // The source is read at every target index, so it must be at least as long as the
            // target, and each non-empty value must parse as a BigDecimal.
            String s2 = sourceList.get(i);
            if (s2.isEmpty()) {
                s2 = "0";
            }
            targetList.set(i, new BigDecimal(s1).add(new BigDecimal(s2)).toString());
        }

        return targetList;
    }

    /**
     * Collects the org's own enabled private rules whose rulepurpose contains sjjt from three rule
     * entities, then adds the rules of those three types that a sharing plan assigns to the org.
     */
    private List<DynamicObject> queryRuleList(String orgId) {
        List<DynamicObject> allRules = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter ruleuseFilter = new QFilter("rulepurpose", "like", "%sjjt%");

        DynamicObject[] yshtpz = BusinessDataServiceHelper.load("tcsd_rule_yshtpz",
                MetadataUtil.getAllSubFieldString("tcsd_rule_yshtpz"), new QFilter[]{orgFilter, ruletypeFilter, ruleuseFilter, enableFilter});
        allRules.addAll(Arrays.stream(yshtpz).collect(Collectors.toList()));
        DynamicObject[] cqzysj = BusinessDataServiceHelper.load("tcsd_rule_cqzysj",
                MetadataUtil.getAllSubFieldString("tcsd_rule_cqzysj"), new QFilter[]{orgFilter, ruletypeFilter, ruleuseFilter, enableFilter});
        allRules.addAll(Arrays.stream(cqzysj).collect(Collectors.toList()));
        DynamicObject[] zjzb = BusinessDataServiceHelper.load("tcsd_rule_zjzb",
                MetadataUtil.getAllSubFieldString("tcsd_rule_zjzb"), new QFilter[]{orgFilter, ruletypeFilter, ruleuseFilter, enableFilter});
        allRules.addAll(Arrays.stream(zjzb).collect(Collectors.toList()));
        List<QFilter> planQfilters = new ArrayList<>();
        QFilter sharingOrg = new QFilter("orgentity.orgid", "=", Long.parseLong(orgId));
        planQfilters.add(sharingOrg);

        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcsd_sharingplan", "ruleentity.ruleid as ruleid, ruleentity.type as type", planQfilters.toArray(new QFilter[0]));
        // Sharing entries are grouped by type. Only the yshtpz, cqzysj and zjzb groups are used,
        // and a missing group yields an empty id set.
        Map<String, List<DynamicObject>> groups = sharingRules.stream().collect(Collectors.groupingBy(s -> s.getString("type")));

        Set<Long> yshtpzIds = groups.getOrDefault("yshtpz", new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        QFilter yshtFilter = new QFilter("id", "in", yshtpzIds);
        // Shared rules are matched by id, purpose and enable flag only, without the org or
        // ruletype filters. Nothing removes a rule that is loaded both as owned and as shared, so
        // such a rule can appear twice in the list.
        DynamicObject[] yshtShareCollect = BusinessDataServiceHelper.load("tcsd_rule_yshtpz",
                MetadataUtil.getAllSubFieldString("tcsd_rule_yshtpz"), new QFilter[]{yshtFilter, ruleuseFilter, enableFilter});
        allRules.addAll(Arrays.stream(yshtShareCollect).collect(Collectors.toList()));

        Set<Long> cqzysjIds = groups.getOrDefault("cqzysj", new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        QFilter cqzysjFilter = new QFilter("id", "in", cqzysjIds);
        DynamicObject[] qzysjShareCollect = BusinessDataServiceHelper.load("tcsd_rule_cqzysj",
                MetadataUtil.getAllSubFieldString("tcsd_rule_cqzysj"), new QFilter[]{cqzysjFilter, ruleuseFilter, enableFilter});
        allRules.addAll(Arrays.stream(qzysjShareCollect).collect(Collectors.toList()));

        Set<Long> zjzbIds = groups.getOrDefault("zjzb", new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        QFilter zjzbFilter = new QFilter("id", "in", zjzbIds);
        DynamicObject[] zjzbShareCollect = BusinessDataServiceHelper.load("tcsd_rule_zjzb",
                MetadataUtil.getAllSubFieldString("tcsd_rule_zjzb"), new QFilter[]{zjzbFilter, ruleuseFilter, enableFilter});
        allRules.addAll(Arrays.stream(zjzbShareCollect).collect(Collectors.toList()));
        return allRules;
    }

    /**
     * @Description: 找到有效期覆盖当前属期的印花税申报税目（排除013、014税目）
     */
    private List<Long> findFitTaxItem(Long orgId, Date skssqq, Date skssqz) {
        // The enable flag comes back as the data of a result object. When it is false, or when the
        // query fails or returns nothing, an empty list is returned.
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // Only the first main record returned for the org is read, and each yhsentity row
                // that is kept contributes its taxrate.id.
                return taxResult.getData().get(0).getDynamicObjectCollection("yhsentity").stream().filter(a -> {
                    if (Lists.newArrayList("013", "014").contains(a.getString("taxrate.number"))) {
                        return false;
                    }
                    // The period is widened to whole months. A row passes only if effectivedate is
                    // on or before the first day of skssqq's month and expirydate is on or after
                    // the last day of skssqz's month. So a row that takes effect on the 10th is
                    // dropped even for a period that starts on the 15th of that month.
                    Date startDate = DateUtils.getFirstDateOfMonth(skssqq);
                    Date endDate = DateUtils.getLastDateOfMonth2(skssqz);
                    Date effectivedate = a.getDate("effectivedate");
                    Date expirydate = a.getDate("expirydate");
                    // Rows missing either bound never qualify.
                    if (effectivedate == null || expirydate == null) {
                        return false;
                    } else {
                        return effectivedate.compareTo(startDate) <= 0 && expirydate.compareTo(endDate) >= 0;
                    }
                }).map(s -> s.getLong("taxrate.id")).collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }
}
