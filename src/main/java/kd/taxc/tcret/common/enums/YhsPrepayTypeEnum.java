/*
 * Translates between the VAT prepay type of a project ledger, the stamp-duty prepay collection
 * item and the row of the prepay declaration. FDCYSK shares its item and row with XSBDC. That is
 * why item-to-types returns a list, while type-to-item and type-to-row return single values. Every
 * lookup is a linear scan with equals called on the constant's field, so null input finds nothing.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 印花税预征项目与增值税预缴类型对照
 * <p>
 * A stamp-duty tax item mapping (tcret_taxitem_mapping) names a prepay collection item
 * ("entryentity.precollectitem"). The VAT prepay project ledgers (tcvat_project_account) carry a
 * prepay type ("prepaytype"), and the prepay declaration (tcvat_prepay) has one row (ewblxh) per
 * kind of business. One item may cover several prepay types:
 * <ul>
 * <li>建筑服务 (construction contracts, 01005): cross-region construction services, row 1;</li>
 * <li>销售不动产 (property transfer deeds, 02001): sale of real estate and presale receipts of real
 * estate development, row 2;</li>
 * <li>出租不动产 (lease contracts, 01008): lease of real estate, row 3.</li>
 * </ul>
 */
public enum YhsPrepayTypeEnum {

    /**
     * 跨区域提供建筑服务
     */
    JZFW("jzfw", "jzfw", "1"),
    /**
     * 销售不动产
     */
    XSBDC("xsbdc", "xsbdc", "2"),
    /**
     * 房地产开发企业预收款
     */
    FDCYSK("fdcysk", "xsbdc", "2"),
    /**
     * 出租不动产
     */
    CZBDC("czbdc", "czbdc", "3");

    /**
     * 预缴类型（tcvat_project_account.prepaytype）
     */
    private final String prepayType;
    /**
     * 预征项目（tcret_taxitem_mapping.entryentity.precollectitem）
     */
    private final String precollectItem;
    /**
     * 预缴税款表行次（tcvat_prepay.ewblxh）
     */
    private final String rowkey;

    YhsPrepayTypeEnum(String prepayType, String precollectItem, String rowkey) {
        this.prepayType = prepayType;
        this.precollectItem = precollectItem;
        this.rowkey = rowkey;
    }

    /**
     * 根据预征项目获取预缴类型，未知项目返回空集合
     */
    public static List<String> getTypeByItem(String precollectitem) {
        // A capacity of 2 matches the most types any one item has. Example: "xsbdc" gives [xsbdc,
        // fdcysk] in declaration order, and "jzfw" gives [jzfw].
        List<String> types = new ArrayList<>(2);
        for (YhsPrepayTypeEnum value : values()) {
            if (value.precollectItem.equals(precollectitem)) {
                types.add(value.prepayType);
            }
        }
        // A new list is built on each call, so callers may change it; it is never null.
        return types;
    }

    /**
     * 根据预缴类型获取预征项目，未知类型返回 null
     */
    public static String getItemByType(String prepaytype) {
        YhsPrepayTypeEnum value = getByType(prepaytype);
        return value == null ? null : value.precollectItem;
    }

    /**
     * 根据预缴类型获取预缴税款表行次，未知类型返回 null
     */
    public static String getRowkeyByType(String prepaytype) {
        YhsPrepayTypeEnum value = getByType(prepaytype);
        return value == null ? null : value.rowkey;
    }

    /**
     * Prepay types are unique across the constants, so the first match is the only one.
     */
    private static YhsPrepayTypeEnum getByType(String prepaytype) {
        for (YhsPrepayTypeEnum value : values()) {
            if (value.prepayType.equals(prepaytype)) {
                return value;
            }
        }
        return null;
    }
}
