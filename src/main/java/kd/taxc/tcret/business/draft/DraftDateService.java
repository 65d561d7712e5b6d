/*
 * Supports declaring from tax drafts with three read-only checks over a declaration's items: which
 * tax types occur, which of them lack a business tax scheme, and whether the drafts of the
 * declaration month are usable. Items are DynamicObjects carrying taxtype, skssqq and skssqz. Tax
 * types are mapped to draft entities by TcretTypeEnum.getDraftByType and to base tax categories by
 * TcretTaxTypeEnum. Scheme checks go to the provision share plan service, draft checks query the
 * draft entity directly, and nothing is written.
 */
package kd.taxc.tcret.business.draft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.enums.TcretTypeEnum;

/**
 * 计税底稿数据服务：申报项目的税种、业务计税方案和底稿校验。
 * <p>
 * A declaration item is computed from the drafts (runDraftEngine) only when its tax type has a
 * draft entity (TcretTypeEnum.getDraftByType) and the org has a usable accrual plan for that tax
 * in the item's period: the business tax scheme (业务计税方案). The drafts used are those of the
 * org and tax office collected in the declaration month (and, for vehicle and vessel tax, of the
 * item's source type), as runDraftEngine reads them.
 */
public class DraftDateService {

    /**
     * The field on each declaration item that holds its tax type code.
     */
    private static final String ENTRY_TAXTYPE = "taxtype";

    /**
     * The billstatus value a draft must carry before it can be used.
     */
    private static final String AUDITED = "C";

    private DraftDateService() {
    }

    /**
     * 申报项目的税种类型，去重并保持顺序。
     */
    public static List<String> getTaxTypesByDeclareItemCollection(List<DynamicObject> items) {
        // Insertion order is kept, so a type's first occurrence fixes its position: items typed A,
        // B, A give [A, B].
        Set<String> taxTypes = new LinkedHashSet<>(8);
        if (items != null) {
            for (DynamicObject item : items) {
                String taxType = item.getString(ENTRY_TAXTYPE);
                if (StringUtil.isNotBlank(taxType)) {
                    taxTypes.add(taxType);
                }
            }
        }
        return new ArrayList<>(taxTypes);
    }

    /**
     * 有计税底稿的税种类型（保持顺序）。
     */
    public static List<String> getDraftTaxTypes(List<String> taxTypes) {
        List<String> draftTaxTypes = new ArrayList<>(8);
        if (taxTypes != null) {
            for (String taxType : taxTypes) {
                // Types without a draft entity are dropped; duplicates are removed by a linear
                // contains check, which keeps the first position.
                if (StringUtil.isNotBlank(TcretTypeEnum.getDraftByType(taxType)) && !draftTaxTypes.contains(taxType)) {
                    draftTaxTypes.add(taxType);
                }
            }
        }
        return draftTaxTypes;
    }

    /**
     * 未启用业务计税方案的税种类型（去重、保持顺序）。
     * <p>
     * A tax type is listed when it has no draft entity, or when none of its items has, for the
     * org, an accrual plan (tctb_provision_shareplan) of the tax's base category in the China tax
     * system whose period overlaps the item's and whose rule is not disabled.
     */
    public static List<String> getNoYwjsfaList(long orgId, List<DynamicObject> items) {
        // Records, per tax type, whether any item so far found a scheme; insertion order fixes the
        // output order.
        Map<String, Boolean> schemeByTaxType = new LinkedHashMap<>(8);
        if (items == null) {
            // Null items yield an empty result.
            return new ArrayList<>(0);
        }
        for (DynamicObject item : items) {
            String taxType = item.getString(ENTRY_TAXTYPE);
            // Only a found scheme stops further checks. If one item of a type has no plan in its
            // period but a later item of the same type has one, the value flips to true and the
            // type is not listed.
            if (StringUtil.isBlank(taxType) || Boolean.TRUE.equals(schemeByTaxType.get(taxType))) {
                continue;
            }
            // Types without a draft entity are recorded as false without querying plans.
            boolean hasScheme = StringUtil.isNotBlank(TcretTypeEnum.getDraftByType(taxType))
                    && hasAccrualPlan(orgId, TcretTaxTypeEnum.getBaseTaxIdByTaxtype(taxType),
                    item.getDate("skssqq"), item.getDate("skssqz"));
            schemeByTaxType.put(taxType, hasScheme);
        }
        List<String> noYwjsfaList = new ArrayList<>(schemeByTaxType.size());
        for (Map.Entry<String, Boolean> entry : schemeByTaxType.entrySet()) {
            // Every stored value is a non-null Boolean set from hasScheme.
            if (!entry.getValue()) {
                noYwjsfaList.add(entry.getKey());
            }
        }
        return noYwjsfaList;
    }

