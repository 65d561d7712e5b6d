/*
 * Runs the resource tax fetch rules of one organisation and period and returns their results as
 * summary cells of a single RuleFetchMainDto. calculateRuleAccess loads the matching rules, picks
 * the setting entries that fit each rule's levy, and for each entry fetchCell sends the rows to
 * the remote rule engine through fetchDetails and adds up the amounts. exemptionCell may add one
 * more cell per rule. No state is kept between calls; the rules are reloaded on each call.
 */
package kd.taxc.tcret.business.zys;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * 资源税税源采集取数：按资源税取数规则（tcret_zys_rule）取数，返回每条规则每个取数项目的汇总。
 * <p>
 * A rule holds one setting entry per fetched item: entryentity 销售数量 (xssl), entryentity1
 * 销售额 (xse), entryentity2 准予扣除的运杂费 (yzf), entryentity3 准予扣减的外购应税产品购进数量 (gjsl),
 * entryentity4 准予扣减的外购应税产品购进金额 (gjje). Ad valorem rules (cjjz) use xssl, xse, yzf and
 * gjje; rules by quantity (cljz) use xssl and gjsl, as ZysRuleFormPlugin shows them. The rows of an
 * entry are fetched through the shared rule engine service (RuleEnginService
 * .getRuleEnginDataOfDetailDto), as TcretRuleFetchTask does for the water resource tax, and their
 * fetched amounts are added up. Each cell is keyed by the rule id and the item, which is how
 * ZysCollectFormPlugin reads them back ("ruleId_item"). A rule that applies a full exemption
 * (deduction type "1", in force for the period) also gets a jzbl cell of 1; other reduction
 * ratios are not held on the rule and are left to the user.
 */
public class ZysCollectCalculateServiceImpl {

    private static final Log logger = LogFactory.getLog(ZysCollectCalculateServiceImpl.class);

    private static final String ZYS_RULE = "tcret_zys_rule";
    private static final String TAX_DEDUCTION = "tpo_taxdeduction";

    private static final String ITEM_XSSL = "xssl";
    private static final String ITEM_XSE = "xse";
    private static final String ITEM_YZF = "yzf";
    private static final String ITEM_GJSL = "gjsl";
    private static final String ITEM_GJJE = "gjje";
    private static final String ITEM_JZBL = "jzbl";

    /**
     * 取数配置分录与取数项目的对应关系
     */
    private static final Map<String, String> ENTRY_ITEMS = new LinkedHashMap<>();

    static {
        // Insertion order here is the order the entriesOf fallback returns, and so the order of
        // such a rule's cells.
        ENTRY_ITEMS.put("entryentity", ITEM_XSSL);
        ENTRY_ITEMS.put("entryentity1", ITEM_XSE);
        ENTRY_ITEMS.put("entryentity2", ITEM_YZF);
        ENTRY_ITEMS.put("entryentity3", ITEM_GJSL);
        ENTRY_ITEMS.put("entryentity4", ITEM_GJJE);
    }

    /**
     * Unmodifiable, because entriesOf hands these lists out directly to callers.
     */
    private static final List<String> CJJZ_ENTRIES = Collections.unmodifiableList(Arrays.asList("entryentity", "entryentity1", "entryentity2", "entryentity4"));
    private static final List<String> CLJZ_ENTRIES = Collections.unmodifiableList(Arrays.asList("entryentity", "entryentity3"));

