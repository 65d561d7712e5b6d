/*
 * Serves the tax-draft forms. check gates a draft on a usable accrual plan and leaves the plan's
 * window in the page cache. queryDraft finds the one draft for an org, accounting org, office and
 * collection month. getDataByRunEngine runs the declaration engines without a declaration to
 * produce unsaved source details, merging small-scale relief into them. getXxwlqyDate gives the
 * span over which small-micro status is judged.
 */
package kd.taxc.tcret.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * 计税底稿服务：计提方案校验、底稿查询、引擎计算税源明细、小微企业判断期间。
 */
public class DraftServiceHelpler {

    /**
     * The entity that check re-reads for the plan's start and end dates.
     */
    private static final String PROVISION_SHARE_PLAN = "tctb_provision_shareplan";

    /** 个体工商户登记类型编码 */
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));

    /**
     * 房产税减免性质（小规模纳税人、个体工商户、小型微利企业），与 AbstractDraftPlugin 的一致。
     */
    private static final Map<String, Long> FCS_ITEM_MAP = new HashMap<>(4);

    /**
     * 城镇土地使用税减免性质，与 FcsTdsEngineServiceImpl 的一致。
     */
    private static final Map<String, Long> TDS_ITEM_MAP = new HashMap<>(4);

    static {
        // The keys name the relief kinds, and the ids are passed unchanged to addXgm: FCS_ITEM_MAP
        // for house tax and TDS_ITEM_MAP for land-use tax. Both maps are filled once here and only
        // read afterwards.
        FCS_ITEM_MAP.put("xgmnsr", 789806550519688192L);
        FCS_ITEM_MAP.put("gtgsh", 1381170168142543875L);
        FCS_ITEM_MAP.put("xxwlqy", 1381170168142542852L);
        TDS_ITEM_MAP.put("xgmnsr", 789806569586996224L);
        TDS_ITEM_MAP.put("gtgsh", 1381170168150931456L);
        TDS_ITEM_MAP.put("xxwlqy", 1381170168150932480L);
    }

    private DraftServiceHelpler() {
    }

    /**
     * 校验税务组织在采集时间是否有可用的计提方案（该税种、中国税制、规则未停用）。
     * <p>
     * On success the plan's start date, and its end date when it has one, go into the view's
     * page cache as yyyy-MM-dd (planstartdate / planenddate), where the draft reads the window
     * of the items it may calculate; a plan without a start date is open from 1970-01-01. On
     * failure both keys are removed and the view shows why.
     *
     * @return true when a usable plan exists
     */
    public static boolean check(IFormView view, DynamicObject taxOrg, Long baseTaxCategory, Date collectionDate) {
        // The window keys are cleared first so a failed check never leaves an earlier plan's
        // window behind.
        IPageCache pageCache = view != null ? view.getPageCache() : null;
        if (pageCache != null) {
            pageCache.remove(TcretDraftConstant.CACHE_PLAN_START_DATE);
            pageCache.remove(TcretDraftConstant.CACHE_PLAN_END_DATE);
        }
        DynamicObject plan = null;
        if (taxOrg != null && baseTaxCategory != null) {
            // Without a collection date, the plan must cover today.
            Date date = collectionDate != null ? collectionDate : new Date();
            // Passing the same date as start and end asks for plans in force on that single day.
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper
                    .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxOrg.getLong("id")),
                            baseTaxCategory, AccrualConstant.TAXSYSTEM_CHINA, date, date);
            DynamicObjectCollection plans = taxResult != null ? taxResult.getData() : null;
            if (plans != null) {
                // 规则停用（enable 为 "0"）的方案不可用
                for (DynamicObject row : plans) {
                    if (!"0".equals(row.getString("ruleentity.rule.enable"))) {
                        // The lookup row is re-read by id to get its startdate and enddate.
                        plan = QueryServiceHelper.queryOne(PROVISION_SHARE_PLAN, "id,startdate,enddate",
                                new QFilter[]{new QFilter("id", "=", row.get("id"))});
                        // The first row with an enabled rule wins; later rows are not looked at.
                        break;
                    }
                }
            }
        }
        // Reached with no org, no category, no rows, or only disabled rules.
        if (plan == null) {
            if (view != null) {
                view.showErrorNotification(ResManager.loadKDString("当前组织无可用“计提方案”。", "DraftServiceHelpler_0", "taxc-tcret", new Object[0]));
            }
            return false;
        }
        if (pageCache != null) {
            Date startdate = plan.getDate("startdate");
            pageCache.put(TcretDraftConstant.CACHE_PLAN_START_DATE, DateUtils.format(startdate != null ? startdate : new Date(0L)));
            Date enddate = plan.getDate("enddate");
            // An open-ended plan leaves the end key absent, since it was removed above.
            if (enddate != null) {
                pageCache.put(TcretDraftConstant.CACHE_PLAN_END_DATE, DateUtils.format(enddate));
            }
        }
        return true;
    }

    /**
     * 查询同一税务组织、核算组织、税务机关、采集月份（及来源类型）的底稿。
     *
     * @param sourceType 为空时不按来源类型过滤
     * @return a row with id, or null when there is none
     */
    public static DynamicObject queryDraft(String entity, Long org, Long accountOrg, Long taxoffice, Date collectionDate,
                                           String sourceType) {
        // Without a collection month no draft can be matched, so the result is null.
        if (collectionDate == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "=", org));
        filters.add(new QFilter("accountorg", "=", accountOrg));
        filters.add(new QFilter("taxoffice", "=", taxoffice));
        // 同一采集月份只有一张底稿，申报时也按采集月份取底稿
        filters.add(new QFilter(TcretDraftConstant.DRAFT_COLLECTIONDATE, ">=", DateUtils.getFirstDateOfMonth(collectionDate))
                .and(new QFilter(TcretDraftConstant.DRAFT_COLLECTIONDATE, "<=", DateUtils.getLastDateOfMonth(collectionDate))));
        if (StringUtil.isNotBlank(sourceType)) {
            filters.add(new QFilter(TcretDraftConstant.DRAFT_SOURCETYPE, "=", sourceType));
        }
        // queryOne yields a single row or null.
        return QueryServiceHelper.queryOne(entity, "id", filters.toArray(new QFilter[0]));
    }

    /**
     * 运行申报引擎计算底稿的税源明细（不绑定申报表：sbbid 为 0）。
     * <p>
     * Vehicle and vessel items run CcsEngineServiceImpl; house and land-use items run the draft's
     * AbstractEngine (DraftCalculateServiceFactory) and carry their source record in sourceid.
     * For the latter the small-scale relief rows of addXgm are folded into the currentjmamount
     * of the rows with the same org, number and period, and only those rows are returned. The
     * relief policy follows isxxwlqy: "1" forces xxwlqy, "0" or "" drops an xxwlqy policy of the
     * base data, anything else keeps the base-data policy.
     *
     * @param items        the declaration items to calculate, each with taxtype, skssqq, skssqz, taxlimit
     * @param entity       the draft entity
     * @param accountOrgId the draft's accounting org; the sources are limited to it unless null or 0
     * @return the source details, not saved
     */
    public static List<DynamicObject> getDataByRunEngine(List<DynamicObject> items, String entity, long orgid,
                                                         Long taxofficeId, Date collectionDate, String isxxwlqy,
                                                         Long accountOrgId) {
        List<DynamicObject> detailList = new ArrayList<>(8);
        // Null or empty items return an empty, mutable list.
        if (items == null || items.isEmpty()) {
            return detailList;
        }
        // Looked up once for the draft entity; it is null for the vehicle and vessel draft, whose
        // items use ccsEngineService instead.
        AbstractEngine abstractEngine = DraftCalculateServiceFactory.getService(entity);
        CcsEngineServiceImpl ccsEngineService = new CcsEngineServiceImpl();
        // The org data and the change-effect parameter are read once and shared by every item.
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
        Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgid);
        for (DynamicObject item : items) {
            Date skssqq = item.getDate("skssqq");
            Date skssqz = item.getDate("skssqz");
            String itemTaxtype = item.getString("taxtype");
            // The period strings are formatted from the item dates; skssqz is also passed as a
            // Date custom value.
            EngineModel model = new EngineModel(String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz));
            model.addCustom("taxlimit", item.getString("taxlimit"));
            model.addCustom("taxtype", itemTaxtype);
            model.addCustom("skssqz", skssqz);
            // declaremonth is the draft's collection date.
            model.addCustom("declaremonth", collectionDate);
            model.addCustom("taxoffice", String.valueOf(taxofficeId));
            model.addCustom("sbbid", 0L);
            model.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
            if (accountOrgId != null && accountOrgId != 0L) {
                model.addCustom("accountorg", accountOrgId);
            }
            CcsTypeEnum ccsType = CcsTypeEnum.getByTaxType(itemTaxtype);
            // Vehicle and vessel types take this branch for every draft entity; their rows skip
            // relief merging and get no sourceid.
            if (ccsType != null) {
                for (DynamicObject source : ccsEngineService.queryData(model, ccsType)) {
                    DynamicObject detail = ccsEngineService.initialObj(source, ccsType, model);
                    if (detail != null) {
                        // Each detail gets a fresh id from its entity's id sequence, one call per
                        // row.
                        detail.set("id", DBServiceHelper.genLongIds(detail.getDataEntityType().getName(), 1)[0]);
                        detailList.add(detail);
                    }
                }
                // This continue keeps vehicle and vessel items out of the house and land-use path
                // even when abstractEngine exists.
                continue;
            }
            FcsTypeEnum fcsType = FcsTypeEnum.getByTaxType(itemTaxtype);
            // Types that are neither vehicle and vessel nor house and land-use, or a draft without
            // an engine, add nothing.
            if (fcsType == null || abstractEngine == null) {
                continue;
            }
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgid, skssqq, skssqz, true);
            // Examples: isxxwlqy "1" gives xxwlqy whatever the base data says; "0" with a base
            // policy of xxwlqy gives ""; "0" with any other base policy keeps that policy; null
            // keeps the base policy.
            if ("1".equals(isxxwlqy)) {
                model.addCustom("reliefPolicy", "xxwlqy");
            } else if (("0".equals(isxxwlqy) || "".equals(isxxwlqy)) && "xxwlqy".equals(reliefPolicyType)) {
                model.addCustom("reliefPolicy", "");
            } else {
                model.addCustom("reliefPolicy", reliefPolicyType);
            }
            List<DynamicObject> allRows = new ArrayList<>(8);
            List<DynamicObject> originalList = new ArrayList<>(8);
            // Every engine row is tagged with the source record it came from and kept in both
            // lists.
            for (DynamicObject source : abstractEngine.queryData(model, fcsType)) {
                List<DynamicObject> rows = abstractEngine.initialObj(taxorg, source, fcsType, model);
                if (rows != null) {
                    rows.forEach(d -> d.set("sourceid", source));
                    allRows.addAll(rows);
                    originalList.addAll(rows);
                }
            }
            // The map of relief ids is picked by fcsType: land-use tax gets TDS_ITEM_MAP, house
            // tax gets FCS_ITEM_MAP.
            abstractEngine.addXgm(model, allRows, fcsType, FcsTypeEnum.TDS == fcsType ? TDS_ITEM_MAP : FCS_ITEM_MAP);
            // 小规模减免行并入同组织、编号、所属期的明细
            Map<String, List<DynamicObject>> xgmRows = allRows.stream()
                    .filter(e -> e.getBoolean("isxgm"))
                    .collect(Collectors.groupingBy(DraftServiceHelpler::xgmKey));
            // Rows flagged isxgm in allRows are grouped by xgmKey, and their currentjmamount is
            // summed into each original row with that key: relief rows of 30 and 20 turn an
            // original 100 into 150.
            for (DynamicObject row : originalList) {
                List<DynamicObject> relief = xgmRows.get(xgmKey(row));
                if (relief != null && !relief.isEmpty()) {
                    BigDecimal sum = relief.stream().map(d -> d.getBigDecimal("currentjmamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    row.set("currentjmamount", row.getBigDecimal("currentjmamount").add(sum));
                }
            }
            // Only the engine's own rows go out; any other rows left in allRows are dropped.
            detailList.addAll(originalList);
        }
        return detailList;
    }

    /**
     * This is plain concatenation of org, number and both formatted period dates, with no
     * separator.
     */
    private static String xgmKey(DynamicObject row) {
        return row.getString("org") + row.getString("number") + DateUtils.format(row.getDate("skssqq"))
                + DateUtils.format(row.getDate("skssqz"));
    }

    /**
     * 本位币：人民币。
     *
     * @return the bd_currency record numbered CNY, or null when there is none
     */
    public static DynamicObject getCurrency() {
        return BusinessDataServiceHelper.loadSingle("bd_currency", "id,number,name",
                new QFilter[]{new QFilter("number", "=", "CNY")});
    }

    /**
     * 小型微利企业判断期间：申报项目的最早所属期起到最晚所属期止。
     * <p>
     * Returned (keys skssqq, skssqz) only when the org's change record for that span makes it a
     * general taxpayer (ybnsr) whose registration type is not an individual business (410–413);
     * otherwise the map is empty. A null taxMain is looked up from the org.
     *
     * @param declareQueryCollection the items, not empty, each with skssqq and skssqz
     */
    public static HashMap<String, Date> getXxwlqyDate(List<DynamicObject> declareQueryCollection, DynamicObject taxMain,
                                                      DynamicObject org) {
        if (declareQueryCollection == null || declareQueryCollection.isEmpty() || org == null) {
            return new HashMap<>(2);
        }
        // Starts from the first item and widens: items covering January to March and April to June
        // give January 1 to June 30.
        Date start = declareQueryCollection.get(0).getDate("skssqq");
        Date end = declareQueryCollection.get(0).getDate("skssqz");
        for (DynamicObject item : declareQueryCollection) {
            // A null skssqq or skssqz on any item throws NullPointerException here.
            if (item.getDate("skssqq").before(start)) {
                start = item.getDate("skssqq");
            }
            if (item.getDate("skssqz").after(end)) {
                end = item.getDate("skssqz");
            }
        }
        String orgId = org.getString("id");
        // The org's change record loaded for this span decides the taxpayer type; with none, the
        // map stays empty.
        DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(orgId, start, end);
        if (changeRecord != null) {
            String taxpayertype = changeRecord.getString("taxpayertype");
            DynamicObject taxMainInfo = taxMain;
            if (taxMainInfo == null) {
                // Looked up only when no taxMain was passed; the org id string must parse as a
                // long.
                taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            }
            // Without tax main data, registertype is blank, which is not in GTGSH, so only the
            // taxpayer type decides.
            String registertype = taxMainInfo != null ? taxMainInfo.getString("registertype.number") : "";
            // For example, ybnsr with registertype 411 gives an empty map, as does any
            // taxpayertype other than ybnsr.
            if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                HashMap<String, Date> map = new HashMap<>(2);
                map.put("skssqq", start);
                map.put("skssqz", end);
                return map;
            }
        }
        return new HashMap<>(2);
    }
}
