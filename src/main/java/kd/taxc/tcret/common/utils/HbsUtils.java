/*
 * Static helpers for the air and water pollutant collection. The check methods append one
 * localized message per offending row to a list the caller owns, prefixed with that row's number,
 * and checkMustinput(List) joins that list into one notice. The builders copy values between a
 * grid row, a staged entry, a saved record and the edit dialog's model, driven by the shared field
 * lists that the static block finishes. filterPollutionAirWater ranks saved records per outlet,
 * month and pollutant class by summed equivalent count for the declaration. Some checks query the
 * database (equivalent values, duplicate records, tax cards), so each call costs one query per
 * row.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.HbsConstant;

/**
 * @Description: 环境保护税（大气、水污染物）工具类
 * <p>
 * Row checks and record builders for the monthly air/water pollutant collection
 * (HbsTaxSourceInfoFormPlugin and its inner tab pages), the single-row edit dialog
 * (HbsFirstTaxAirTCFormPlugin) and the declaration's source provider.
 * <p>
 * Field names: an inner-page grid row uses the names of the staging entity tdm_pollute_airwater_tp
 * (the staging is a snapshot of the grid), except the concentration and emission fields that the
 * callers map themselves (fqfspfl/emissions, ydndz/yjndz). The saved entity tdm_pollution_air_water
 * names the collection sub-item wrwzszm where the grid and the staging name it zszm.
 */
public class HbsUtils {

    /** 大气、水污染物税源采集 */
    public static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";
    /** 暂存：分录数据 */
    public static final String TDM_POLLUTE_AIRWATER_TP = "tdm_pollute_airwater_tp";
    /** 暂存：表头（组织、属期、申报的污染物种类及其计算方法） */
    public static final String TDM_AIRWATER_TP = "tdm_airwater_tp";

    /**
     * Business definition queried by queryEquivalentValue; the equivalent value of each item sits
     * in its entry_detail rows.
     */
    private static final String HBS_BIZDEF = "tpo_hbs_bizdef";
    private static final String ATTACHMENT = "attachmentfield";
    private static final String FBASEDATAID = "fbasedataid";
    private static final String JMXZDMHXMMC = "jmxzdmhxmmc";