    /**
     * 校验申报月份的计税底稿能否用于申报。
     * <p>
     * For each item whose tax type has drafts: the org must have at least one draft at the tax
     * office collected in the month of declaredate (vehicle and vessel tax: of the item's source
     * type); each such draft must be audited, must not be locked by a declaration that is
     * submitted or audited, and, when the declaration's small-micro flag is known ("true" or
     * "false"), must have been computed with the same flag ("1" or "0").
     *
     * @return ok(true), or fail(reason, false)
     */
    public static BaseResult checkDraftSourceInfo(Long orgId, String isxxwlqy, Date declaredate, Long taxoffice,
                                                  List<DynamicObject> items) {
        // A missing org, date or item list skips every check and reports success.
        if (orgId == null || declaredate == null || items == null) {
            return BaseResult.ok(Boolean.TRUE);
        }
        Set<String> checked = new LinkedHashSet<>(8);
        for (DynamicObject item : items) {
            String taxType = item.getString(ENTRY_TAXTYPE);
            String draftEntity = TcretTypeEnum.getDraftByType(taxType);
            // checked.add returns false for a type already seen, so each draft tax type is queried
            // only once. Types without drafts are skipped and never added.
            if (StringUtil.isBlank(draftEntity) || !checked.add(taxType)) {
                continue;
            }
            DynamicObjectCollection drafts = queryDrafts(draftEntity, taxType, orgId, taxoffice, declaredate);
            String taxTypeName = TcretTaxTypeEnum.getTaxtypeName(taxType);
            // The first failing tax type or draft ends the check; later items are not examined.
            if (drafts.isEmpty()) {
                return BaseResult.fail(String.format(ResManager.loadKDString("申报项目“%s”在申报月份没有计税底稿，请先生成计税底稿。",
                        "DraftDateService_0", "taxc-tcret", new Object[0]), taxTypeName), Boolean.FALSE);
            }
            for (DynamicObject draft : drafts) {
                String billno = draft.getString("billno");
                // The checks run in this order for each draft, so an unaudited draft reports that
                // before any lock or flag mismatch.
                if (!AUDITED.equals(draft.getString("billstatus"))) {
                    return BaseResult.fail(String.format(ResManager.loadKDString("计税底稿（编号：%s）未审核，请先审核计税底稿。",
                            "DraftDateService_1", "taxc-tcret", new Object[0]), billno), Boolean.FALSE);
                }
                String declarebillstatus = draft.getString("declarebillstatus");
                // Any other declarebillstatus, including a blank one, leaves the draft free to
                // use.
                if ("B".equals(declarebillstatus) || "C".equals(declarebillstatus)) {
                    return BaseResult.fail(String.format(ResManager.loadKDString("计税底稿（编号：%1$s）已被申报表（编号：%2$s）锁定，不能再次申报。",
                            "DraftDateService_2", "taxc-tcret", new Object[0]), billno, draft.getString("declarenumber")), Boolean.FALSE);
                }
                if (!sameXxwlqy(isxxwlqy, draft.getString("isxxwlqy"))) {
                    return BaseResult.fail(String.format(ResManager.loadKDString("计税底稿（编号：%s）的“小型微利企业”与申报表不一致，请重新计算计税底稿。",
                            "DraftDateService_3", "taxc-tcret", new Object[0]), billno), Boolean.FALSE);
                }
            }
        }
        return BaseResult.ok(Boolean.TRUE);
    }

    /**
     * The drafts runDraftEngine copies for the tax type: org, tax office, collected in the month,
     * and the source type for vehicle and vessel tax.
     */
    private static DynamicObjectCollection queryDrafts(String draftEntity, String taxType, Long orgId, Long taxoffice,
                                                       Date declaredate) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        // Without a tax office, the drafts of every office of the org are checked.
        if (taxoffice != null) {
            filters.add(new QFilter("taxoffice", "=", taxoffice));
        }
        // This covers the whole calendar month of declaredate: a declaration dated the 15th checks
        // drafts collected from the 1st through the month's last day.
        filters.add(new QFilter(TcretDraftConstant.DRAFT_COLLECTIONDATE, ">=", DateUtils.getFirstDateOfMonth(declaredate))
                .and(new QFilter(TcretDraftConstant.DRAFT_COLLECTIONDATE, "<=", DateUtils.getLastDateOfMonth(declaredate))));
        // Only vehicle and vessel types narrow by source type, which is stored as the tax type
        // code itself.
        if (CcsTypeEnum.getByTaxType(taxType) != null) {
            filters.add(new QFilter(TcretDraftConstant.DRAFT_SOURCETYPE, "=", taxType));
        }
        return QueryServiceHelper.query(draftEntity, "id,billno,billstatus,isxxwlqy,declarenumber,declarebillstatus",
                filters.toArray(new QFilter[0]));
    }

    /**
     * The declaration's flag ("true" / "false") against the draft's ("1" / "0"); an unknown
     * declaration flag accepts any draft.
     */
    private static boolean sameXxwlqy(String declareXxwlqy, String draftXxwlqy) {
        // The declaration side also accepts "1" and "0". For example, declaration "true" with
        // draft "0" fails; declaration "false" with draft "0" or blank passes; a null declaration
        // flag passes any draft.
        if ("true".equals(declareXxwlqy) || "1".equals(declareXxwlqy)) {
            return "1".equals(draftXxwlqy);
        }
        if ("false".equals(declareXxwlqy) || "0".equals(declareXxwlqy)) {
            return !"1".equals(draftXxwlqy);
        }
        return true;
    }

    /**
     * Whether the org has an accrual plan of the category whose period overlaps start..end and
     * whose rule is not disabled.
     */
    private static boolean hasAccrualPlan(long orgId, Long baseTaxCategory, Date start, Date end) {
        // A tax type with no base category has no scheme.
        if (baseTaxCategory == null) {
            return false;
        }
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper
                .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId),
                        baseTaxCategory, AccrualConstant.TAXSYSTEM_CHINA, start, end);
        // A null result or null data counts as no plan; an empty collection falls through the loop
        // to false.
        DynamicObjectCollection plans = result != null ? result.getData() : null;
        if (plans == null) {
            return false;
        }
        for (DynamicObject plan : plans) {
            // One row whose enable is anything but "0", including null, is enough.
            if (!"0".equals(plan.getString("ruleentity.rule.enable"))) {
                return true;
            }
        }
        return false;
    }
}