    /**
     * 执行资源税取数规则
     *
     * @param paramDto 组织、税种、所属期、模板、规则过滤条件（及规则id）、自定义参数
     * @return 一个取数结果，含每条规则每个取数项目的单元格汇总
     */
    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto paramDto) {
        Long orgId = paramDto.getOrgId();
        Date startDate = paramDto.getStartDate();
        Date endDate = paramDto.getEndDate();

        // Exactly one main result is returned even when no rule matches; its cell list is then
        // empty.
        RuleFetchMainDto mainDto = new RuleFetchMainDto();
        mainDto.setOrgId(orgId);
        mainDto.setSkssqq(startDate);
        mainDto.setSkssqz(endDate);
        mainDto.setTemplateId(paramDto.getTemplateId());

        List<RuleFetchCellSummaryDto> cells = new ArrayList<>(16);
        for (DynamicObject rule : loadRules(paramDto)) {
            // Each rule gets one cell per entry of its levy, even for an entry with no setting
            // rows.
            for (String entryKey : entriesOf(rule.getString("levy"))) {
                cells.add(fetchCell(paramDto, rule, entryKey));
            }
            // The exemption cell follows the fetched cells of the same rule.
            RuleFetchCellSummaryDto jzbl = exemptionCell(rule, startDate, endDate);
            if (jzbl != null) {
                cells.add(jzbl);
            }
        }
        mainDto.setRuleFetchCellSummaryList(cells);
        List<RuleFetchMainDto> result = new ArrayList<>(1);
        result.add(mainDto);
        return result;
    }

    /**
     * 规则：参数中的过滤条件（税目、启用、税源），限于本组织；给定规则id时再限于这些规则。
     */
    private List<DynamicObject> loadRules(RuleEngineParamDto paramDto) {
        // Every condition is optional; with none given the query matches every rule.
        List<QFilter> filters = new ArrayList<>(3);
        if (paramDto.getRuleFilter() != null) {
            filters.add(paramDto.getRuleFilter());
        }
        if (paramDto.getOrgId() != null) {
            filters.add(new QFilter("org", "=", paramDto.getOrgId()));
        }
        List<Long> ruleIds = paramDto.getRuleIds();
        // An empty id list adds no restriction rather than matching nothing.
        if (ruleIds != null && !ruleIds.isEmpty()) {
            filters.add(new QFilter("id", "in", ruleIds));
        }
        // Only ids are read here, ordered by id; the full rules with all setting entries are
        // loaded afterwards.
        DynamicObjectCollection ids = QueryServiceHelper.query(ZYS_RULE, "id", filters.toArray(new QFilter[0]), "id");
        // No match returns before any load.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        Object[] pks = ids.stream().map(row -> row.get("id")).toArray();
        return Arrays.asList(BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(ZYS_RULE)));
    }

    private static List<String> entriesOf(String levy) {
        if ("cjjz".equals(levy)) {
            return CJJZ_ENTRIES;
        }
        if ("cljz".equals(levy)) {
            return CLJZ_ENTRIES;
        }
        // A levy that is neither cjjz nor cljz, null included, fetches all five entries, in a new
        // list each time.
        return new ArrayList<>(ENTRY_ITEMS.keySet());
    }

    /**
     * 一条规则一个取数配置分录的取数汇总：分录各行交由规则引擎取数，取数金额合计为单元格金额。
     */
    private RuleFetchCellSummaryDto fetchCell(RuleEngineParamDto paramDto, DynamicObject rule, String entryKey) {
        String item = ENTRY_ITEMS.get(entryKey);
        String ruleId = String.valueOf(rule.getPkValue());
        String ruleName = rule.getString("name");
        DynamicObjectCollection settings = rule.getDynamicObjectCollection(entryKey);
        List<RuleFetchDetailDto> details = new ArrayList<>(16);
        // An empty entry makes no engine call and still gives a cell, with a total of zero.
        if (!settings.isEmpty()) {
            details.addAll(fetchDetails(paramDto, settings));
        }
        // Details without an amount add nothing; e.g. amounts 30, null and 20 give 50.
        BigDecimal total = BigDecimal.ZERO;
        for (RuleFetchDetailDto detail : details) {
            if (detail.getFetchAmount() != null) {
                total = total.add(detail.getFetchAmount());
            }
        }
        // The cell is keyed by the rule entity, the rule id and the item, the pairing the collect
        // form reads back as "ruleId_item".
        RuleFetchCellSummaryDto cell = new RuleFetchCellSummaryDto(ZYS_RULE, ruleId, item, item, total, total, BigDecimal.ZERO, total);
        RuleFetchCardDto card = new RuleFetchCardDto(ruleName, ruleId, ruleName, paramDto.getOrgId(), BigDecimal.ZERO, total, total, null);
        // The card keeps every detail row behind the total, so the figure can be traced to its
        // source rows.
        card.setRuleFetchDetailList(details);
        cell.getRuleFetchCardList().add(card);
        return cell;
    }

    @SuppressWarnings("unchecked")
    private List<RuleFetchDetailDto> fetchDetails(RuleEngineParamDto paramDto, DynamicObjectCollection settings) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // The settings are copied into a new collection before being put on the engine request.
        rows.addAll(settings);
        // The organisation id fills both organisation positions of the request, together with the
        // period, the custom parameters and the copied rows.
        RuleEngineDto ruleEngineDto = new RuleEngineDto(paramDto.getOrgId(), paramDto.getOrgId(), paramDto.getStartDate(), paramDto.getEndDate(),
                "", paramDto.getCustomParams(), rows);
        ruleEngineDto.setTaxCategoryId(paramDto.getTaxCategoryId());
        ruleEngineDto.setTaxaccountserialno("");
        // The call goes by name to the bdtaxr RuleEnginService, and its result is cast without a
        // check to a list of detail rows.
        List<RuleFetchDetailDto> details = (List<RuleFetchDetailDto>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "RuleEnginService", "getRuleEnginDataOfDetailDto", new Object[] {ruleEngineDto});
        // A null result is logged and read as no rows, giving a zero cell instead of an error.
        if (details == null) {
            logger.info("ZysCollectCalculateServiceImpl: no fetch result for {} setting rows", settings.size());
            return new ArrayList<>(0);
        }
        return details;
    }

    /**
     * 全额免征（减免类型 "1"）的规则：减征比例单元格为 1。规则未勾选适用税收优惠、没有减免性质代码、
     * 减免性质代码不在所属期内有效或不是全额免征时没有该单元格。
     */
    private RuleFetchCellSummaryDto exemptionCell(DynamicObject rule, Date startDate, Date endDate) {
        // No cell unless the rule's syssyh flag is set.
        if (!rule.getBoolean("syssyh")) {
            return null;
        }
        DynamicObject taxdeduction = rule.getDynamicObject("taxdeduction");
        // The reference may be absent or carry no id; in either case no lookup is made.
        if (taxdeduction == null || taxdeduction.getPkValue() == null) {
            return null;
        }
        // Only the type and the validity dates of the deduction code are read.
        DynamicObject deduction = QueryServiceHelper.queryOne(TAX_DEDUCTION, "id,deductiontype,startdate,enddate",
                new QFilter[] {new QFilter("id", "=", taxdeduction.getPkValue())});
        // A code no longer found, or of any type other than "1", gives no cell.
        if (deduction == null || !"1".equals(deduction.getString("deductiontype"))) {
            return null;
        }
        Date start = deduction.getDate("startdate");
        // A code without a start date, or a call without a period start, gives no cell; the rest
        // of the date check is ZysService.isEffectiveDate on the period and the code's start and
        // end.
        if (start == null || startDate == null || !ZysService.isEffectiveDate(startDate, endDate, start, deduction.getDate("enddate"))) {
            return null;
        }
        String ruleId = String.valueOf(rule.getPkValue());
        // A ratio of 1 reduces the whole amount; the item name fills both item positions of the
        // cell.
        return new RuleFetchCellSummaryDto(ZYS_RULE, ruleId, ITEM_JZBL, ITEM_JZBL, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ONE);
    }
}
