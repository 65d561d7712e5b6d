/*
 * Builds one tax detail record per fetch setting by querying the configured source table for the
 * model's organization and period, then totalling the amounts it finds. Settings are split into
 * batches by getValue, and executor runs each batch through fetchData. For each setting, fetchData
 * builds the detail shell with buildDynamicObject, gathers filters into a list that is reused and
 * cleared per setting, and reads rows from one of several query paths. It then sums and scales the
 * amount and records it. dataMap and errorMap are shared across rules, so a source record claimed
 * by more than one rule is logged as a conflict.
 */
package kd.taxc.tcret.business.taxsource.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.tcret.extpoint.IAccountCustomFilterService;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;
import kd.taxc.tcret.business.extpoint.DefaultAccountCustomFilterServiceImpl;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 取数配置处理
 */
public class AccountDetailTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(AccountDetailTask.class);

    /**
     * Number of settings in each batch that getValue hands out; for example, 12 settings become
     * batches of 5, 5 and 2.
     */
    private int batchSize = 5;
    private static final String key_isMapping = "isMapping";
    private static final String key_fieldkey = "fieldkey";
    private static final String key_mappingList = "mappingList";
    /**
     * Maps a source-record key (rule entity name + table name + optional sub-entity + record id)
     * to the name of the rule that last took the record; it is passed in, so it is shared with
     * whoever built this task.
     */
    private Map<String, String> dataMap;

    /**
     * Conflict log keyed like dataMap; each entry holds "type", "field" and a "rulelist" set of
     * every rule name that took the same record.
     */
    private Map<String, Map<String, Object>> errorMap;

    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private String type;
    private BigDecimal jmrate;
    private DynamicObject yhsCardItem;
    public static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
    public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
    public static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";
    /**
     * Rule entity name to the type code written to the detail's "type" field; a rule type not
     * listed here yields null.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();
    private Long taxCategoryId = 0L;
    /**
     * Financial-report filter tables that are read through queryBizDataRetDoc with only id and
     * amount selected, and whose rows are deduplicated by "sys_subid" instead of "id".
     */
    private static final List<String> financeSources = Lists.newArrayList("tdm_finance_lrbfilter", "tdm_finance_hblrbfilter", "tdm_finance_xjllbfilter", "tdm_finance_zcfzbfilter", "tdm_finance_hbzcfzbfilter", "tdm_finance_syzqybdfilter");
    private FinanceSourceService financeSourceService = new FinanceSourceService();

    static {
        ruleTypeMap.put(TCSD_RULE_YSHTPZ, "1");
        ruleTypeMap.put(TCSD_RULE_CQZYSJ, "2");
        ruleTypeMap.put(TCSD_RULE_ZJZB, "3");
    }

    public AccountDetailTask(Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String type, DynamicObject yhsCardItem, Long taxCategoryId, BigDecimal jmrate) {
        this.dataMap = dataMap;
        this.errorMap = errorMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.type = type;
        this.yhsCardItem = yhsCardItem;
        this.taxCategoryId = taxCategoryId;
        this.jmrate = jmrate;
    }

    /**
     * Lists.partition returns consecutive sublists of at most batchSize settings; the last batch
     * holds the remainder.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    /**
     * Runs one batch in the given order and returns one detail object per setting. The account map
     * and the stamp-duty entity list are loaded once per batch and reused by every setting.
     * filterList is one list shared by all settings in the batch; fetchData clears it at its end
     * so filters do not carry over.
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long startTime = System.currentTimeMillis();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();
        //存储结果
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        Long orgId = Long.valueOf(model.getOrgId());
        long start = System.currentTimeMillis();
        // Account data for the organization, used later by parseQFilter to rewrite conditions on
        // general-ledger tables.
        Map<String, BdAccountVO> fiBdAccounts = GetGLBalanceCommonUtil.create(orgId);
        logger.info("【GetGLBalanceCommonUtil】结束执行GetGLBalanceCommonUtil.create，耗时:" + (System.currentTimeMillis() - start));
        List<DynamicObject> yhsEntityList = new ArrayList<>();
        // The stamp-duty entity list is only needed for this detail type, where fetchData reads
        // the verified rate and the tax period limit from it.
        if ("tcret_yhs_sjjt_detail".equals(entityType)) {
            yhsEntityList = YhsUtils.queryYhsEntityList(orgId);
        }
        for (DynamicObject setting : settings) {
            fetchData(orgId, yhsEntityList, fiBdAccounts, startDate, endDate, setting, filterList, list);
        }
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - startTime) + ":" + list.size());
        return list;
    }

    /**
     * Creates the detail record with the fields common to every type: rule id, serial number,
     * period dates, the period label, the amount field, and the setting's type, name, direction
     * and filter. It then adds type-specific fields chosen by entityType. Setting fields are read
     * with the entry suffix, so for "entryentity1" it reads "datatype1" and so on.
     */
    private DynamicObject buildDynamicObject(DynamicObject setting, String startDate, String endDate, String suffix,
                                             DynamicObject amountfield, String conditionjson, String advancedconfjson, String dataDirection) {
        Date start = DateUtils.stringToDate2(startDate);
        Date end = DateUtils.stringToDate2(endDate);
        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
        detailDynamicObject.set("ruleid", String.valueOf((Object) rule.get("id")));
        detailDynamicObject.set("serialno", taxaccountserialno);
        detailDynamicObject.set("skssqq", start);
        detailDynamicObject.set("skssqz", end);
        detailDynamicObject.set("taxperiod", composeTaxPeriod(startDate, endDate));
        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        detailDynamicObject.set("datatype", setting.get("datatype" + suffix));
        detailDynamicObject.set("bizname", setting.get("bizname" + suffix));
        detailDynamicObject.set("datadirection", dataDirection);
        detailDynamicObject.set("filtercondition", setting.get("filtercondition" + suffix));
        // Here org is stored as a long and the rent id comes from taxRate; every other branch
        // stores the org id string as given.
        if ("tcret_zjcj_accdet".equals(entityType)) {
            detailDynamicObject.set("org", Long.parseLong(model.getOrgId()));
            detailDynamicObject.set("rentid", taxRate);
        } else if ("tcret_tdzzs_wp_det_tp".equals(entityType)) {
            detailDynamicObject.set("org", model.getOrgId());
            // 申报表id
            String sbbid = (String) model.getCustom().get("sbbid");
            detailDynamicObject.set("sbbid", Long.parseLong(sbbid));
            detailDynamicObject.set("yjxm", rule.get("project"));
            detailDynamicObject.set("buildingtype", rule.get("buildingtype"));
            detailDynamicObject.set("declareitem", rule.get("declareitem"));
            detailDynamicObject.set("declaretype", rule.get("declaretype"));
        } else if ("tcret_tdzzs_yj_det_tp".equals(entityType)) {
            detailDynamicObject.set("org", model.getOrgId());
            // 申报表id
            String sbbid = (String) model.getCustom().get("sbbid");
            detailDynamicObject.set("sbbid", Long.parseLong(sbbid));
            detailDynamicObject.set("yjxm", rule.get("yjxm"));
            detailDynamicObject.set("buildingtype", rule.get("buildingtype"));
            detailDynamicObject.set("subbuildingtype", rule.get("subbuildingtype"));
            detailDynamicObject.set("incometype", rule.get("incometype"));
            detailDynamicObject.set("declaretype", rule.get("declaretype"));
        } else if ("tcret_ysh_tax_source_de".equals(entityType)) {
            //税目
            if (rule.containsProperty("taxitem")) {
                detailDynamicObject.set("taxitem", rule.getDynamicObject("taxitem"));
            }
            //子税目
            if (rule.containsProperty("subtaxitem")) {
                detailDynamicObject.set("subtaxitem", rule.getDynamicObject("subtaxitem"));
            }
            //条件
            if (setting.containsProperty("conditionjson" + suffix)) {
                detailDynamicObject.set("conditionjson", conditionjson);
            }
            //高级配置
            if (setting.containsProperty("advancedconfjson" + suffix)) {
                detailDynamicObject.set("advancedconfjson", advancedconfjson);
            }
            detailDynamicObject.set("type", ruleTypeMap.get(type));
            detailDynamicObject.set("org", model.getOrgId());
        } else if ("tcret_yhs_sjjt_detail".equals(entityType)) {
            //条件
            if (setting.containsProperty("conditionjson" + suffix)) {
                detailDynamicObject.set("conditionjson", conditionjson);
            }
            //高级配置
            if (setting.containsProperty("advancedconfjson" + suffix)) {
                detailDynamicObject.set("advancedconfjson", advancedconfjson);
            }
            detailDynamicObject.set("type", ruleTypeMap.get(type));
            detailDynamicObject.set("org", model.getOrgId());
        } else {
            detailDynamicObject.set("type", ruleTypeMap.get(type));
            detailDynamicObject.set("org", model.getOrgId());
        }
        return detailDynamicObject;
    }

    /**
     * Fills one detail record for a setting and appends it to list. It adds organization, mapping,
     * time, condition and custom filters to filterList, then picks a query path by table type. It
     * walks the rows once to total the amounts and flag records shared with other rules. Finally
     * it applies absolute value, ratio or count rules, asks RuleEnginService for the final amount,
     * and adds per-organization amounts for stamp-duty details.
     */
    private void fetchData(Long orgId, List<DynamicObject> yhsEntityList, Map<String, BdAccountVO> fiBdAccounts, String startDate, String endDate, DynamicObject setting, List<QFilter> filterList, List<DynamicObject> list) {
        Date start = DateUtils.stringToDate2(startDate);
        Date end = DateUtils.stringToDate2(endDate);
        String entryentity = setting.getDataEntityType().getName();
        // The setting's entity name carries the suffix shared by all of its fields: "entryentity"
        // gives "" and "entryentity1" gives "1", which leads to reads such as "amountfield1".
        String suffix = entryentity.replace("entryentity", "");
        DynamicObject amountfield = setting.getDynamicObject("amountfield" + suffix);
        String conditionjson = setting.getString("conditionjson" + suffix);
        String advancedconfjson = setting.containsProperty("advancedconfjson" + suffix)
                ? setting.getString("advancedconfjson" + suffix) : "";
        //借贷标识
        String dataDirection = setting.getString("datadirection" + suffix);
        //明细配置数据
        DynamicObject detailDynamicObject = buildDynamicObject(setting, startDate, endDate, suffix, amountfield, conditionjson, advancedconfjson, dataDirection);

        List<Object> idList = new ArrayList<>(8);
        Map<String, Object> dataSourceMapping = null;
        //取数表映射字段
        String bussinessname = null;
        // Starts as the model's single organization; it is widened through the org relation map
        // when the table has an organization field.
        List<Long> orglist = Collections.singletonList(Long.parseLong(model.getOrgId()));
        Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        //取数表
        DynamicObject table = setting.getDynamicObject("table" + suffix);
        //字段名称，金额字段
        String amountField = amountfield.getString("fieldname");
        //字段的基础标识
        String fieldsubname = amountfield.getString("fieldsubname");
        //高级配置
        String advancedconf = setting.containsProperty("advancedconfjson" + suffix) ? advancedconfjson : "";
        //增值税税率
        BigDecimal taxRate1 = setting.containsProperty("vatrate") ? setting.getBigDecimal("vatrate" + suffix) : null;
        //预缴增值税税率
        BigDecimal yzvatrate = null;
        //计算类型
        String datatype = setting.getString("datatype" + suffix);
        // The prepaid VAT rate is read only for the "yjjsflqs" calculation type and stays null
        // otherwise.
        if ("yjjsflqs".equals(datatype)) {
            yzvatrate = setting.getBigDecimal("yzvatrate" + suffix);
        }
        DataSet accountingList = null;
        //存储的数据是期初还是期末
        boolean isBalance = false;

        //处理明细的关联取数表
        detailDynamicObject.set("table", table);
        //取数表
        String entryName = table.getString("name");
        Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
        String org = fieldMap.get("orgstate");

        //映射
        QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(taxCategoryId, table.getLong("id"), orglist, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        // The mapping filter is skipped for finance sources. When it applies, mappingList
        // (organization to mapped ids) is flattened into idList, and the mapping's field key
        // becomes an extra selected column that names each row's business organization.
        if (mappingQfilter != null && !financeSourceService.isFinanceSource(entryName)) {
            filterList.add(mappingQfilter);
            //挂载映射相关信息
            dataSourceMapping = fetchdataSourceMapping(table.getLong("id"), orglist, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            Map<Long, List<Object>> orgMapping = (Map<Long, List<Object>>) dataSourceMapping.get("mappingList");
            orgMapping.values().forEach(a -> idList.addAll(a));
            bussinessname = (String) dataSourceMapping.get("fieldkey");
        }
        // 如果有组织过滤 获取全部依据组织及依据关系的组织
        if (null != org) {
            String entityKey = entryName;
            String orgFieldName = org;
            // 取数表下组织entryName
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            orglist = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orglist, entryName, entityKey, orgFieldName);
            filterList.add(new QFilter(org, "in", orglist));
        }
        //判断期初还是期末字段
        boolean isBeginOrEnd = (boolean) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "GlBalanceService", "financeBeginEnd", new Object[]{fieldsubname, advancedconf});
        //调用业务创建设置时间过滤实体对象
        RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(advancedconf, start, end, filterList,
                fieldsubname, fieldMap, entryName);
        // The time filter service adds period filters into filterList through the DTO. Finance
        // sources get no filter here, because their fetchData call receives the period and
        // advanced config directly.
        if (!financeSourceService.isFinanceSource(entryName)) {
            DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                    "RuleFilterService",
                    "setRuleConfigTimeFilter",
                    new Object[]{ruleTimeFilterDto});
        }
        //实体字段标识
        boolean isEntityField = false;
        //默认金额字段
        String selectField = amountField;
        //默认查询字段
        String selectFieldwithid;
        // When the amount lives on a sub-entity, the select uses its path and aliases its id. For
        // example, sub-entity "entry" and field "amt" give "entry.id as id,entry.amt", while a
        // field on the table itself gives "id,amt".
        if (!entryName.equals(fieldsubname)) {
            //查询字段
            isEntityField = true;
            selectField = fieldsubname + "." + amountField;
            selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;
        } else {
            selectFieldwithid = "id," + amountField;
        }
        if (null != bussinessname) {
            selectFieldwithid = selectFieldwithid + "," + bussinessname;
        }
        //非tdm_finance_main取数表
        if (!"tdm_finance_main".equals(entryName)) {
            if (StringUtils.isNotBlank(conditionjson)) {
                // Ledger conditions that mention auxiliary groups are first rewritten by the
                // remote rule filter service, and then built into a filter against the table.
                if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance"))
                        && conditionjson.contains("assgrp")) {
                    conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                            "RuleFilterService", "setAssgrpConditionJson", new Object[]{conditionjson});
                }
                QFilter qFilters = FilterBuilderUtils.buildFilter(conditionjson,
                        "tdm_finance_main".equalsIgnoreCase(entryName) ? "tdm_finance_lrb" : entryName);
                // The built filter is adjusted with the organization's account data; a null result
                // adds no condition.
                qFilters = GetGLBalanceCommonUtil.parseQFilter(Long.valueOf(model.getOrgId()), entryName, qFilters, fiBdAccounts);
                if (qFilters != null) {
                    filterList.add(qFilters);
                }

            }
            //土地增值税个性化逻辑：项目的财务核算取项目字段为申报表标识的数据
            if ("tcret_tdzzs_wp_det_tp".equals(entityType) && entryName.equals("tcret_tdzzs_wp_account")) {
                filterList.add(new QFilter("tdzzsproject", "=", rule.get("project_id")));
            } else if (entryName.equals("tdm_invoice_output")) {
                //按发票状态过滤
                filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
            } else if (entryName.equals("sim_vatinvoice")) {
                //按发票状态过滤
                filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "2", "3")));
            } else if ("tcret_yhs_tax_source_info".equals(entryName)) {
                filterList.add(new QFilter("isxgm", "=", "0"));
            }
            // The extension point gets the live filterList and may change it; any failure is
            // logged and swallowed, so the fetch goes on with the filters as they stand.
            try {
                PluginProxy<IAccountCustomFilterService> pluginProxy = PluginProxy.create(
                        new DefaultAccountCustomFilterServiceImpl(),
                        IAccountCustomFilterService.class,
                        "TCRET_ACCOUNT_CUSTOM_FILTER"
                );
                pluginProxy.callReplace(service -> {
                    service.setFilters(filterList);
                    return null;
                });
            } catch (Throwable e) {
                logger.error("调用二开自定义逻辑出错，", e);
            }
            // isFinanceSource is checked before the report list, so a table that matches both goes
            // through financeSourceService with the full filter list and advanced config.
            if (financeSourceService.isFinanceSource(entryName)) {
                Long tableId = table.getLong("id");
                List<QFilter> whereFilter = filterList;
                String accesslogic = advancedconf;
                Date startdate = DateUtils.stringToDate2(model.getStartDate());
                Date enddate = DateUtils.stringToDate2(model.getEndDate());
                Long categoryId = DeclareTaxType.YHS.getBaseTaxId();
                String finalSelectFieldwithid = selectFieldwithid;
                accountingList = financeSourceService.fetchData(orgId, startdate, enddate, tableId, finalSelectFieldwithid, whereFilter, accesslogic, categoryId);
            } else if (financeSources.contains(entryName)) {
                //财务报表取数范围
                Long tableId = table.getLong("id");
                Date startdate = DateUtils.stringToDate2(model.getStartDate());
                Date enddate = DateUtils.stringToDate2(model.getEndDate());
                //财务报表只按id和金额字段查询
                selectFieldwithid = "id," + amountField;
                selectField = amountField;
                // If the report query fails, the error is logged and raised to the caller.
                try {
                    accountingList = TaxcCustomSourceDataServiceHelper.queryBizDataRetDoc(orgId,
                            DateUtils.format(startdate), DateUtils.format(enddate), tableId,
                            selectFieldwithid, filterList, null);
                } catch (Throwable e) {
                    logger.error("查询数据出错", e);
                    throw new RuntimeException(e);
                }
                String s = "";
            } else {
                accountingList = QueryServiceHelper.queryDataSet(entryName, entryName, selectFieldwithid, filterList.toArray(new QFilter[0]), null);
                isBeginOrEnd = (boolean) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                        "GlBalanceService", "tdmBalanceNew", new Object[]{fieldsubname, advancedconf});
            }
        } else {
            QFilter tableid = new QFilter("id", "=", table.getLong("id"));
            QFilter[] filters = {tableid};
            // Reads the custom datasource entries to find the field marked as organization and the
            // one marked as date; when several are marked, the last one in the loop wins.
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource",
                    "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate",
                    filters);
            DynamicObject orgsta = null;
            DynamicObject datastate = null;

            for (DynamicObject d : collection) {
                if ("true".equals(d.getString("entryentity.orgstate"))) {
                    orgsta = d;
                }
                if ("true".equals(d.getString("entryentity.datastate"))) {
                    datastate = d;
                }
            }

            // Without both marked fields, or when no main records fall in the organization and
            // period, accountingList stays null and the setting records a zero total.
            if (orgsta != null && datastate != null) {
                QFilter orgFilter = new QFilter(orgsta.getString("entryentity.fieldname"), "in", orglist);
                QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"),
                        ">=", DateUtils.stringToDate(startDate));
                QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=",
                        DateUtils.getDayLast(DateUtils.stringToDate(endDate)));
                // Main-record ids in the organization and period (the end is moved to the last
                // day) become the sbbid filter for the sub table named by fieldsubname. The
                // condition, when present, is ANDed to it.
                DynamicObjectCollection fidCollection = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
                if (fidCollection != null && fidCollection.size() > 0) {
                    Set<String> sbbids = fidCollection.stream().map(a -> a.getString("id")).collect(Collectors.toSet());
                    QFilter filter = new QFilter("sbbid", "in", sbbids);
                    if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
                        QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
                        if (q != null) {
                            filter = filter.and(q);
                        }
                    }
                    accountingList = QueryServiceHelper.queryDataSet(fieldsubname, fieldsubname, selectFieldwithid, new QFilter[]{filter}, null);
                }
            }
        }
        isBalance = isBeginOrEnd;
        int count = 0;
        BigDecimal orginAmount = BigDecimal.ZERO;
        //税目
        String taxitem = "";
        BigDecimal hdRate = BigDecimal.ZERO;
        // For stamp-duty details the rule must carry a tax item; its name selects the verified
        // rate from the entity list for the period and table.
        if ("tcret_yhs_sjjt_detail".equals(entityType)) {
            taxitem = rule.getDynamicObject("taxitem").getString("name");
            hdRate = YhsAccrualUtils.findHdRateInYhsEntitys(yhsEntityList, taxitem, start, end, table);
        }

        HashMap<String, BigDecimal> amountmap = new HashMap<>();
        if (accountingList != null) {
            String ruletype = rule.getDataEntityType().getName();
            Set<String> accountingListSet = new HashSet<>(16);
            while (accountingList.hasNext()) {
                Row dynamicObject = accountingList.next();
                String entryId = dynamicObject.getString("id");
                // Report rows are identified by "sys_subid"; a repeated id is skipped, so each
                // record adds to the total and count only once.
                if (financeSources.contains(entryName)) {
                    entryId = dynamicObject.getString("sys_subid");
                }
                if (accountingListSet.contains(entryId)) {
                    continue;
                }
                accountingListSet.add(entryId);
                // The key includes the rule entity name and table, plus the sub-entity when the
                // amount sits on one. Two rules of the same type that read the same record
                // therefore collide.
                String key = ruletype + entryName + entryId;
                if (isEntityField) {
                    key = ruletype + entryName + fieldsubname + entryId;
                }
                String entryIdData = dataMap.get(key);
                // An existing claim means another rule already took this record. Both rule names
                // go into the conflict's rulelist, and the current rule then takes over the claim.
                if (null != entryIdData) {
                    Map<String, Object> map = errorMap.computeIfAbsent(key, k -> new HashMap<>());
                    map.put("type", rule.getDataEntityType().getName());
                    map.put("field", rule.getDataEntityType().getName());
                    Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
                    set.add(entryIdData);
                    set.add(rule.getString("name"));
                }
                dataMap.put(key, rule.getString("name"));
                // Balance values are added raw and made absolute only on the total below. Other
                // values go through getAbsAmount per row, using the bare field name for
                // tdm_finance_main. For example, rows -30 and 10 give -20 for a balance, but 40
                // per row when absolute is set.
                detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? dynamicObject.getBigDecimal(selectField) :
                        getAbsAmount(setting.getBoolean("absolute" + suffix), entryName.equals("tdm_finance_main")
                                ? amountField : selectField, dynamicObject));

                // Per business organization sums for stamp-duty details. Non-balance rows are
                // converted by getSjjtAmount one at a time and then added. Balance rows are summed
                // raw and converted once per organization after the loop.
                if ("tcret_yhs_sjjt_detail".equals(entityType) && StringUtils.isNotBlank(bussinessname)) {
                    String bosorgid = dynamicObject.getString(bussinessname);
                    orginAmount = dynamicObject.getBigDecimal(selectField);
                    //期初期末 不需要 乘系数
                    if (!isBalance) {
                        orginAmount = setting.getBoolean("absolute") ? orginAmount.abs() : orginAmount;
                        //计算金额信息
                        BigDecimal sjjtAmount = getSjjtAmount(orginAmount, dataDirection, setting, taxRate1);
                        if (amountmap.containsKey(bosorgid) && null != sjjtAmount) {
                            amountmap.put(bosorgid, amountmap.get(bosorgid).add(sjjtAmount));
                        } else {
                            amountmap.put(bosorgid, sjjtAmount);
                        }
                    } else {
                        if (amountmap.containsKey(bosorgid) && null != orginAmount) {
                            amountmap.put(bosorgid, amountmap.get(bosorgid).add(orginAmount));
                        } else {
                            amountmap.put(bosorgid, orginAmount);
                        }
                    }
                }
                count++;
            }
            // The DataSet is closed after the loop; this step is skipped when a row read throws.
            accountingList.close();
        }
        //是否绝对值
        detailTotalAmount = isBalance ? setting.getBoolean("absolute" + suffix) ? detailTotalAmount.abs() : detailTotalAmount : detailTotalAmount;
        //比例系数
        BigDecimal jsbl = null;
        // "gjqs" scales the total by the setting's ratio, for example 200 × 0.3 = 60; the ratio is
        // also passed on to the per-organization amounts.
        if ("gjqs".equals(datatype)) {
            jsbl = setting.getBigDecimal("jsbl" + suffix);
            detailTotalAmount = detailTotalAmount.multiply(jsbl);
        }
        // "zjjs" counts records instead of summing; for example, 7 distinct rows give 7, whatever
        // their amounts.
        if ("zjjs".equals(datatype)) {
            detailTotalAmount = new BigDecimal(count);
        }
        detailDynamicObject.set("fetchamount", detailTotalAmount);
        // fetchamount keeps the raw total, while amount is the remote engine's result from that
        // total, the direction, the calculation type and both VAT rates.
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "RuleEnginService", "getLvtYzAmount", new Object[]{detailTotalAmount,
                        dataDirection, datatype, taxRate1, yzvatrate});
        detailDynamicObject.set("amount", amount);
        if ("tcret_ysh_tax_source_de".equals(entityType)) {
            // Amounts from "entryentity1" are recorded as counts; other entries are recorded as
            // amounts.
            String fetchtype = "entryentity1".equals(entryentity) ? "count" : "amount";
            detailDynamicObject.set("fetchtype", fetchtype);
        }
        //保存业务组织与金额信息
        if ("tcret_yhs_sjjt_detail".equals(entityType)) {
            HashMap<String, List<String>> businessmap = new HashMap<>();
            // Per-organization amounts are used only when rows carried a business organization and
            // the mapping supplied ids. Otherwise the whole amount is booked to the model's "org"
            // entry with no ratio.
            if (amountmap.size() > 0 && idList.size() > 0) {
                if (isBalance) {
                    for (Map.Entry<String, BigDecimal> entrydetail : amountmap.entrySet()) {
                        entrydetail.setValue(setSjjtAmount(entrydetail.getValue(), dataDirection, setting, taxRate1));
                    }
                }
                // Only mapped ids that also appear as a business organization in the rows get an
                // amount list; the lists are built from the amount, verified rate, ratio, taxRate
                // and jmrate.
                for (Object id : idList) {
                    if (amountmap.containsKey(String.valueOf(id))) {
                        List<String> amountList = YhsAccrualUtils.getAmountList(amountmap.get(id.toString()),
                                hdRate, jsbl, taxRate, jmrate);
                        businessmap.put(id.toString(), amountList);
                    }
                }
            } else {
                List<String> amountList = YhsAccrualUtils.getAmountList(amount,
                        hdRate, null, taxRate, jmrate);
                businessmap.put(String.valueOf((Object) model.getCustom().get("org")), amountList);
            }
            // The organization-to-amount-list map is stored as a JSON string on the detail.
            detailDynamicObject.set("businessmap", SerializationUtils.toJsonString(businessmap));
            detailDynamicObject.set("taxitem", taxitem);
            detailDynamicObject.set("taxitemid", rule.getDynamicObject("taxitem"));
            if (rule.containsProperty("subtaxitem")) {
                detailDynamicObject.set("subtaxitem", rule.getDynamicObject("subtaxitem"));
            }
            DynamicObject deductioncode = rule.getDynamicObject("deductioncode");
            // An empty deduction type is stored when the rule has no deduction code.
            detailDynamicObject.set("deductiontype", deductioncode != null ? deductioncode.getString("deductiontype") : "");
            detailDynamicObject.set("taxlimit", YhsAccrualUtils.findPeriodInYhsEntitys(yhsEntityList, taxitem, start, end,
                    rule.getString("declaretype")));
        }
        detailDynamicObject.set("absolute", setting.getString("absolute" + suffix));
        list.add(detailDynamicObject);
        // Clearing is needed because the same list is passed to every setting of the batch.
        filterList.clear();
    }

    /**
     * Converts one row's amount through the remote RuleEnginService.getAmount, using the
     * direction, the setting's "datatype" and the VAT rate.
     */
    private BigDecimal getSjjtAmount(BigDecimal orginAmount, String dataDirection, DynamicObject setting, BigDecimal taxRate1) {
        BigDecimal sjjtAmount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "RuleEnginService", "getAmount", new Object[]{orginAmount,
                        dataDirection, setting.getString("datatype"), taxRate1});
        return sjjtAmount;
    }

    /**
     * Same conversion as getSjjtAmount for a summed balance, after taking its absolute value when
     * the setting's "absolute" flag is on.
     */
    private BigDecimal setSjjtAmount(BigDecimal value, String dataDirection, DynamicObject setting, BigDecimal taxRate1) {
        value = setting.getBoolean("absolute") ? value.abs() : value;
        BigDecimal sjjtAmount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "RuleEnginService", "getAmount", new Object[]{value,
                        dataDirection, setting.getString("datatype"), taxRate1});
        return sjjtAmount;
    }

    /**
     * Reads the year from characters 0–3 of startDate and the months from characters 5–6 of both
     * dates, so both must be at least 7 characters long. Equal months give the single-month label;
     * for example, months 01 and 03 give the "year 01-03 month" range label.
     */
    public String composeTaxPeriod(String startDate, String endDate) {
        String year = startDate.substring(0, 4);
        String startMonth = startDate.substring(5, 7);
        String endMonth = endDate.substring(5, 7);
        String taxPeriod;
        if (StringUtils.equals(startMonth, endMonth)) {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s月", "AccountDetailTask_0", "taxc-tcret", new Object[0]), year, startMonth);
        } else {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "AccountDetailTask_1", "taxc-tcret", new Object[0]), year, startMonth, endMonth);
        }
        return taxPeriod;
    }

    /**
     * A null amount counts as zero; a true flag turns -30 into 30, while a false or null flag
     * keeps the sign.
     */
    public BigDecimal getAbsAmount(Boolean absolute, String amountField, Row dynamicObject) {
        BigDecimal amount = dynamicObject.get(amountField) == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal(amountField);
        if (Boolean.TRUE.equals(absolute)) {
            amount = amount.abs();
        }
        return amount;
    }

    /**
     * 拉取映射关系
     */
    private Map<String, Object> fetchdataSourceMapping(Long dataSourceId, List<Long> taxorgs, Date skssqq, Date skssqz) {
        Map<String, Object> dataSourceMapping = EngineCalcFilterService.getMappingResult(taxCategoryId, dataSourceId, taxorgs, skssqq, skssqz);
        return dataSourceMapping;
    }
}
