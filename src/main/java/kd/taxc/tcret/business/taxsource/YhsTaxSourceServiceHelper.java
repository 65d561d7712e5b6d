/*
 * Gathering and its queries for stamp-duty tax sources. gatherTaxSource reads the ledgers and
 * sources of one org and period with the same filter set and groups the ledgers by the composite
 * key from key(). Each group either creates a gathered source or recalculates the existing
 * gathered, undeclared one, and writes fresh ledger copies and back-links. Gathered sources left
 * without ledgers are then deleted, with all writes in one transaction. gatherZeroDeclareTaxSource
 * builds zero-amount sources from card lines instead. The other public methods are read-only
 * lookups, and the private helpers supply filters, keys, tax amounts and defaults.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 印花税税源服务
 * <p>
 * Gathering turns the stamp-duty ledgers (tcret_yhs_tax_account) of an org and period into tax
 * sources (tcret_yhs_tax_source_info, datasource "fromacc"). Ledgers with the same org, tax office,
 * pay type, period, tax item, sub item, taxation, verify rate, tax rate, deduction code, account org
 * and business dimension make one source. The source's gather number is its link to the ledger
 * copies (tcret_yhs_tax_account_fb: taxsourceno = gathernumber, orignalid = ledger id), and each
 * gathered ledger points back to its source (sourceid). The zero-declaration path creates zero
 * sources for the card items of the period instead. The other members are the queries of the
 * source list, the generate-declaration dialog and the save validator.
 */
public class YhsTaxSourceServiceHelper {

    private static Log logger = LogFactory.getLog(YhsTaxSourceServiceHelper.class);

    /**
     * Entity names used by queries, loads and deletes. Ledgers and sources share the field names
     * used in filters and keys, so periodFilters and key() serve both entities.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YHS_TAX_ACCOUNT_FB = "tcret_yhs_tax_account_fb";
    private static final String TCRET_SYCJ_ADJUST_DETAIL = "tcret_sycj_adjust_detail";
    private static final String TCRET_QUERY_REPORT = "tcret_query_report";
    private static final String TPO_TAXDEDUCTION = "tpo_taxdeduction";

    /**
     * Stored code values. aqsb and acsb are the per-period and per-time declare types. hdzs
     * selects the verify-rate base in calcSourceTax, and aqhz is used otherwise. bdjn is the pay
     * type given to zero sources. count and single are the tax limits that switch gathering to
     * per-time.
     */
    private static final String AQSB = "aqsb";
    private static final String ACSB = "acsb";
    private static final String AQHZ = "aqhz";
    private static final String HDZS = "hdzs";
    private static final String BDJN = "bdjn";
    private static final String COUNT = "count";
    private static final String SINGLE = "single";
    /**
     * 税源来源：台账采集
     */
    private static final String DATASOURCE_FROMACC = "fromacc";
    /**
     * 税源来源：系统生成（零申报）
     */
    private static final String DATASOURCE_SYSTEM = "system";
    /**
     * 税源调整记录类型（YhsTaxSourceGetDetailFormPlugin 写入）
     */
    private static final String ADJUST_TYPE_TAXSOURCE = "tcsdtaxsource";
    /**
     * Separator between key parts, so that adjacent values such as an id and a pay type cannot run
     * together into another key's string.
     */
    private static final String KEY_SPLIT = "|";

    /**
     * 生成申报表弹框展示的税源字段
     */
    private static final String DECLARE_SOURCE_FIELDS = "id,taxitem,subtaxitem,skssqq,skssqz,declaretype,taxation,verifybasis,ynse,deductioncode,taxrate,taxlimit";

    /**
     * Only static members; the private constructor blocks instantiation.
     */
    private YhsTaxSourceServiceHelper() {
    }

    // ------------------------------------------------------------------ gathering

