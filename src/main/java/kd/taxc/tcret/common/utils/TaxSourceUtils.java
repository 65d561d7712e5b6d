/*
 * Holds the constants used to write a declaration's bill status back after list operations: the
 * operation keys that trigger the write-back, and the status each key leads to. Both collections
 * are unmodifiable, so callers share them but cannot change them.
 */
package kd.taxc.tcret.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 申报表状态回写：申报列表的提交、撤销提交、审核、反审核之后，
 * 把申报表单据状态同步到财产和行为税申报主表及其计税底稿。
 */
public class TaxSourceUtils {

    /**
     * Operation keys after which the declaration's bill status is written back.
     */
    public static final Collection<String> WRITE_BACK_KEYS =
            Collections.unmodifiableList(Arrays.asList("submit", "unsubmit", "audit", "unaudit"));

    /**
     * Operation key -> bill status the declaration reaches by it (A saved, B submitted, C audited),
     * which the drafts take as declarebillstatus. Unaudit returns the declaration to saved.
     */
    public static final Map<String, String> KEY_BILLSTATUS_MAP;

    static {
        // A capacity of 8 holds the four entries without resizing at the default load factor.
        Map<String, String> map = new HashMap<>(8);
        map.put("submit", "B");
        map.put("unsubmit", "A");
        map.put("audit", "C");
        map.put("unaudit", "A");
        KEY_BILLSTATUS_MAP = Collections.unmodifiableMap(map);
    }

    private TaxSourceUtils() {
    }
}
