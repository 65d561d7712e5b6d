/*
 * Ties each compare draft type to its compare bill, the tax card used by the org checks, the base
 * tax id and the accrual draft type it is compared against. Provision items are found by querying
 * itp_proviston_item on that base tax id. All lookups by draft type go through valueOfDraftType
 * and return null for an unknown type, so callers may pass any string. The two provision-item
 * methods query the database on every call, because nothing is cached.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/**
 * 比对底稿字典（底稿类型、比对表单、税种卡片、税种）
 * Draft type -> compare bill, tax card, base tax id and accrual draft type.
 * Each compare draft type has its own bill, so a new bill knows its type and tax type from its
 * own defaults. The tax card name is the one the org checks use: house tax and land use tax share
 * the card "fcscztdsys", as on the accrual drafts. The provision item of a type is the
 * itp_proviston_item of its tax type.
 */
public enum CompareListEnum {
    YHS_BD("yhs_bd", "tcret_compare_yhs", "yhs", BaseTaxCategory.YHS, "yhs"),
    FCS_BD("fcs_bd", "tcret_compare_fcs", "fcscztdsys", BaseTaxCategory.FCS, "fcs"),
    CZTDSYS_BD("cztdsys_bd", "tcret_compare_cztdsys", "fcscztdsys", BaseTaxCategory.CZTDSYS, "cztdsys"),
    ;

    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";

    private final String draftType;
    private final String entityName;
    private final String taxCategory;
    private final Long baseTaxId;
    /**
     * The accrual draft type (TcretAccrualEnum) whose drafts give the accrued side of the compare.
     */
    private final String accrualDraftType;

    CompareListEnum(String draftType, String entityName, String taxCategory, Long baseTaxId, String accrualDraftType) {
        this.draftType = draftType;
        this.entityName = entityName;
        this.taxCategory = taxCategory;
        this.baseTaxId = baseTaxId;
        this.accrualDraftType = accrualDraftType;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTaxCategory() {
        return taxCategory;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getAccrualDraftType() {
        return accrualDraftType;
    }

    /**
     * The constant of a draft type, or null for null or any other text (such as a list's
     * operation key).
     */
    private static CompareListEnum valueOfDraftType(String draftType) {
        // The constant's field is on the left of equals, so a null argument gives false and the
        // method falls through to null.
        for (CompareListEnum value : values()) {
            if (value.draftType.equals(draftType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 根据底稿类型获取税种卡片（组织校验用）
     *
     * @return 税种卡片；未知类型为 null
     */
    public static String getTaxCategoryByDraftType(String draftType) {
        CompareListEnum value = valueOfDraftType(draftType);
        return value == null ? null : value.taxCategory;
    }

    /**
     * 根据底稿类型获取比对表单
     *
     * @return 表单标识；不是底稿类型时为 null
     */
    public static String getEntityNameByDraftType(String draftType) {
        CompareListEnum value = valueOfDraftType(draftType);
        return value == null ? null : value.entityName;
    }

    /**
     * 根据底稿类型获取计提事项
     * The provision item of the type's tax type; an enabled one is preferred, and among several
     * the smallest id wins. Null for an unknown type or when no item exists.
     */
    public static Long getProvistonItemByDraftType(String draftType) {
        CompareListEnum value = valueOfDraftType(draftType);
        if (value == null) {
            return null;
        }
        // The query sorts rows by id, ascending. That order is what makes the first enabled row
        // the smallest enabled id, and the fallback the smallest id overall.
        DynamicObjectCollection items = QueryServiceHelper.query(ITP_PROVISTON_ITEM, "id,enable",
                new QFilter[]{new QFilter("taxtype", "=", value.baseTaxId)}, "id");
        Long first = null;
        for (DynamicObject item : items) {
            // Example: rows with id 3 (disabled), 5 (enabled) and 7 (enabled). Row 3 is remembered
            // as first, and 5 is returned at once. If all three were disabled, the loop would end
            // and 3 would be returned.
            if (item.getBoolean("enable")) {
                return item.getLong("id");
            }
            if (first == null) {
                first = item.getLong("id");
            }
        }
        return first;
    }

    /**
     * 获取所有比对底稿的计提事项
     * The ids of every provision item of the compare drafts' tax types, enabled or not; the
     * caller checks the enabled state.
     */
    public static List<Long> getAllProvistonItems() {
        // distinct drops an id repeated by two constants, so the in-filter gets each tax only
        // once.
        List<Long> taxTypes = Arrays.stream(values()).map(CompareListEnum::getBaseTaxId).distinct().collect(Collectors.toList());
        DynamicObjectCollection items = QueryServiceHelper.query(ITP_PROVISTON_ITEM, "id",
                new QFilter[]{new QFilter("taxtype", "in", taxTypes)}, "id");
        // Ids keep the ascending order of the query. No matching item gives an empty list, never
        // null.
        List<Long> ids = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            ids.add(item.getLong("id"));
        }
        return ids;
    }
}