    /**
     * Fields a grid row shares with a saved or staged record under the same name (the sub-item is
     * handled apart because the saved entity names it wrwzszm).
     */
    private static final List<String> SAVED_COMMON_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "number", "name", "pfksszgswjg", "wrwlb", "swrzl", "wrwname", "wrwmc", "wrwpfljsff",
            "wrwpfl", "wrwdlz", "wrwdls", "dwse", "ynse", JMXZDMHXMMC, "jmse", "bqyjse", "bqybtse", "testreport"));

    /**
     * The staging also keeps number1, the outlet number, the reduction ratio and the base data's
     * validity dates (its field list is the one HbsFirstTaxAirFormPlugin reads back), so that a
     * staged page comes back as it was.
     */
    private static final List<String> STAGED_COMMON_FIELDS;

    /**
     * Fields the edit dialog may change on a saved record; the outlet and the pollutant identify
     * the record and are not written back.
     */
    private static final List<String> DIALOG_EDIT_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "wrwpfl", "wrwdlz", "wrwdls", "dwse", "ynse", JMXZDMHXMMC, "jmse", "bqyjse", "bqybtse", "testreport"));

    /**
     * Fields shown in the edit dialog, besides those the dialog plug-in fills per template.
     */
    private static final List<String> DIALOG_SHOW_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "billno", "org", "month", "number", "name", "pfksszgswjg", "wrwlb", "swrzl", "wrwname", "wrwmc", "wrwzszm",
            "wrwpfljsff", "wrwpfl", "wrwdlz", "wrwdls", "dwse", "ynse", JMXZDMHXMMC, "jmse", "bqyjse", "bqybtse", "testreport"));

    static {
        // The static block comes after the SAVED_COMMON_FIELDS declaration in the class text, and
        // static initializers run in that order, so the copy sees a built list. Moving the block
        // above the declaration would read null. Fields added to the saved list are staged too.
        List<String> staged = new ArrayList<>(SAVED_COMMON_FIELDS);
        staged.add("zszm");
        staged.add("number1");
        staged.add("pfknum");
        staged.add("jmbl");
        staged.add("startdate");
        staged.add("enddate");
        STAGED_COMMON_FIELDS = Collections.unmodifiableList(staged);
    }

    /** 依法征收的项数：每一排放口大气污染物前三项，第一类水污染物前五项，其他类水污染物前三项 */
    private static final int AIR_TOP = 3;
    private static final int WATER_FIRST_TOP = 5;
    private static final int WATER_OTHER_TOP = 3;

    /** 浓度值低于排放标准30%、50%的界限 */
    private static final BigDecimal RATE_70 = new BigDecimal("0.7");
    /**
     * Used as multipliers of the standard concentration: with bzndz 100 the tier limits become 70
     * and 50.
     */
    private static final BigDecimal RATE_50 = new BigDecimal("0.5");

    private HbsUtils() {
    }

    // ------------------------------------------------------------------ row checks

    /**
     * 必填校验：keys 中未填写的字段（空值、空文本，数值为0视同未填）加一条提示，
     * 提示为 fmt（%s 为行号）加字段名称。
     */
    public static void checkMustinput(List<String> keys, DynamicObject row, List<String> errs, String fmt) {
        // Captions of all missing fields are collected first, so a row yields a single message
        // that lists them all instead of one message per field.
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            // A key the row's type does not have counts as missing, so every key in the list must
            // be a field of the row passed.
            if (!row.containsProperty(key) || isEmptyValue(row.get(key))) {
                empty.add(caption(key));
            }
        }
        if (!empty.isEmpty()) {
            // Example: fmt "Row %s: " on row 2 with scndz and ydndz empty gives Row 2:
            // “实测浓度值”、“月均浓度值”.
            errs.add(prefix(fmt, row) + joinCaptions(empty));
        }
    }

    /**
     * 把各行的提示合并为一条通知文本，每条一行。
     */
    public static String checkMustinput(List<String> errs) {
        // A null or empty list gives an empty string, so an empty result means no row failed.
        if (errs == null || errs.isEmpty()) {
            return "";
        }
        return String.join("\r\n", errs);
    }

    /**
     * 负数校验：keys 中取值小于0的字段加一条提示。
     * Zero is not reported here: the lists passed under the "must be greater than 0" message hold
     * fields that checkMustinput already reports when they are 0, and the "must not be negative"
     * lists hold fields such as bqyjse whose normal value is 0.
     */
    public static void checkBigThanZero(List<String> keys, DynamicObject row, List<String> errs, String fmt) {
        // Unlike checkMustinput, a key absent from the row's type is skipped rather than reported.
        List<String> negative = new ArrayList<>();
        for (String key : keys) {
            if (!row.containsProperty(key)) {
                continue;
            }
            // Null, blank or non-numeric values convert to null and are not reported, so an empty
            // field passes this check.
            BigDecimal value = toDecimal(row.get(key));
            if (value != null && value.signum() < 0) {
                negative.add(caption(key));
            }
        }
        if (!negative.isEmpty()) {
            errs.add(prefix(fmt, row) + joinCaptions(negative));
        }
    }

    /**
     * 污染当量值校验（禽畜养殖业、小型企业和第三产业）：行上的污染当量值须等于环保税业务定义中
     * 该征收子目（无子目时为该污染物名称）的当量值。没有定义当量值的项目不校验。
     */
    public static void checkWrwdlz(DynamicObject row, List<String> errs, String fmt) {
        // refId turns an empty reference or id 0 into null, so a row whose sub-item is 0 also
        // falls back to the pollutant name.
        Long detailId = refId(row, "zszm");
        if (detailId == null) {
            detailId = refId(row, "wrwmc");
        }
        if (detailId == null) {
            return;
        }
        // One query for each row checked. When the definition has no value for the id, the row is
        // not checked.
        BigDecimal standard = queryEquivalentValue(detailId);
        if (standard == null) {
            return;
        }
        BigDecimal wrwdlz = row.containsProperty("wrwdlz") ? toDecimal(row.get("wrwdlz")) : null;
        // compareTo ignores scale, so 2.50 matches 2.5. An empty or unparsable wrwdlz is reported
        // as a mismatch.
        if (wrwdlz == null || wrwdlz.compareTo(standard) != 0) {
            // stripTrailingZeros().toPlainString() shows 2.50 as 2.5 and 10.00 as 10, never in
            // exponent form.
            errs.add(prefix(fmt, row) + String.format(ResManager.loadKDString("“污染当量值”应为%s，与该污染物的污染当量值标准不一致。",
                    "HbsUtils_0", "taxc-tcret", new Object[0]), standard.stripTrailingZeros().toPlainString()));
        }
    }

    /**
     * 减免性质代码校验。
     * <ul>
     * <li>16064003 只适用于税种卡片为“城乡污水集中处理场所”或“生活垃圾集中处理场所”的组织；
     * 监测计算法（tabFlag "1"）下还须各浓度值不超过标准浓度值并有检测报告。</li>
     * <li>16064006/16064007 按浓度值减征，只适用于监测计算法，且浓度值须符合对应档次
     * （isJmzcdm_16064006/isJmzcdm_16064007）；产排污系数法、物料衡算法等（"2"、"3"）没有浓度值，不能选择。</li>
     * </ul>
     */
    public static void checkJmxzDm(DynamicObject row, long orgId, List<String> errs, String tabFlag, String fmt) {
        // A missing field or an empty reference gives null, so rows without a reduction code pass
        // every check below.
        String code = refNumber(row, JMXZDMHXMMC);
        if (StringUtil.isBlank(code)) {
            return;
        }
        // 16064003 is settled in this branch and returns, so it never reaches the concentration
        // tiers below.
        if (HbsConstant.JMZCDM_NUMBER_16064003.equals(code)) {
            // The organisation test comes first. When the organisation lacks both card flags, only
            // that message is added, even under tabFlag "1" with concentrations out of range.
            if (!isCxwsjzclcsOrshljjzclcs(orgId)) {
                errs.add(prefix(fmt, row) + ResManager.loadKDString("当前税务组织不是“城乡污水集中处理场所”或“生活垃圾集中处理场所”，不能选择该减免性质代码，请确认税种卡片信息。",
                        "HbsUtils_1", "taxc-tcret", new Object[0]));
            } else if ("1".equals(tabFlag) && !withinStandard(row)) {
                errs.add(prefix(fmt, row) + ResManager.loadKDString("当前浓度值不符合本减免政策要求（浓度值不得超过标准浓度值，且须有检测报告），请检查。",
                        "HbsUtils_2", "taxc-tcret", new Object[0]));
            }
            return;
        }
        boolean is06 = HbsConstant.JMZCDM_NUMBER_16064006.equals(code);
        boolean is07 = HbsConstant.JMZCDM_NUMBER_16064007.equals(code);
        if (!is06 && !is07) {
            return;
        }
        // Any tabFlag other than "1", null included, rejects these two codes with a single
        // message; the concentrations are then not examined.
        if (!"1".equals(tabFlag)) {
            errs.add(prefix(fmt, row) + ResManager.loadKDString("按浓度值减征的减免性质代码只适用于监测计算法，请修改。",
                    "HbsUtils_3", "taxc-tcret", new Object[0]));
            return;
        }
        // decimalOf gives null for a missing field or an unparsable value, and the tier tests
        // treat a null as not fitting.
        BigDecimal zgndz = decimalOf(row, "zgndz");
        BigDecimal bzndz = decimalOf(row, "bzndz");
        BigDecimal ydndz = decimalOf(row, "ydndz");
        boolean fit = is06 ? isJmzcdm_16064006(zgndz, bzndz, ydndz) : isJmzcdm_16064007(zgndz, bzndz, ydndz);
        if (!fit) {
            errs.add(prefix(fmt, row) + ResManager.loadKDString("当前浓度值不符合本减免政策要求，请检查。",
                    "HbsUtils_4", "taxc-tcret", new Object[0]));
        }
    }

    /**
     * 唯一性校验：同一组织、属期下，同一排放口、污染物类别、水污染物种类、污染物名称和征收子目
     * 已有采集记录（tdm_pollution_air_water）时加一条提示。
     */
    public static void checkOnlyOne(DynamicObject row, Object orgId, Object month, List<String> errs, String fmt) {
        // A saved record counts as a duplicate only when it matches the organisation, the month,
        // the outlet number and all four references.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("month", "=", month));
        filters.add(new QFilter("number", "=", row.containsProperty("number") ? row.getString("number") : null));
        // sameRef matches a null or 0 reference when the row has none. Two air rows, which have no
        // water pollutant kind, therefore agree on swrzl.
        filters.add(sameRef("wrwlb", refId(row, "wrwlb")));
        filters.add(sameRef("swrzl", refId(row, "swrzl")));
        filters.add(sameRef("wrwmc", refId(row, "wrwmc")));
        // The grid's sub-item zszm is compared with the saved field wrwzszm.
        filters.add(sameRef("wrwzszm", refId(row, "zszm")));
        // Only saved records are queried; rows of the same grid are not compared with each other
        // by this method.
        if (QueryServiceHelper.exists(TDM_POLLUTION_AIR_WATER, filters.toArray(new QFilter[0]))) {
            errs.add(prefix(fmt, row) + ResManager.loadKDString("该排放口的污染物在当前税款所属月份已有采集数据，不能重复保存。",
                    "HbsUtils_5", "taxc-tcret", new Object[0]));
        }
    }

    // ------------------------------------------------------------------ reduction codes

    /**
     * 组织的环保税税种卡片是否为“城乡污水集中处理场所”或“生活垃圾集中处理场所”（任一卡片分录勾选即是）。
     */
    public static boolean isCxwsjzclcsOrshljjzclcs(long orgId) {
        // A failed, null or empty result counts as neither kind of site, so checkJmxzDm then
        // reports the organisation for 16064003.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (taxResult == null || !taxResult.isSuccess() || taxResult.getData() == null || taxResult.getData().isEmpty()) {
            return false;
        }
        // Null cards are skipped, and the first entry with either flag set returns true.
        for (DynamicObject taxMain : taxResult.getData()) {
            if (taxMain == null) {
                continue;
            }
            for (DynamicObject hjbhs : taxMain.getDynamicObjectCollection("hjbhsentity")) {
                if (hjbhs.getBoolean("hjbhs_cxwsjzclcs") || hjbhs.getBoolean("hjbhs_shljjzclcs")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 编辑弹窗的减免性质代码是否与浓度值相符：16064006/16064007 只适用于监测计算法（templatefrom 1），
     * 且浓度值须在对应档次；其他代码不在此校验。
     */
    public static boolean checkJmxzdmhxmmc(DynamicObject dialogEntity) {
        // A dialog without a code yields a null number and passes. Codes other than 06/07 are not
        // checked here.
        DynamicObject code = dialogEntity.getDynamicObject(JMXZDMHXMMC);
        String number = code == null ? null : code.getString("number");
        boolean is06 = HbsConstant.JMZCDM_NUMBER_16064006.equals(number);
        boolean is07 = HbsConstant.JMZCDM_NUMBER_16064007.equals(number);
        if (!is06 && !is07) {
            return true;
        }
        // Returns false instead of adding a message, so the caller chooses the text. Any
        // templatefrom other than "1" fails for these codes.
        if (!"1".equals(dialogEntity.getString("templatefrom"))) {
            return false;
        }
        BigDecimal zgndz = decimalOf(dialogEntity, "zgndz");
        BigDecimal bzndz = decimalOf(dialogEntity, "bzndz");
        BigDecimal ydndz = decimalOf(dialogEntity, "ydndz");
        return is06 ? isJmzcdm_16064006(zgndz, bzndz, ydndz) : isJmzcdm_16064007(zgndz, bzndz, ydndz);
    }

    /**
     * 16064006（减按75%征收）：最高浓度值不超过标准浓度值，月均浓度值低于标准的70%且不低于50%
     * （即低于排放标准30%但未低于50%）。
     * The two tiers do not overlap, so a value that qualifies for the 50% tier is never taken for
     * this one, whichever is tested first.
     */
    public static boolean isJmzcdm_16064006(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        // validConcentrations requires all three values, a standard above 0, no negative values
        // and a maximum not above the standard.
        if (!validConcentrations(zgndz, bzndz, ydndz)) {
            return false;
        }
        // Worked example with bzndz 100 and zgndz 90: ydndz 60 fits (60 < 70 and 60 >= 50), ydndz
        // 50 fits, ydndz 70 does not, and ydndz 49.9 fails here but fits 16064007.
        return ydndz.compareTo(bzndz.multiply(RATE_70)) < 0 && ydndz.compareTo(bzndz.multiply(RATE_50)) >= 0;
    }

    /**
     * 16064007（减按50%征收）：最高浓度值不超过标准浓度值，月均浓度值低于标准的50%。
     */
    public static boolean isJmzcdm_16064007(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        if (!validConcentrations(zgndz, bzndz, ydndz)) {
            return false;
        }
        // With bzndz 100, a ydndz of 49.9 fits and 50 does not. A zgndz of 120 fails both tiers
        // whatever the monthly value.
        return ydndz.compareTo(bzndz.multiply(RATE_50)) < 0;
    }

    // ------------------------------------------------------------------ record builders

    /**
     * 由页签分录行生成一条大气、水污染物采集记录（tdm_pollution_air_water）：组织、属期、单据编号、
     * 启用状态及各页签共有的字段；页签自有字段与 templatefrom 由调用方设置。
     */
    public static DynamicObject entryToObject(DynamicObject row, DynamicObject org, Object month) {
        // The record is only built here. Saving it, the tab's own fields and templatefrom are left
        // to the caller.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(TDM_POLLUTION_AIR_WATER);
        record.set("org", org);
        record.set("month", month);
        // enable is stored as the text "1".
        record.set("enable", "1");
        // Only keys the grid row has are copied; other fields of the record keep their defaults.
        copyFields(row, record, SAVED_COMMON_FIELDS);
        if (row.containsProperty("zszm")) {
            record.set("wrwzszm", row.get("zszm"));
        }
        // Attachments are appended as new rows of the record's attachment entry, each from the
        // source row's fbasedataid.
        copyAttachments(row.get(ATTACHMENT), record);
        String orgId = org == null ? null : String.valueOf(org.getPkValue());
        // The bill number is taken after the fields are set, so a code rule that reads record
        // fields sees them. A null org passes a null organisation id.
        record.set("billno", CodeRuleServiceHelper.getNumber(TDM_POLLUTION_AIR_WATER, record, orgId));
        return record;
    }

    /**
     * 由页签分录行生成一条暂存分录（tdm_pollute_airwater_tp），记录打开方式 status；
     * 页签自有字段与 templatefrom 由调用方设置。
     */
    public static DynamicObject entryToObject3(DynamicObject row, DynamicObject org, Object month, Object status) {
        // Staged entries get no bill number and no enable flag, unlike entryToObject.
        DynamicObject staged = BusinessDataServiceHelper.newDynamicObject(TDM_POLLUTE_AIRWATER_TP);
        staged.set("org", org);
        staged.set("month", month);
        // Set only when the staging type has the field, and stored as text: 2 becomes "2".
        if (staged.containsProperty("status")) {
            staged.set("status", status == null ? null : String.valueOf(status));
        }
        // The staged list keeps zszm under its grid name, so entryToObject4 can set it back
        // unchanged.
        copyFields(row, staged, STAGED_COMMON_FIELDS);
        copyAttachments(row.get(ATTACHMENT), staged);
        return staged;
    }

    /**
     * 暂存分录写回页签第 idx 行（entryToObject3 的逆过程）；附件与页签自有字段由调用方设置。
     */
    public static void entryToObject4(IDataModel model, DynamicObject stagedRow, int idx) {
        // A field is written only when both the staged row and the page's model have it.
        // Attachments are not restored here.
        for (String key : STAGED_COMMON_FIELDS) {
            if (stagedRow.containsProperty(key) && modelHas(model, key)) {
                model.setValue(key, stagedRow.get(key), idx);
            }
        }
    }

    /**
     * 污染源基础信息（tcret_pollution_basedata 按分录查询的一行）写入页签第 idx 行：
     * 税源编号、排放口、名称、主管税务机关、污染物类别、水污染物种类、污染物名称、征收子目、计算方法及有效期。
     */
    public static void entryToObject2(IDataModel model, DynamicObject basedataRow, int idx) {
        // The entryentity.* keys are the base data's entry fields as named in the query row; the
        // base data's swrwzl goes into the grid's swrzl.
        model.setValue("number", basedataRow.get("number"), idx);
        model.setValue("pfknum", basedataRow.get("pfknum"), idx);
        model.setValue("name", basedataRow.get("name"), idx);
        // idOrNull passes null for an empty or 0 reference, so the cell gets null rather than id
        // 0.
        model.setValue("pfksszgswjg", idOrNull(basedataRow.get("pfksszgswjg")), idx);
        model.setValue("wrwlb", idOrNull(basedataRow.get("entryentity.wrwlb")), idx);
        model.setValue("swrzl", idOrNull(basedataRow.get("entryentity.swrwzl")), idx);
        model.setValue("wrwmc", idOrNull(basedataRow.get("entryentity.wrwmc")), idx);
        model.setValue("zszm", idOrNull(basedataRow.get("entryentity.zszm")), idx);
        model.setValue("wrwpfljsff", idOrNull(basedataRow.get("entryentity.wrwpfljsff")), idx);
        model.setValue("startdate", basedataRow.get("startdate"), idx);
        model.setValue("enddate", basedataRow.get("enddate"), idx);
    }

    /**
     * 暂存表头（tdm_airwater_tp）：组织、属期及所选的污染物种类及其计算方法（多选值）。
     */
    public static DynamicObject saveToObject(DynamicObject org, Object month, String type) {
        // type holds the multi-select value as one string, stored as given.
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject(TDM_AIRWATER_TP);
        header.set("org", org);
        header.set("month", month);
        header.set("type", type);
        return header;
    }

    /**
     * 采集记录写入编辑弹窗（组织、属期、模板来源及共有字段）；各模板自有字段由弹窗插件设置。
     */
    public static void setModleValue(IDataModel model, DynamicObject airWater) {
        model.setValue("templatefrom", airWater.get("templatefrom"));
        // The list uses the saved name wrwzszm, because the dialog shows a saved record. Fields
        // the dialog's model lacks are skipped.
        for (String key : DIALOG_SHOW_FIELDS) {
            if (airWater.containsProperty(key) && modelHas(model, key)) {
                model.setValue(key, airWater.get(key));
            }
        }
        Object attachments = airWater.get(ATTACHMENT);
        // The dialog's attachment field is set with an array of file ids. Each attachment row is
        // reduced to the primary key of its fbasedataid, and rows without a file are dropped.
        if (attachments instanceof Collection && modelHas(model, ATTACHMENT)) {
            List<Object> ids = new ArrayList<>();
            for (Object attachment : (Collection<?>) attachments) {
                Object id = attachmentId(attachment);
                if (id != null) {
                    ids.add(id);
                }
            }
            model.setValue(ATTACHMENT, ids.toArray());
        }
    }

    /**
     * 编辑弹窗的可修改字段写回采集记录（排放量、当量、税额、减免及附件）；各模板自有字段由弹窗插件写回。
     */
    public static void setEntryValue(IDataModel model, DynamicObject airWater) {
        // Only the editable fields go back. The outlet, pollutant, organisation and month of the
        // record are never overwritten here.
        for (String key : DIALOG_EDIT_FIELDS) {
            if (modelHas(model, key)) {
                airWater.set(key, model.getValue(key));
            }
        }
        // Attachments are replaced, not merged. When the model lacks the field or its value is not
        // a collection, the record's attachments stay as they were.
        Object attachments = modelHas(model, ATTACHMENT) ? model.getValue(ATTACHMENT) : null;
        if (attachments instanceof Collection) {
            // The clear must come first, because copyAttachments appends rows.
            airWater.getDynamicObjectCollection(ATTACHMENT).clear();
            copyAttachments(attachments, airWater);
        }
    }

    // ------------------------------------------------------------------ declaration

    /**
     * 筛选依法征收的大气、水污染物：每一排放口每月，大气污染物按污染当量数从大到小取前三项，
     * 第一类水污染物（301）取前五项，其他类水污染物（302、303、304）取前三项。
     * Rows of the same pollutant name under one outlet and month are one pollutant: their
     * equivalents are added up for the ranking, and every row of a chosen pollutant is returned.
     *
     * @param rows 采集记录（id、month、number、wrwlb.number、swrzl.number、wrwdls、wrwmc.id）
     * @return 征收的采集记录id
     */
    public static List<Long> filterPollutionAirWater(DynamicObjectCollection rows) {
        // outlet#month#class -> pollutant -> rows
        Map<String, Map<Object, List<DynamicObject>>> groups = new LinkedHashMap<>();
        // tops maps each group key to its limit. The LinkedHashMaps keep groups and pollutants in
        // first-seen order, so the returned ids follow the input order of the groups.
        Map<String, Integer> tops = new HashMap<>();
        for (DynamicObject row : rows) {
            // wrwlb.number and swrzl.number must be among the queried fields. Rows of any other
            // category fall to the last branch and are never returned.
            String wrwlb = row.getString("wrwlb.number");
            String swrzl = row.getString("swrzl.number");
            String pollutionClass;
            int top;
            if (HbsConstant.AIR_WRWLB_NUMBER.equals(wrwlb)) {
                pollutionClass = "air";
                top = AIR_TOP;
            } else if (HbsConstant.WATER_WRWLB_NUMBER.equals(wrwlb) && HbsConstant.SWRZL_301_NUMBER.equals(swrzl)) {
                pollutionClass = "water1";
                top = WATER_FIRST_TOP;
            } else if (HbsConstant.WATER_WRWLB_NUMBER.equals(wrwlb)) {
                pollutionClass = "water2";
                top = WATER_OTHER_TOP;
            } else {
                continue;
            }
            // The key joins the outlet number, the month as year-month from monthKey and the
            // class, so the same outlet gets separate rankings for air, first-class water and
            // other water.
            String key = row.getString("number") + "#" + monthKey(row.get("month")) + "#" + pollutionClass;
            tops.put(key, top);
            Object pollutant = row.get("wrwmc.id");
            // A row with no pollutant id, or id 0, gets a key of its own, so such rows are ranked
            // singly instead of being merged with one another.
            Object pollutantKey = pollutant == null || "0".equals(String.valueOf(pollutant)) ? "row" + row.get("id") : String.valueOf(pollutant);
            groups.computeIfAbsent(key, k -> new LinkedHashMap<>()).computeIfAbsent(pollutantKey, k -> new ArrayList<>()).add(row);
        }
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<String, Map<Object, List<DynamicObject>>> group : groups.entrySet()) {
            List<Map.Entry<Object, List<DynamicObject>>> pollutants = new ArrayList<>(group.getValue().entrySet());
            Map<Object, BigDecimal> equivalents = new HashMap<>();
            for (Map.Entry<Object, List<DynamicObject>> pollutant : pollutants) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject row : pollutant.getValue()) {
                    // Equivalent counts of one pollutant are added up: two rows with 40 and 30
                    // rank as 70, above a single row of 60.
                    sum = sum.add(row.getBigDecimal("wrwdls"));
                }
                equivalents.put(pollutant.getKey(), sum);
            }
            // Largest equivalent first; on a tie the pollutant met first keeps its place.
            pollutants.sort(Comparator.comparing((Map.Entry<Object, List<DynamicObject>> p) -> equivalents.get(p.getKey())).reversed());
            // Example for air with pollutant sums 70, 60, 50 and 10: every row of the first three
            // pollutants is returned, and the fourth is dropped.
            int top = tops.get(group.getKey());
            // When a group has fewer pollutants than its limit, all of them are returned.
            for (int i = 0; i < pollutants.size() && i < top; i++) {
                for (DynamicObject row : pollutants.get(i).getValue()) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Whether the form's model has the field (the dialog and the tab pages need not show every
     * field of the records).
     */
    private static boolean modelHas(IDataModel model, String key) {
        // getProperty returns null for a field the model's entity type does not define.
        return model.getProperty(key) != null;
    }

    /**
     * A Date month is reduced to year and month in the default time zone, so records of one month
     * group together whatever their day or time. Other values group by their text.
     */
    private static String monthKey(Object month) {
        if (month instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) month);
            return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
        }
        return String.valueOf(month);
    }

    /**
     * 监测计算法下 16064003 的浓度要求：实测、月均、最高浓度值均不超过标准浓度值，并有检测报告。
     */
    private static boolean withinStandard(DynamicObject row) {
        // A missing, zero or negative standard fails the requirement.
        BigDecimal bzndz = decimalOf(row, "bzndz");
        if (bzndz == null || bzndz.signum() <= 0) {
            return false;
        }
        // All three concentrations must be present; a value equal to the standard is allowed.
        for (String key : new String[] {"scndz", "ydndz", "zgndz"}) {
            BigDecimal value = decimalOf(row, key);
            if (value == null || value.compareTo(bzndz) > 0) {
                return false;
            }
        }
        // The report flag must exist on the row and be true.
        return row.containsProperty("testreport") && row.getBoolean("testreport");
    }

    private static boolean validConcentrations(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        if (zgndz == null || bzndz == null || ydndz == null) {
            return false;
        }
        if (bzndz.signum() <= 0 || zgndz.signum() < 0 || ydndz.signum() < 0) {
            return false;
        }
        // A maximum equal to the standard passes.
        return zgndz.compareTo(bzndz) <= 0;
    }

    /**
     * 环保税业务定义中某项目（entry_detail.id）的污染当量值，未定义时为 null。
     */
    private static BigDecimal queryEquivalentValue(Long detailId) {
        // Each returned row's id is compared again, and the first matching row with a parsable
        // value wins.
        DynamicObjectCollection details = QueryServiceHelper.query(HBS_BIZDEF, "entry_detail.id,entry_detail.value",
                new QFilter[] {new QFilter("entry_detail.id", "=", detailId)});
        for (DynamicObject detail : details) {
            if (detailId.equals(idOrNull(detail.get("entry_detail.id")))) {
                BigDecimal value = toDecimal(detail.get("entry_detail.value"));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    private static QFilter sameRef(String field, Long id) {
        if (id == null) {
            // With no id on the row, the filter matches records whose field is null or 0.
            return QFilter.isNull(field).or(new QFilter(field, "=", 0L));
        }
        return new QFilter(field, "=", id);
    }

    /**
     * Keys the source lacks are skipped; the target must define every key that is copied.
     */
    private static void copyFields(DynamicObject source, DynamicObject target, List<String> keys) {
        for (String key : keys) {
            if (source.containsProperty(key)) {
                target.set(key, source.get(key));
            }
        }
    }

    /**
     * 附件（多选基础资料，行字段 fbasedataid）追加到目标记录的附件字段。
     */
    private static void copyAttachments(Object attachments, DynamicObject target) {
        // A non-collection or empty input changes nothing. The target's existing rows are kept and
        // new rows are appended.
        if (!(attachments instanceof Collection) || ((Collection<?>) attachments).isEmpty()) {
            return;
        }
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(ATTACHMENT);
        for (Object attachment : (Collection<?>) attachments) {
            DynamicObject file = attachment instanceof DynamicObject ? ((DynamicObject) attachment).getDynamicObject(FBASEDATAID) : null;
            if (file == null) {
                continue;
            }
            DynamicObject newRow = targetRows.addNew();
            newRow.set(FBASEDATAID, file);
            // Each new row gets both the file object and its primary key in the _id field.
            newRow.set(FBASEDATAID + "_id", file.getPkValue());
        }
    }

    private static Object attachmentId(Object attachment) {
        if (!(attachment instanceof DynamicObject)) {
            return null;
        }
        DynamicObject file = ((DynamicObject) attachment).getDynamicObject(FBASEDATAID);
        return file == null ? null : file.getPkValue();
    }

    /**
     * Replaces %s in fmt with the row number (1-based). Formats without %s are used as they are.
     */
    private static String prefix(String fmt, DynamicObject row) {
        // A null fmt gives an empty prefix. The row number comes from rowSeq and is 0 when it
        // cannot be found.
        return String.format(fmt == null ? "" : fmt, rowSeq(row));
    }

    private static int rowSeq(DynamicObject row) {
        // A positive seq is used as is. Otherwise the row is looked up in its parent's collection
        // named after its own type, giving a 1-based position.
        if (row.containsProperty("seq")) {
            int seq = row.getInt("seq");
            if (seq > 0) {
                return seq;
            }
        }
        Object parent = row.getParent();
        if (parent instanceof DynamicObject) {
            DynamicObjectCollection rows = ((DynamicObject) parent).getDynamicObjectCollection(row.getDynamicObjectType().getName());
            for (int i = 0; i < rows.size(); i++) {
                // The comparison is by identity, so an equal copy of the row is not found and
                // gives 0.
                if (rows.get(i) == row) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    private static String joinCaptions(List<String> captions) {
        // Example: [A, B] gives “A”、“B”.
        return "“" + String.join("”、“", captions) + "”";
    }

    /**
     * Null, blank text, a reference with no key or key 0, an empty collection and a numeric zero
     * count as empty. Booleans and dates never do, so a false testreport counts as filled.
     */
    private static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return StringUtil.isBlank((CharSequence) value);
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null || "0".equals(String.valueOf(pk));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Number) {
            BigDecimal decimal = toDecimal(value);
            return decimal == null || decimal.signum() == 0;
        }
        return false;
    }

    private static BigDecimal decimalOf(DynamicObject obj, String key) {
        return obj.containsProperty(key) ? toDecimal(obj.get(key)) : null;
    }

    /**
     * Other numbers go through their text, so a Double 0.1 becomes 0.1 rather than its binary
     * expansion. Unparsable text, NaN or infinity give null.
     */
    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof CharSequence) {
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The id of a reference read from a query row or an object: null for none or 0.
     */
    private static Long idOrNull(Object value) {
        // A reference gives its primary key; any other value is taken as the id itself. A Number
        // is truncated to long, text is parsed, and 0 or unparsable text gives null.
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id == null) {
            return null;
        }
        try {
            long longId = id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
            return longId == 0L ? null : Long.valueOf(longId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long refId(DynamicObject row, String key) {
        return row.containsProperty(key) ? idOrNull(row.get(key)) : null;
    }

    /**
     * A missing field or an empty reference gives null; otherwise the reference's number.
     */
    private static String refNumber(DynamicObject row, String key) {
        if (!row.containsProperty(key)) {
            return null;
        }
        DynamicObject ref = row.getDynamicObject(key);
        return ref == null ? null : ref.getString("number");
    }

    /**
     * 字段名称，用于提示。
     */
    private static String caption(String key) {
        // Keys without a case fall back to the key itself, so a message about ynse shows ynse.
        // Paired keys such as wrwdw and qcwrwdw share a caption.
        switch (key) {
            case "fqfspfl":
                return ResManager.loadKDString("废气（废水）排放量", "HbsUtils_10", "taxc-tcret", new Object[0]);
            case "scndz":
                return ResManager.loadKDString("实测浓度值", "HbsUtils_11", "taxc-tcret", new Object[0]);
            case "ydndz":
                return ResManager.loadKDString("月均浓度值", "HbsUtils_12", "taxc-tcret", new Object[0]);
            case "zgndz":
                return ResManager.loadKDString("最高浓度值", "HbsUtils_13", "taxc-tcret", new Object[0]);
            case "bzndz":
                return ResManager.loadKDString("标准浓度值", "HbsUtils_14", "taxc-tcret", new Object[0]);
            case "wrwpfl":
                return ResManager.loadKDString("污染物排放量", "HbsUtils_15", "taxc-tcret", new Object[0]);
            case "wrwdlz":
                return ResManager.loadKDString("污染当量值", "HbsUtils_16", "taxc-tcret", new Object[0]);
            case "dwse":
                return ResManager.loadKDString("单位税额", "HbsUtils_17", "taxc-tcret", new Object[0]);
            case "bqyjse":
                return ResManager.loadKDString("本期已缴税额", "HbsUtils_18", "taxc-tcret", new Object[0]);
            case "wrwdw":
            case "qcwrwdw":
                return ResManager.loadKDString("污染物单位", "HbsUtils_19", "taxc-tcret", new Object[0]);
            case "jsjcdw":
                return ResManager.loadKDString("计算基数单位", "HbsUtils_20", "taxc-tcret", new Object[0]);
            case "jsjc":
                return ResManager.loadKDString("计算基数", "HbsUtils_21", "taxc-tcret", new Object[0]);
            case "syxs":
                return ResManager.loadKDString("适用系数", "HbsUtils_22", "taxc-tcret", new Object[0]);
            case "cwxs":
                return ResManager.loadKDString("产污系数", "HbsUtils_23", "taxc-tcret", new Object[0]);
            case "pwxs":
            case "qcpwxs":
                return ResManager.loadKDString("排污系数", "HbsUtils_24", "taxc-tcret", new Object[0]);
            case "sdcbbs":
                return ResManager.loadKDString("色度超标倍数", "HbsUtils_25", "taxc-tcret", new Object[0]);
            case "tzl":
                return ResManager.loadKDString("特征量", "HbsUtils_26", "taxc-tcret", new Object[0]);
            case "constructionarea":
                return ResManager.loadKDString("建筑面积", "HbsUtils_27", "taxc-tcret", new Object[0]);
            case "dustgenerationcoefficie":
                return ResManager.loadKDString("扬尘产生系数", "HbsUtils_28", "taxc-tcret", new Object[0]);
            case "reductioncoefficient":
                return ResManager.loadKDString("扬尘排放削减系数", "HbsUtils_29", "taxc-tcret", new Object[0]);
            case "characteristiccoefficien":
                return ResManager.loadKDString("特征系数", "HbsUtils_30", "taxc-tcret", new Object[0]);
            default:
                return key;
        }
    }
}