    /**
     * 印花税税源归集：将台账归集为税源
     *
     * @param orgId      税务组织
     * @param skssqq     所属期起
     * @param skssqz     所属期止
     * @param gatherDate 归集日期（新税源的创建时间），为空取当前时间
     * @param accountIds 仅归集这些台账；为空时归集组织在所属期内全部未归集的台账
     * @param withZero   计税金额合计为0的台账是否也生成税源
     * @param messages   未归集的原因
     * @param taxLimit   纳税期限：month/season/halfyear/year 归集按期申报台账（所属期须一致）；
     *                   count/single 归集按次申报台账（所属期止落在所属期内），每个日期一条税源
     */
    public static void gatherTaxSource(Long orgId, Date skssqq, Date skssqz, Date gatherDate, List<Long> accountIds,
                                       boolean withZero, Set<String> messages, String taxLimit) {
        // Without an org or either date the call does nothing and adds no message.
        if (orgId == null || orgId == 0L || skssqq == null || skssqz == null) {
            return;
        }
        // Messages always have a target; a null argument sends them to a throwaway set, so the
        // code below never checks for null.
        Set<String> msgs = messages != null ? messages : new HashSet<>();
        // Any other tax limit, including null, means per-period gathering.
        boolean perTime = COUNT.equals(taxLimit) || SINGLE.equals(taxLimit);
        String orgName = getOrgName(orgId);
        // The submitted-declaration check runs only for per-period gathering. Per-time gathering
        // goes on whatever the period's declaration status.
        if (!perTime) {
            String billStatus = YhsUtils.getSbbBillStatus(orgId, skssqq, skssqz, null);
            if ("B".equals(billStatus) || "C".equals(billStatus)) {
                msgs.add(String.format(ResManager.loadKDString("“%1$s”组织%2$s税期的印花税申报表已提交审核，不再归集税源。", "YhsTaxSourceServiceHelper_0", "taxc-tcret", new Object[0]),
                        orgName, formatPeriod(skssqq, skssqz)));
                return;
            }
        }
        String declaretype = perTime ? ACSB : AQSB;
        QFilter[] periodFilters = periodFilters(orgId, declaretype, skssqq, skssqz);
        // Ledgers and sources use the same filters, so a source can only match ledger groups from
        // the same window. For per-time gathering that window is on the end date alone.
        DynamicObject[] accounts = loadAll(TCRET_YHS_TAX_ACCOUNT, periodFilters);
        DynamicObject[] sources = loadAll(TCRET_YHS_TAX_SOURCE_INFO, periodFilters);

        Map<String, DynamicObject> sourceMap = new HashMap<>(16);
        // putIfAbsent keeps the first loaded source for a key. Later sources with the same key
        // never enter the map and are not updated in the loop below.
        for (DynamicObject source : sources) {
            sourceMap.putIfAbsent(sourceKey(source), source);
        }
        Set<Long> sourceIds = new HashSet<>(16);
        // Ids of every source of this org and period, used to recognise ledgers already linked to
        // one of them.
        for (DynamicObject source : sources) {
            sourceIds.add(source.getLong("id"));
        }
        // Ledgers by key: new ones (not gathered yet) and those already linked to a source of this
        // org and period. Ledgers linked to any other source are left alone.
        Map<String, List<DynamicObject>> accountGroups = new LinkedHashMap<>(16);
        for (DynamicObject account : accounts) {
            long sourceid = account.getLong("sourceid");
            // Example: with accountIds [5], unlinked ledger 5 is new but unlinked ledger 6 is not.
            // A ledger with sourceid 77 is regrouped only when 77 is one of this period's sources,
            // whatever the list holds.
            boolean isNew = sourceid == 0L && (EmptyCheckUtils.isEmpty(accountIds) || accountIds.contains(account.getLong("id")));
            if (isNew || sourceIds.contains(sourceid)) {
                // Per-time ledgers are keyed with their end date in both date slots, which matches
                // the skssqq = skssqz of per-time sources, so each end date gives one source.
                accountGroups.computeIfAbsent(accountKey(account, perTime), k -> new ArrayList<>(4)).add(account);
            }
        }

        List<DynamicObject> saveSources = new ArrayList<>(16);
        List<DynamicObject> saveCopies = new ArrayList<>(16);
        List<DynamicObject> saveAccounts = new ArrayList<>(16);
        List<DynamicObject> saveAdjusts = new ArrayList<>(4);
        // Gather numbers whose copies must be deleted: both recalculated sources and stale sources
        // add theirs here.
        List<String> staleGathernumbers = new ArrayList<>(4);
        List<Long> staleSourceIds = new ArrayList<>(4);
        // Keys that got a decision in this run. A gathered source whose key is not here is treated
        // as stale after the loop.
        Set<String> handledKeys = new HashSet<>(16);
        // One timestamp shared by every new source and every copy written in this run.
        Date createtime = gatherDate != null ? gatherDate : new Date();

        for (Map.Entry<String, List<DynamicObject>> entry : accountGroups.entrySet()) {
            String key = entry.getKey();
            DynamicObject existing = sourceMap.get(key);
            List<DynamicObject> group = entry.getValue();
            DynamicObject first = group.get(0);
            // A manual or imported source, or one already held by a declaration, is left as it is.
            // Its key still counts as handled, so it is never deleted as stale.
            if (existing != null && !isGatheredUndeclared(existing)) {
                // Only a gathered source that no declaration holds yet may be recalculated.
                boolean newLedger = group.stream().anyMatch(a -> a.getLong("sourceid") == 0L);
                // A message is added only when the group holds unlinked ledgers. Those ledgers
                // keep sourceid 0, so a later run tries them again; linked ledgers are skipped
                // silently.
                if (newLedger) {
                    String msg = isDeclared(existing)
                            ? ResManager.loadKDString("“%1$s”组织%2$s税期的税目“%3$s”税源已被申报表锁定，新的台账未归集。", "YhsTaxSourceServiceHelper_1", "taxc-tcret", new Object[0])
                            : ResManager.loadKDString("“%1$s”组织%2$s税期的税目“%3$s”已存在手工新增或导入的税源，台账未归集。", "YhsTaxSourceServiceHelper_2", "taxc-tcret", new Object[0]);
                    msgs.add(String.format(msg, orgName, formatPeriod(first.getDate("skssqq"), first.getDate("skssqz")), refName(first, "taxitem")));
                }
                handledKeys.add(key);
                continue;
            }
            // The group's taxable amount is the sum of its ledgers' calctaxamount.
            BigDecimal amount = BigDecimalUtil.sumDynamicObjectAmount(group, "calctaxamount");
            // A zero total skips only a would-be new source; its ledgers stay unlinked. An
            // existing gathered source is still recalculated, even down to zero.
            if (existing == null && !withZero && amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            handledKeys.add(key);
            DynamicObject source = existing;
            // A new source has a preset id and a fresh gather number, so ledgers and copies can
            // point to it before it is saved.
            if (source == null) {
                source = newGatheredSource(first, perTime, taxLimit, createtime);
            } else {
                // The copies are rebuilt from the ledgers below.
                staleGathernumbers.add(source.getString("gathernumber"));
            }
            String gathernumber = source.getString("gathernumber");
            long sourceId = source.getLong("id");
            // A saved manual adjustment of the source's taxable amount is kept on top of the new sum.
            DynamicObject adjust = existing == null ? null : loadSourceAdjust(existing);
            if (adjust != null) {
                // Example: ledgers sum to 1000 and the saved adjustamount is 50. The adjust row
                // gets amount 1000 and totalamount 1050, and the source's calctaxamount becomes
                // 1050.00.
                adjust.set("amount", amount);
                BigDecimal total = amount.add(BigDecimalUtil.toBigDecimal(adjust.get("adjustamount")));
                adjust.set("totalamount", total);
                saveAdjusts.add(adjust);
                amount = total;
            }
            BigDecimal vouchernum = BigDecimalUtil.sumDynamicObjectAmount(group, "vouchernum");
            // Rounding to two places happens after the adjustment. vouchernum is stored unrounded.
            source.set("calctaxamount", amount.setScale(2, RoundingMode.HALF_UP));
            source.set("vouchernum", vouchernum);
            // calcSourceTax reads calctaxamount and the source's other fields, so it must run
            // after the sets above.
            calcSourceTax(source);
            saveSources.add(source);
            // Every ledger of the group, already linked ones included, gets a fresh copy and is
            // relinked. This keeps the copies in step with the current ledger values.
            for (DynamicObject account : group) {
                saveCopies.add(newAccountCopy(account, gathernumber, createtime));
                account.set("sourceid", sourceId);
                saveAccounts.add(account);
            }
        }
        // Gathered sources whose ledgers are all gone are stale (a full gather only).
        if (EmptyCheckUtils.isEmpty(accountIds)) {
            for (DynamicObject source : sources) {
                if (isGatheredUndeclared(source) && !handledKeys.contains(sourceKey(source))) {
                    staleSourceIds.add(source.getLong("id"));
                    staleGathernumbers.add(source.getString("gathernumber"));
                }
            }
        }
        // When there is nothing to write, no transaction is opened; messages gathered so far still
        // reach the caller.
        if (saveSources.isEmpty() && staleSourceIds.isEmpty()) {
            return;
        }
        logger.info("印花税税源归集，组织：" + orgId + "，保存税源：" + saveSources.size() + "，删除税源：" + staleSourceIds.size());
        // All deletes and saves share one transaction. On any failure it is marked for rollback
        // and the error is rethrown as a RuntimeException.
        try (TXHandle tx = TX.required()) {
            try {
                QFilter orgFilter = new QFilter("org", "=", orgId);
                // The delete must run before the saves. Recalculated sources reuse their gather
                // number, so deleting afterwards would also remove the copies just written.
                if (!staleGathernumbers.isEmpty()) {
                    DeleteServiceHelper.delete(TCRET_YHS_TAX_ACCOUNT_FB, new QFilter[]{orgFilter, new QFilter("taxsourceno", "in", staleGathernumbers)});
                }
                if (!staleSourceIds.isEmpty()) {
                    List<String> ruleIds = staleSourceIds.stream().map(String::valueOf).collect(Collectors.toList());
                    // Adjustment rows of stale sources are found by the taxsource type and the
                    // source id as a string ruleid, the same form loadSourceAdjust uses.
                    DeleteServiceHelper.delete(TCRET_SYCJ_ADJUST_DETAIL, new QFilter[]{new QFilter("type", "=", ADJUST_TYPE_TAXSOURCE), new QFilter("ruleid", "in", ruleIds)});
                    DeleteServiceHelper.delete(TCRET_YHS_TAX_SOURCE_INFO, new QFilter[]{new QFilter("id", "in", staleSourceIds)});
                }
                // Saved in this order: sources, then copies, then ledgers with their new sourceid,
                // then adjustments. Each list may be empty.
                SaveServiceHelper.save(saveSources.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(saveCopies.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(saveAccounts.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(saveAdjusts.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                logger.error(e);
                tx.markRollback();
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * 零申报税源归集：按税种卡片的按期申报税目生成计税金额为0的税源
     * <p>
     * Every stamp-duty card line of the org that is declared by period (aqsb) and valid for the
     * whole period gets a zero source, unless a source of the same item, sub item and taxation
     * already exists for the period. Nothing is created when the period's declaration was already
     * submitted (status B or C), when the org has no tax main record or stamp duty is not enabled.
     */
    public static void gatherZeroDeclareTaxSource(Long orgId, Date skssqq, Date skssqz) {
        if (orgId == null || orgId == 0L || skssqq == null || skssqz == null) {
            return;
        }
        // Both the main record and an enable flag of exactly TRUE are required; a null flag counts
        // as not enabled.
        TaxResult<DynamicObject> mainResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        Boolean yhsEnable = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (mainResult == null || mainResult.getData() == null || !Boolean.TRUE.equals(yhsEnable)) {
            return;
        }
        DynamicObject taxoffice = mainResult.getData().getDynamicObject("taxoffice");
        // Unlike gatherTaxSource, this status check passes the main record's tax office.
        String billStatus = YhsUtils.getSbbBillStatus(orgId, skssqq, skssqz, taxoffice);
        if ("B".equals(billStatus) || "C".equals(billStatus)) {
            return;
        }
        List<DynamicObject> cards = YhsUtils.queryYhsEntity(orgId, skssqq, skssqz, AQSB);
        if (cards.isEmpty()) {
            return;
        }
        // Existing sources of the period, keyed as the hand-add form keys them: item number, sub
        // item number and taxation.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.trunc(skssqq)).and("skssqz", "=", DateUtils.getLastDateOfMonth2(skssqz));
        DynamicObjectCollection existing = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO,
                "taxitem.number as number,taxation,subtaxitem.number as subnumber", new QFilter[]{orgFilter, dateFilter});
        // Keys are plain concatenations without a separator, and a missing sub item adds an empty
        // string. Example: item A1, sub item B2, taxation aqhz give "A1B2aqhz".
        Set<String> existingKeys = existing.stream()
                .map(s -> s.getString("number") + Optional.ofNullable(s.getString("subnumber")).orElse("") + s.getString("taxation"))
                .collect(Collectors.toSet());

        // Looked up once per call and shared by every zero source as busdimensionmap.
        long provisionId = getProvisionPlanId(orgId, skssqq, skssqz);
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        Date now = new Date();
        List<DynamicObject> saveSources = new ArrayList<>(cards.size());
        for (DynamicObject card : cards) {
            // On a card line the tax item reference sits in the field taxrate; lines without it
            // produce no source.
            DynamicObject taxitem = card.getDynamicObject("taxrate");
            if (taxitem == null) {
                continue;
            }
            // The zszm sub item is read only when the card entity has that field.
            DynamicObject subtaxitem = card.containsProperty("zszm") ? card.getDynamicObject("zszm") : null;
            // A card marked isverify gets hdzs taxation, and any other card gets aqhz.
            String taxation = card.getBoolean("isverify") ? HDZS : AQHZ;
            String key = taxitem.getString("number") + (subtaxitem != null ? subtaxitem.getString("number") : "") + taxation;
            // add returns false when a source with this key exists already, or when an earlier
            // card line in this loop created it. Duplicate card lines therefore give a single
            // source.
            if (!existingKeys.add(key)) {
                continue;
            }
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(TCRET_YHS_TAX_SOURCE_INFO);
            source.set("org", orgId);
            source.set("taxoffice", taxoffice);
            source.set("paytype", BDJN);
            source.set("declaretype", AQSB);
            source.set("taxlimit", taxLimit);
            source.set("skssqq", DateUtils.trunc(skssqq));
            source.set("skssqz", DateUtils.trunc(skssqz));
            source.set("taxitem", taxitem);
            source.set("subtaxitem", subtaxitem);
            source.set("taxation", taxation);
            // The verify rate comes from the card's hdrate, not from the item.
            source.set("verifyrate", card.get("hdrate"));
            // Zero declaration takes the item's own rate, as the hand-add form does.
            source.set("taxrate", taxitem.getString("taxrate"));
            // Only items 012 and 013 get a default code, and only when that code record exists.
            Long deductioncode = getDefaultDeductionCode(taxitem.getString("number"));
            if (deductioncode != null) {
                source.set("deductioncode", deductioncode);
            }
            source.set("vouchername", taxitem.getString("name"));
            source.set("voucherdate", DateUtils.trunc(skssqz));
            source.set("vouchernum", BigDecimal.ZERO);
            source.set("calctaxamount", BigDecimal.ZERO);
            source.set("verifybasis", BigDecimal.ZERO);
            source.set("ynse", BigDecimal.ZERO);
            source.set("deducttax", BigDecimal.ZERO);
            source.set("busdimensionmap", provisionId);
            source.set("datasource", DATASOURCE_SYSTEM);
            source.set("billstatus", "A");
            source.set("isxgm", "0");
            source.set("createtime", now);
            // The number is requested with the filled object. No id is set here, unlike gathered
            // sources, which preset theirs.
            source.set("billno", CodeRuleServiceHelper.getNumber(TCRET_YHS_TAX_SOURCE_INFO, source, null));
            saveSources.add(source);
        }
        if (!saveSources.isEmpty()) {
            // One save call for all new sources, with no explicit transaction around it.
            SaveServiceHelper.save(saveSources.toArray(new DynamicObject[0]));
        }
    }

    // ------------------------------------------------------------------ checks and queries

    /**
     * 税源唯一性校验：相同组织、税期、税目、子目、征收方式和减免性质代码的税源
     *
     * @return an existing source (id, billno), or null; an empty sub item or deduction code only
     * matches sources where it is empty too
     */
    public static DynamicObject isCheckUniqueness(DynamicObject taxitem, DynamicObject org, DynamicObject subtaxitem, Date skssqq, Date skssqz,
                                                  String taxation, DynamicObject deductioncode) {
        // Missing input returns null, the same answer as when no duplicate is found.
        if (taxitem == null || org == null || skssqq == null || skssqz == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", org.getLong("id")));
        filters.add(new QFilter("taxitem", "=", taxitem.getLong("id")));
        // An empty sub item or deduction code matches a stored null or 0 through refFilter.
        filters.add(refFilter("subtaxitem", subtaxitem));
        filters.add(refFilter("deductioncode", deductioncode));
        // Each date is matched on its whole day, so a stored time of day does not break the match.
        filters.add(dayFilter("skssqq", skssqq, skssqq));
        filters.add(dayFilter("skssqz", skssqz, skssqz));
        // A blank taxation matches only sources whose taxation is null.
        if (StringUtil.isNotBlank(taxation)) {
            filters.add(new QFilter("taxation", "=", taxation));
        } else {
            filters.add(QFilter.isNull("taxation"));
        }
        return QueryServiceHelper.queryOne(TCRET_YHS_TAX_SOURCE_INFO, "id,billno", filters.toArray(new QFilter[0]));
    }

    /**
     * 查询税源的组织和采集批次号
     */
    public static DynamicObjectCollection getTaxSource(List<Long> ids) {
        // nonNull turns a null list into an empty one and drops null ids before the in filter.
        return QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "id,org,gathernumber,datasource",
                new QFilter[]{new QFilter("id", "in", nonNull(ids))});
    }

    /**
     * 查询税源归集时保存的台账副本
     *
     * @param orgIds        组织
     * @param gathernumbers 税源的采集批次号（副本的 taxsourceno）
     */
    public static DynamicObjectCollection getAccountFb(List<Long> orgIds, List<String> gathernumbers) {
        // Copies match on both org and gather number; null elements of either list are dropped
        // first.
        return QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT_FB, "org,taxsourceno,orignalid",
                new QFilter[]{new QFilter("org", "in", nonNull(orgIds)), new QFilter("taxsourceno", "in", nonNull(gathernumbers))});
    }

    /**
     * 查询台账流水号
     */
    public static DynamicObjectCollection getAccount(List<Long> ids) {
        // Returns each ledger's serial number, which getAdjustDetail takes as input.
        return QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT, "id,serialno",
                new QFilter[]{new QFilter("id", "in", nonNull(ids))});
    }

    /**
     * 查询台账的取数调整记录（按台账流水号）
     */
    public static DynamicObjectCollection getAdjustDetail(List<String> serialnos) {
        // Adjustment rows are matched by serialno only, with no type filter, unlike
        // getAdjustDetailBySyxxId.
        return QueryServiceHelper.query(TCRET_SYCJ_ADJUST_DETAIL, "id,serialno",
                new QFilter[]{new QFilter("serialno", "in", nonNull(serialnos))});
    }

    /**
     * 查询税源的计税金额调整记录（ruleid 为税源id）
     */
    public static DynamicObjectCollection getAdjustDetailBySyxxId(List<Long> ids) {
        // ruleid holds source ids as strings, so the ids are converted first. The type filter is
        // the same one the gathering uses.
        List<String> ruleIds = nonNull(ids).stream().map(String::valueOf).collect(Collectors.toList());
        return QueryServiceHelper.query(TCRET_SYCJ_ADJUST_DETAIL, "id,ruleid,serialno",
                new QFilter[]{new QFilter("type", "=", ADJUST_TYPE_TAXSOURCE), new QFilter("ruleid", "in", ruleIds)});
    }

    /**
     * 查询组织、主管税务机关已生成的印花税申报表
     *
     * @param taxofficeId 税务机关，0 为不限
     * @return one row per declaration row of stamp duty: id, billno, billstatus, skssqq, skssqz
     */
    public static DynamicObjectCollection queryYhsSbbCollection(Long orgId, Long taxofficeId) {
        List<QFilter> filters = new ArrayList<>(3);
        // A null org becomes 0 rather than dropping the org filter.
        filters.add(new QFilter("org", "=", orgId == null ? 0L : orgId));
        if (taxofficeId != null && taxofficeId != 0L) {
            filters.add(new QFilter("taxauthority", "=", taxofficeId));
        }
        // The stamp-duty tax type is mapped from its base tax id to the report's own taxtype
        // value.
        filters.add(new QFilter("entryentity.taxtype", "=", TcretTaxTypeEnum.getQueryReportTaxtypeByBaseTaxId(DeclareTaxType.YHS.getBaseTaxId())));
        return QueryServiceHelper.query(TCRET_QUERY_REPORT,
                "id,billno,billstatus,entryentity.startdate as skssqq,entryentity.enddate as skssqz",
                filters.toArray(new QFilter[0]));
    }

    /**
     * 查询申报月份可申报的印花税税源（未被申报表占用）
     * <p>
     * Per period (aqsb): the sources of every tax limit's period that falls due in the declaration
     * month (DateUtils.getSkssqzMap, the same periods the taxable list offers). Per time (acsb): every
     * source ending on or before the declaration date.
     *
     * @param taxofficeId 主管税务机关，0 为不限
     */
    public static List<DynamicObject> queryYhsTaxSource(long orgId, long taxofficeId, Date declareDate) {
        List<DynamicObject> result = new ArrayList<>(16);
        // Bad input returns an empty mutable list rather than null.
        if (orgId == 0L || declareDate == null) {
            return result;
        }
        List<QFilter> base = new ArrayList<>(3);
        base.add(new QFilter("org", "=", orgId));
        if (taxofficeId != 0L) {
            base.add(new QFilter("taxoffice", "=", taxofficeId));
        }
        // Only sources not held by a declaration are returned: sbbid is 0 or null.
        base.add(new QFilter("sbbid", "=", 0L).or(QFilter.isNull("sbbid")));
        for (String taxLimit : TaxConstant.TAX_LIMITS) {
            // One query per tax limit; a limit with no period falling due in the declaration month
            // gives a null map and is skipped.
            Map<String, Date> period = DateUtils.getSkssqzMap(declareDate, taxLimit);
            if (period == null) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(base);
            filters.add(new QFilter("declaretype", "=", AQSB));
            filters.add(dayFilter("skssqq", period.get("skssqq"), period.get("skssqq")));
            filters.add(dayFilter("skssqz", period.get("skssqz"), period.get("skssqz")));
            result.addAll(QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, DECLARE_SOURCE_FIELDS, filters.toArray(new QFilter[0]), "skssqq,taxitem"));
        }
        List<QFilter> filters = new ArrayList<>(base);
        filters.add(new QFilter("declaretype", "=", ACSB));
        // Per-time sources have no lower bound: every undeclared one ending by the last moment of
        // the declaration day is returned.
        filters.add(new QFilter("skssqz", "<=", DateUtils.getDayLast(declareDate)));
        result.addAll(QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, DECLARE_SOURCE_FIELDS, filters.toArray(new QFilter[0]), "skssqq,taxitem"));
        return result;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Filters of the ledgers and sources of a gathering: org and declare type, and for per-period
     * gathering the exact period, for per-time gathering the end date within the period.
     */
    private static QFilter[] periodFilters(Long orgId, String declaretype, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter declaretypeFilter = new QFilter("declaretype", "=", declaretype);
        if (ACSB.equals(declaretype)) {
            // Per-time: any end date inside the whole span from the first day to the last day.
            // Per-period: both dates must fall on exactly the given days.
            return new QFilter[]{orgFilter, declaretypeFilter, dayFilter("skssqz", skssqq, skssqz)};
        }
        return new QFilter[]{orgFilter, declaretypeFilter, dayFilter("skssqq", skssqq, skssqq), dayFilter("skssqz", skssqz, skssqz)};
    }

    /**
     * field between the first moment of from's day and the last moment of to's day
     */
    private static QFilter dayFilter(String field, Date from, Date to) {
        // With from equal to to, the filter spans that single day from its first to its last
        // moment.
        return new QFilter(field, ">=", DateUtils.getDayFirst(from)).and(new QFilter(field, "<=", DateUtils.getDayLast(to)));
    }

    /**
     * An empty reference matches a stored null or 0.
     */
    private static QFilter refFilter(String field, DynamicObject value) {
        if (value == null) {
            // A null reference matches either storage form, a null column or a 0 id.
            return QFilter.isNull(field).or(new QFilter(field, "=", 0L));
        }
        return new QFilter(field, "=", value.getLong("id"));
    }

    private static DynamicObject[] loadAll(String entity, QFilter[] filters) {
        // Only ids are queried, sorted and made distinct, and then the full objects are loaded.
        // With no rows the load call is skipped.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id", filters, "id");
        if (rows.isEmpty()) {
            return new DynamicObject[0];
        }
        Object[] ids = rows.stream().map(r -> r.get("id")).distinct().toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    private static String accountKey(DynamicObject account, boolean perTime) {
        // Per-time ledgers use their end date as start, matching how per-time sources store
        // skssqq.
        Date skssqq = perTime ? account.getDate("skssqz") : account.getDate("skssqq");
        return key(account, skssqq, account.getDate("skssqz"));
    }

    private static String sourceKey(DynamicObject source) {
        return key(source, source.getDate("skssqq"), source.getDate("skssqz"));
    }

    private static String key(DynamicObject obj, Date skssqq, Date skssqz) {
        // verifyrate is normalised so that 0.50 and 0.5 both give "0.5", and any zero gives "0".
        // taxrate is compared as stored text, so differently written equal rates produce different
        // keys.
        BigDecimal verifyrate = BigDecimalUtil.toBigDecimal(obj.get("verifyrate"));
        return String.join(KEY_SPLIT,
                String.valueOf(refId(obj, "org")),
                String.valueOf(refId(obj, "taxoffice")),
                Optional.ofNullable(obj.getString("paytype")).orElse(""),
                DateUtils.format(skssqq),
                DateUtils.format(skssqz),
                String.valueOf(refId(obj, "taxitem")),
                String.valueOf(refId(obj, "subtaxitem")),
                Optional.ofNullable(obj.getString("taxation")).orElse(""),
                verifyrate.compareTo(BigDecimal.ZERO) == 0 ? "0" : verifyrate.stripTrailingZeros().toPlainString(),
                Optional.ofNullable(obj.getString("taxrate")).orElse(""),
                String.valueOf(refId(obj, "deductioncode")),
                String.valueOf(refId(obj, "accountorg")),
                String.valueOf(refId(obj, "busdimension")));
    }

    /**
     * The id of a reference, whether the field holds the object or its id; 0 when empty.
     */
    private static long refId(DynamicObject obj, String field) {
        // A field the entity lacks counts as 0, so ledgers and sources still build comparable
        // keys.
        if (!obj.containsProperty(field)) {
            return 0L;
        }
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            // Works whether the field holds the loaded object or its raw id.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || StringUtil.isBlank(value.toString())) {
            return 0L;
        }
        try {
            // A value that is not numeric also counts as 0 instead of failing.
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String refName(DynamicObject obj, String field) {
        Object value = obj.get(field);
        // Gives the referenced object's name. Otherwise it gives the raw value as text, which is
        // "null" for an empty field.
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : String.valueOf(value);
    }

    private static boolean isDeclared(DynamicObject source) {
        // Declared means a non-zero sbbid.
        return refId(source, "sbbid") != 0L;
    }

    private static boolean isGatheredUndeclared(DynamicObject source) {
        // Only sources with datasource fromacc and no declaration may be recalculated or deleted
        // by gathering.
        return DATASOURCE_FROMACC.equals(source.getString("datasource")) && !isDeclared(source);
    }

    /**
     * A new gathered source carrying the key fields of the first ledger of its group.
     */
    private static DynamicObject newGatheredSource(DynamicObject account, boolean perTime, String taxLimit, Date createtime) {
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject(TCRET_YHS_TAX_SOURCE_INFO);
        // The id is assigned before saving so that ledgers and adjustments can refer to the source
        // in the same run.
        source.set("id", DBUtils.getLongId(TCRET_YHS_TAX_SOURCE_INFO));
        source.set("org", refId(account, "org"));
        source.set("taxoffice", account.get("taxoffice"));
        source.set("paytype", account.get("paytype"));
        Date skssqz = DateUtils.trunc(account.getDate("skssqz"));
        // Per-time sources start and end on the ledger's end day.
        Date skssqq = perTime ? skssqz : DateUtils.trunc(account.getDate("skssqq"));
        source.set("declaretype", perTime ? ACSB : AQSB);
        // Per-time sources are always single, even when the caller passed count. Per-period
        // sources take the caller's limit, or derive it from the two dates when it is blank.
        source.set("taxlimit", perTime ? SINGLE : (StringUtil.isNotBlank(taxLimit) ? taxLimit : DateUtils.getTaxLimit(skssqq, skssqz)));
        source.set("skssqq", skssqq);
        source.set("skssqz", skssqz);
        source.set("taxitem", account.get("taxitem"));
        source.set("subtaxitem", account.get("subtaxitem"));
        source.set("taxation", account.get("taxation"));
        source.set("verifyrate", account.get("verifyrate"));
        source.set("taxrate", account.get("taxrate"));
        source.set("deductioncode", account.get("deductioncode"));
        source.set("accountorg", account.get("accountorg"));
        source.set("busdimension", account.get("busdimension"));
        source.set("busdimensionmap", account.get("busdimensionmap"));
        Object taxitem = account.get("taxitem");
        if (taxitem instanceof DynamicObject) {
            source.set("vouchername", ((DynamicObject) taxitem).getString("name"));
        }
        // A per-time source is dated on its own day; the save validator wants the voucher date
        // equal to the period start.
        source.set("voucherdate", skssqz);
        source.set("datasource", DATASOURCE_FROMACC);
        // A new random gather number is made only here; recalculation keeps it, so the copies stay
        // tied to the same source.
        source.set("gathernumber", UUID.randomUUID());
        source.set("billstatus", "A");
        source.set("isxgm", "0");
        source.set("createtime", createtime);
        source.set("billno", CodeRuleServiceHelper.getNumber(TCRET_YHS_TAX_SOURCE_INFO, source, null));
        return source;
    }

    /**
     * 计税依据、应纳税额、减免税额（同台账计算口径，2位小数）
     */
    private static void calcSourceTax(DynamicObject source) {
        BigDecimal calctaxamount = source.getBigDecimal("calctaxamount");
        String taxation = source.getString("taxation");
        BigDecimal verifyrate = source.getBigDecimal("verifyrate");
        // Example: with hdzs, amount 1000 and verifyrate 0.5 give a base of 500.00. Any other
        // taxation uses the amount as the base.
        BigDecimal verifybasis = HDZS.equals(taxation)
                ? BigDecimalUtil.multiplyObject(calctaxamount, verifyrate, 2)
                : calctaxamount;
        source.set("verifybasis", verifybasis);
        // The payable tax is computed by YhsUtils from taxation, amount, verify rate and the tax
        // rate text, then rounded to two places.
        BigDecimal ynse = YhsUtils.calcTzYnse(taxation, calctaxamount, verifyrate, source.getString("taxrate")).setScale(2, RoundingMode.HALF_UP);
        source.set("ynse", ynse);
        Object deduction = source.get("deductioncode");
        // A deduction type is read only when the reference is a loaded object; otherwise an empty
        // type goes to calcTzJmse.
        String deductiontype = deduction instanceof DynamicObject ? ((DynamicObject) deduction).getString("deductiontype") : "";
        source.set("deducttax", YhsUtils.calcTzJmse(deductiontype, ynse).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * 台账副本：保存归集时台账的取值，taxsourceno 为税源的采集批次号
     */
    private static DynamicObject newAccountCopy(DynamicObject account, String gathernumber, Date createtime) {
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(TCRET_YHS_TAX_ACCOUNT_FB);
        copy.set("org", refId(account, "org"));
        copy.set("taxsourceno", gathernumber);
        copy.set("orignalid", account.getLong("id"));
        // Only the listed fields the ledger actually has are copied, so the copy records the
        // ledger values at gathering time.
        for (String field : new String[]{"taxitem", "subtaxitem", "skssqq", "skssqz", "declaretype", "taxation", "calctaxamount",
                "verifyrate", "taxlimit", "voucherno", "voucherdate", "deductioncode", "accountorg", "busdimension", "busdimensionmap"}) {
            if (account.containsProperty(field)) {
                copy.set(field, account.get(field));
            }
        }
        copy.set("createtime", createtime);
        return copy;
    }

    private static DynamicObject loadSourceAdjust(DynamicObject source) {
        QFilter typeFilter = new QFilter("type", "=", ADJUST_TYPE_TAXSOURCE);
        // The adjustment must match the type, the source id as a string, and the gather number as
        // serialno.
        QFilter ruleFilter = new QFilter("ruleid", "=", source.getString("id"));
        QFilter serialnoFilter = new QFilter("serialno", "=", source.getString("gathernumber"));
        DynamicObject row = QueryServiceHelper.queryOne(TCRET_SYCJ_ADJUST_DETAIL, "id", new QFilter[]{typeFilter, ruleFilter, serialnoFilter});
        // The row is loaded in full so gathering can update its amounts and save it.
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), TCRET_SYCJ_ADJUST_DETAIL);
    }

    /**
     * The first provision plan's rule id, 0 without a plan (as the hand-add form fills busdimensionmap).
     */
    private static long getProvisionPlanId(Long orgId, Date skssqq, Date skssqz) {
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(orgId), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (result != null && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // Uses the first plan in the order the service returns them.
            return result.getData().get(0).getLong("ruleentity.rule");
        }
        return 0L;
    }

    /**
     * Items 012 and 013 default to the deduction codes 09129906 and 09129907 (as the hand-add form).
     */
    private static Long getDefaultDeductionCode(String taxitemNumber) {
        String number;
        if ("012".equals(taxitemNumber)) {
            number = "09129906";
        } else if ("013".equals(taxitemNumber)) {
            number = "09129907";
        } else {
            return null;
        }
        // When no deduction record has that number, null is returned and the source is left
        // without a code.
        DynamicObject deduction = QueryServiceHelper.queryOne(TPO_TAXDEDUCTION, "id", new QFilter[]{new QFilter("number", "=", number)});
        return deduction == null ? null : deduction.getLong("id");
    }

    private static String getOrgName(Long orgId) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // Falls back to the org id as text when the main record or its org name is missing.
        if (result != null && result.getData() != null && StringUtil.isNotBlank(result.getData().getString("orgid.name"))) {
            return result.getData().getString("orgid.name");
        }
        return String.valueOf(orgId);
    }

    private static String formatPeriod(Date skssqq, Date skssqz) {
        // Renders the period as both dates inside 【 and 】, joined by ~.
        return String.format("【%s~%s】", DateUtils.format(skssqq), DateUtils.format(skssqz));
    }

    /**
     * Returns a new list in both cases, so callers never receive the original list.
     */
    private static <T> List<T> nonNull(List<T> list) {
        if (list == null) {
            return new ArrayList<>(0);
        }
        return list.stream().filter(e -> e != null).collect(Collectors.toList());
    }
}
