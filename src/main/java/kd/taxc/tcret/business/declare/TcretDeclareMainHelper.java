/*
 * Lists the declaration ids (sbbid) saved for an org and tax office within one calendar month.
 * Both public methods call one private query that builds the org, tax-office and month filters and
 * adds an optional item filter. Results are ordered by declaration date, and repeated ids are
 * removed while that order is kept.
 */
package kd.taxc.tcret.business.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 财产和行为税申报主表（tcret_declare_main）查询：某组织、税务机关在申报月份已有的申报表。
 */
public class TcretDeclareMainHelper {

    private static final String DECLARE_MAIN = "tcret_declare_main";

    /**
     * Stamp-duty item types, per time and per period.
     */
    private static final List<String> YHS_TAX_TYPES = Arrays.asList(
            TcretTaxTypeEnum.TAXTYPE_YHS_AC.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_YHS_AQ.getTaxtype());

    private TcretDeclareMainHelper() {
    }

    /**
     * The sbbids of the saved declarations of the org and tax office declared in the calendar month
     * of declaremonth, oldest first.
     *
     * @param orgId        org id as text
     * @param taxoffice    tax office id as text
     * @param declaremonth a date (yyyy-MM-dd) in the declaration month
     * @return distinct sbbids; empty when declaremonth is missing
     */
    public static List<Long> querySbbIds(String orgId, String taxoffice, String declaremonth) {
        // A null item filter means declarations of any tax type count.
        return querySbbIds(orgId, taxoffice, declaremonth, null);
    }

    /**
     * Same as querySbbIds, restricted to declarations holding a stamp-duty item (yhsac or yhsaq).
     */
    public static List<Long> queryYhsSbbIds(String orgId, String taxoffice, String declaremonth) {
        // The filter is on an entry field, so a declaration matches when any of its entry rows
        // carries one of the two stamp-duty types.
        return querySbbIds(orgId, taxoffice, declaremonth, new QFilter("entryentity.taxtype", "in", YHS_TAX_TYPES));
    }

    private static List<Long> querySbbIds(String orgId, String taxoffice, String declaremonth, QFilter itemFilter) {
        // Blank text and a null parse result both return an empty, mutable list before any query
        // runs.
        Date declareDate = StringUtil.isBlank(declaremonth) ? null : DateUtils.stringToDate(declaremonth);
        if (declareDate == null) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(4);
        // Blank or non-numeric ids become 0, which no declaration carries.
        filters.add(new QFilter("org", "=", toLong(orgId)));
        filters.add(new QFilter("taxauthority", "=", toLong(taxoffice)));
        // The whole calendar month, from the first moment of its first day to the last moment of
        // its last day, as PbtDeclareUtil.queryAllRecord reads it.
        filters.add(new QFilter("declaredate", ">=", DateUtils.getDayFirst(DateUtils.getFirstDateOfMonth(declareDate)))
                .and(new QFilter("declaredate", "<=", DateUtils.getDayLast(DateUtils.getLastDateOfMonth(declareDate)))));
        if (itemFilter != null) {
            filters.add(itemFilter);
        }
        // Only sbbid is selected, sorted by declaredate ascending so the earliest declaration's id
        // comes first.
        DynamicObjectCollection rows = QueryServiceHelper.query(DECLARE_MAIN, "sbbid",
                filters.toArray(new QFilter[0]), "declaredate asc");
        // LinkedHashSet drops repeated sbbids but keeps first-seen order, which is oldest first.
        // It is sized to the row count, the most it can hold.
        Set<Long> sbbIds = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            long sbbid = row.getLong("sbbid");
            // A zero sbbid is skipped, so only non-zero declaration ids are returned.
            if (sbbid != 0L) {
                sbbIds.add(sbbid);
            }
        }
        // A new ArrayList is returned, so callers may change it freely.
        return new ArrayList<>(sbbIds);
    }

    private static Long toLong(String value) {
        // Blank text and text that does not parse as a long both map to 0. Spaces are trimmed
        // first, so " 123 " gives 123.
        if (StringUtil.isBlank(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
