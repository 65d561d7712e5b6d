/*
 * Deletes and regenerates system-sourced tax account and tax source detail rows for one
 * organisation and one tax period. The valid cards stored in the engine model's custom map under
 * "validcard" drive both steps. deleteData works card by card inside one transaction. For each
 * card it removes the account rows matching the card's tax item, verified rate and tax office,
 * plus the detail and adjustment rows that share their serial numbers. runEngine loads the enabled
 * rules that match the cards and picks a dimension-specific account service. It feeds each card
 * and rule pair to that service, then hands the accumulated rows to the thread pool for saving.
 */
package kd.taxc.tcret.business.taxsource.egine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataService;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataServiceFactory;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.utils.RuleUtils;

/**
 * 应税项目税源归集引擎
 *
 */
public class YhsTaxSourceGatherEngine implements IEngine<EngineModel> {
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
    public static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
    public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
    public static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";
    /**
     * Rule entity types queried in getAllRule, in this order; rules are appended to the result in
     * the same order.
     */
    private static final ArrayList<String> RULE_TYPES = Lists.newArrayList(TCSD_RULE_YSHTPZ, TCSD_RULE_CQZYSJ, TCSD_RULE_ZJZB);
    public static final String TAX_ITEM = "taxitem";
    public static final String SUB_TAX_ITEM = "subtaxitem";
    public static final String AQHZ = "aqhz";
    public static final String HDZS = "hdzs";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    private static final String ORG = "org";
    private static Log logger = LogFactory.getLog(YhsTaxSourceGatherEngine.class);

