/*
 * Reads, for the pollution source forms, the environmental-tax rows on an org's tax main card and
 * the items of the environmental-tax business definitions. getHbsEntity feeds
 * validHbsEntityBaseData, which tests card rows with a predicate supplied by the caller. getNumber
 * and getHbsEntryLists query tpo_hbs_bizdef by definition number, and subNumbers reduces the query
 * rows to distinct item codes. Blank or zero input returns an empty result without a query.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 污染源基础信息的查询工具：组织的环保税税种卡片，以及环保税业务定义（tpo_hbs_bizdef）中的项目。
 */
public class PollutionBaseDataUtils implements PollutionBaseDataConstant {

    private PollutionBaseDataUtils() {
    }

    /**
     * 组织环保税税种卡片的分录（hjbhsentity：id、hjbhs_number 排污许可证编号、hjbhs_pollutanttype 污染物类别，逗号分隔）。
     * Only the org's first tax main record is read, as the other card readers of the module do.
     *
     * @return 卡片分录；组织为空、没有税务主体或没有卡片时为空集合
     */
    public static DynamicObjectCollection getHbsEntity(Long orgId) {
        // Zero is treated like null, so no service call is made.
        if (orgId == null || orgId == 0L) {
            return new DynamicObjectCollection();
        }
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        // A failed call or an empty result is treated as having no card.
        if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
            return new DynamicObjectCollection();
        }
        // The service is asked for one org, and only the first returned record is read.
        DynamicObject taxMain = result.getData().get(0);
        return taxMain == null ? new DynamicObjectCollection() : taxMain.getDynamicObjectCollection("hjbhsentity");
    }

    /**
     * 组织的税种卡片中是否有满足条件的分录。
     * Card rows that list no pollutant type are skipped: such a row allows no category, and the
     * callers' conditions split that field.
     */
    public static boolean validHbsEntityBaseData(long orgId, Predicate<DynamicObject> predicate) {
        // The loop stops at the first row that passes, so the predicate runs only until a match is
        // found.
        for (DynamicObject row : getHbsEntity(orgId)) {
            if (row == null || StringUtil.isBlank(row.getString("hjbhs_pollutanttype"))) {
                continue;
            }
            if (predicate.test(row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 环保税业务定义中编码为 bizdefNumber 的定义下，项目编码（entry_detail.subnumber）在 numbers 中的项目。
     *
     * @return 每个项目一行：id、number、entry_detail.id、entry_detail.subnumber、entry_detail.projectname、entry_detail.value
     */
    public static DynamicObjectCollection getHbsEntryLists(String bizdefNumber, List<String> numbers) {
        // A blank definition number or an empty item list returns an empty collection without
        // querying.
        if (StringUtil.isBlank(bizdefNumber) || numbers == null || numbers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter numberFilter = new QFilter("number", "=", bizdefNumber);
        // Because the filter is on the entry field, the query returns one row per matching entry
        // item rather than one per definition.
        QFilter subNumberFilter = new QFilter("entry_detail.subnumber", "in", numbers);
        return QueryServiceHelper.query(HBS_BIZDEF_ENTITY,
                "id,number,entry_detail.id,entry_detail.subnumber,entry_detail.projectname,entry_detail.value",
                new QFilter[] {numberFilter, subNumberFilter});
    }

    /**
     * 污染物类别（及水污染物种类）下可选的污染物名称编码。
     * The names of a category are the items (entry_detail.subnumber) of the tpo_hbs_bizdef whose
     * number is that category's number; for water (101) they are the items of the bizdef numbered
     * with the water kind (301…304), since each kind has its own list. Noise (103) has one name,
     * the NOTMATCH item 408.
     *
     * @param wrwlbNumber  污染物类别编码
     * @param swrwzlNumber 水污染物种类编码（仅水污染物使用）
     * @return 可选的污染物名称编码；类别为空、水污染物未选种类或没有定义时为空列表
     */
    public static List<String> getNumber(String wrwlbNumber, String swrwzlNumber) {
        if (StringUtil.isBlank(wrwlbNumber)) {
            return new ArrayList<>(0);
        }
        // Noise ignores the water kind and always gets the NOTMATCH item.
        if (NOISE_WRWLB_NUMBER.equals(wrwlbNumber)) {
            return subNumbers(getHbsEntryLists(BIZDEF_NOTMATCH, Collections.singletonList(NOTMATCH_NUMBER)));
        }
        String bizdefNumber;
        if (WATER_WRWLB_NUMBER.equals(wrwlbNumber)) {
            // Water needs one of the four kinds, and a missing or other kind gives an empty list.
            // Example: category 101 with kind 302 reads the definition numbered 302, while
            // category 102 reads the definition numbered 102.
            if (!WATER_SWRWZL_NUMBERS.contains(swrwzlNumber)) {
                return new ArrayList<>(0);
            }
            bizdefNumber = swrwzlNumber;
        } else {
            bizdefNumber = wrwlbNumber;
        }
        // Unlike getHbsEntryLists, this reads every item of the definition with no item filter.
        DynamicObjectCollection items = QueryServiceHelper.query(HBS_BIZDEF_ENTITY, "entry_detail.subnumber",
                new QFilter[] {new QFilter("number", "=", bizdefNumber)});
        return subNumbers(items);
    }

    private static List<String> subNumbers(DynamicObjectCollection items) {
        // The LinkedHashSet drops duplicate codes but keeps the query order. Blank codes are left
        // out.
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject item : items) {
            String subNumber = item.getString("entry_detail.subnumber");
            if (StringUtil.isNotBlank(subNumber)) {
                numbers.add(subNumber);
            }
        }
        return new ArrayList<>(numbers);
    }
}