    /**
     * Maps each rule entity name to the short code used to fetch public rules of that type; a type
     * added to RULE_TYPES without an entry here would pass a null code to getPublicRules.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();
    static {
        ruleTypeMap.put(TCSD_RULE_YSHTPZ, "yshtpz");
        ruleTypeMap.put(TCSD_RULE_CQZYSJ, "cqzysj");
        ruleTypeMap.put(TCSD_RULE_ZJZB, "zjzb");
    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        QFilter orgFilter = new QFilter(ORG, QCP.equals, Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());

        // Both period bounds must match exactly, so rows whose period only overlaps the model's
        // range are not deleted; only rows with datasource "system" are touched.
        QFilter skssqqzFilter = new QFilter(SKSSQQ, QCP.equals, startDate).and(SKSSQZ, QCP.equals, endDate);
        QFilter datasourceFilter = new QFilter("datasource", QCP.equals, "system");
        Object validcard = model.getCustom().get("validcard");
        // Without a card list nothing is deleted and no transaction is opened.
        if (validcard == null) {
            return;
        }
        List<DynamicObject> validCards = (List<DynamicObject>) validcard;
        // One transaction spans all cards, so the deletes of every card commit together.
        try (TXHandle txHandle = TX.required()) {
            try {
                validCards.forEach(card -> {
                    QFilter taxitemFilter = new QFilter("taxitem", QCP.equals, card.get("taxitem"));
                    QFilter verifyrateFilter = new QFilter("verifyrate", QCP.equals, card.get("hdrate"));
                    QFilter taxofficeFilter = new QFilter("taxoffice", QCP.equals, card.get("taxoffice"));
                    // Only account rows with pay type "bdjn" are selected and deleted.
                    QFilter paytypeFilter = new QFilter("paytype", QCP.equals, "bdjn");
                    // Serial numbers are read before the account rows are removed below; deleting
                    // the accounts first would lose the keys that link them to their detail and
                    // adjustment rows.
                    DynamicObjectCollection query = QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT, "org,skssqq,skssqz,serialno,taxitem", new QFilter[]{orgFilter, skssqqzFilter, datasourceFilter, taxitemFilter, verifyrateFilter, taxofficeFilter, paytypeFilter});
                    if (query.size() > 0) {
                        List<String> serialnos = query.stream().map(row -> row.getString("serialno")).collect(Collectors.toList());
                        QFilter serialnoQFilter = new QFilter("serialno", "in", serialnos);
                        DeleteServiceHelper.delete(TCRET_YSH_TAX_SOURCE_DE, new QFilter[]{orgFilter, skssqqzFilter, serialnoQFilter});

                        DeleteServiceHelper.delete("tcret_sycj_adjust_detail", new QFilter[]{orgFilter, skssqqzFilter, serialnoQFilter});
                    }
                    // Runs even when the query found no rows; it uses the same filters as the
                    // query, so the same account rows are removed.
                    DeleteServiceHelper.delete(TCRET_YHS_TAX_ACCOUNT, new QFilter[]{orgFilter, skssqqzFilter, taxofficeFilter, datasourceFilter, taxitemFilter, verifyrateFilter, paytypeFilter});
                });
            } catch (Throwable e) {
                // Any failure for any card undoes every card's deletes. The throwable is passed
                // on to the caller.
                txHandle.markRollback();
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * 执行应纳税台账数据生成逻辑
     *
     * @param engineModel 引擎模型
     */
    @Override
    public void runEngine(EngineModel engineModel) {
        try {
            logger.info("开始执行应税台账引擎");
            long start = System.currentTimeMillis();
            List<DynamicObject> summaryList = new ArrayList<>();
            List<DynamicObject> accountDetailList = new ArrayList<>();
            String orgId = engineModel.getOrgId();
            Object validcard = engineModel.getCustom().get("validcard");
            if (validcard == null) {
                return;
            }
            List<DynamicObject> validCards = (List<DynamicObject>) validcard;
            List<DynamicObject> allRules = getAllRule(validCards, RULE_TYPES,orgId);

            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId));
            // A failed or empty tax main lookup, or an empty card list, ends the run with nothing
            // generated or saved.
            if (!taxResult.isSuccess() || EmptyCheckUtils.isEmpty(taxResult.getData()) || EmptyCheckUtils.isEmpty(validCards)) {
                return;
            }
            long taxOfficeId = ((DynamicObject) taxResult.getData()).getLong("taxoffice.id");
            // The tax office id is stored on the model before the model is passed to each
            // calculation call below.
            engineModel.addCustom("taxoffice", taxOfficeId);
            // The dimension type for this org, tax and period decides which
            // YhsTaxAccountDataService implementation builds the rows.
            String type = ProvisionDimensionHelper.getDimensionType(orgId, DeclareTaxType.YHS.getBaseTaxId(), DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()));
            YhsTaxAccountDataService yhsTaxAccountDataService = YhsTaxAccountDataServiceFactory.getService(type);
            // The key is the rule's tax item id and taxation joined by a hyphen; for example, item
            // 1001 with taxation hdzs gives "1001-hdzs". The card loop below builds the same shape
            // from the card's taxitem.
            Map<String, List<DynamicObject>> taxitemGroup = allRules.stream().collect(Collectors.groupingBy(rule -> String.join("-", rule.getString("taxitem.id"), rule.getString("taxation"))));
            // Both maps are created once and passed to every calculateTaxAccount call in this run,
            // across all cards and rules.
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap  = new ConcurrentHashMap<>();

            for (DynamicObject yhsCardItem : validCards) {
                // A verified card looks up hdzs rules, otherwise aqhz rules; a card with no
                // matching rule group is skipped.
                String tation = yhsCardItem.getBoolean("isverify") ? HDZS : AQHZ;
                String join = String.join("-", yhsCardItem.getString("taxitem"), tation);
                List<DynamicObject> ruleTaxItemList = taxitemGroup.get(join);
                if (CollectionUtils.isEmpty(ruleTaxItemList)) {
                    continue;
                }
                for (DynamicObject rule : ruleTaxItemList) {
                    // Receives the shared summary and detail lists, which are saved only after
                    // every card has been processed.
                    yhsTaxAccountDataService.calculateTaxAccount(errorMap,dataMap,summaryList, accountDetailList, engineModel, rule, TCRET_YSH_TAX_SOURCE_DE, yhsCardItem, DeclareTaxType.YHS.getBaseTaxId());
                }
            }
            // The two lists are submitted as separate tasks and the method does not wait on them,
            // so the logged duration covers generation and submission only.
            ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(accountDetailList));
            ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(summaryList));
            logger.info("结束执行应税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Every exception is rethrown unchecked, with the original kept as the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 获取所有规则数据
     *
     * @param validCards 本次需要生成应纳税台账的卡片数据
     */
    private List<DynamicObject> getAllRule(List<DynamicObject> validCards, ArrayList<String> ruleTypes,String orgId) {
        // The initial capacity assumes about four rules per card; the list grows past that if
        // needed.
        List<DynamicObject> allRules = new ArrayList<>(validCards.size() * 4);
        // Card keys join tnumber and taxation without a separator; for example, tnumber "T01" on a
        // verified card gives "T01hdzs", matching rules with that tnumber and taxation.
        List<String> collect = validCards.stream().map(card -> {
            String taxation = card.getBoolean("isverify") ? HDZS : AQHZ;
            return card.getString("tnumber") + taxation;
        }).collect(Collectors.toList());
        for (String ruleType : ruleTypes) {
            DynamicObjectCollection ruleList = RuleUtils.getRuleList(orgId, "private", ruleType, "nssb");
            // Public rules, fetched with the short code from ruleTypeMap, are merged into the same
            // collection as the private rules before filtering.
            ruleList.addAll(RuleUtils.getPublicRules(orgId,ruleTypeMap.get(ruleType),"nssb"));
            // Only rules whose enable field equals "1" are kept.
            List<Long> ids = ruleList.stream().filter(rule -> StringUtil.equals(rule.getString("enable"), "1"))
                    .filter(rule -> {
                        String key = rule.getString("tnumber") + rule.getString("taxation");
                        return collect.contains(key);
                    })
                    .map(rule -> rule.getLong("id"))
                    .collect(Collectors.toList());
            // Filtered ids are reloaded as full objects of the rule type's entity, so runEngine
            // can read fields such as taxitem.id and taxation from them.
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.stream().toArray(), EntityMetadataCache.getDataEntityType(ruleType));
            allRules.addAll(Arrays.stream(load).collect(Collectors.toList()));
        }
        return allRules;
    }
}
