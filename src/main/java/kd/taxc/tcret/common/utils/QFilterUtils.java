/*
 * Builds ORM filters on tax-source entities for declaration pages. buildQFilter keeps the sources
 * belonging to one declaration, either by sbbid or through the source mapping.
 * freeOrOwnSbbidFilter keeps the sources still free plus those already taken by a declaration.
 * buildQFilter runs a mapping query on every call; neither method keeps state.
 */
package kd.taxc.tcret.common.utils;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;

/**
 * 申报表税源过滤条件
 */
public class QFilterUtils {

    private QFilterUtils() {
    }

    /**
     * Filter on a tax-source entity that keeps the sources of one declaration: the rows bound to
     * it through their own sbbid field (as the write-backs bind them) and the rows linked to it in
     * the source mapping (as the engines link them with SourceOperateHelper.saveMappingData).
     * <p>
     * Both ways are read whatever the page status: while a declaration is edited its engines have
     * already replaced its mapping rows, and rows written back by an earlier save still carry its
     * id, so an editing page (EDIT/ADDNEW) and a viewing page (VIEW or none) see the same set.
     *
     * @param status the status of the page that shows the sources
     * @param entity the source entity the filter is applied to
     * @param sbbid  the declaration id; null keeps no row
     */
    public static QFilter buildQFilter(OperationStatus status, String entity, Long sbbid) {
        // A filter is returned rather than null, so callers can apply the result without a null
        // check.
        if (sbbid == null || sbbid == 0L) {
            // 0 marks an unbound source, so it never stands for a declaration.
            return new QFilter("id", "=", 0L);
        }
        // The OR is added to this same filter object, and the value returned by or() is not used.
        QFilter filter = new QFilter("sbbid", "=", sbbid);
        List<Long> mappedIds = SourceOperateHelper.queryTaxSourceIds(entity, sbbid);
        // An empty mapping leaves only the sbbid condition, so no "in" condition is built on an
        // empty list.
        if (mappedIds != null && !mappedIds.isEmpty()) {
            filter.or(new QFilter("id", "in", mappedIds));
        }
        return filter;
    }

    /**
     * Filter on a tax-source entity that keeps the sources no declaration has taken yet (sbbid 0
     * or empty) and, when sbbid is neither null nor 0, those taken by that declaration.
     */
    public static QFilter freeOrOwnSbbidFilter(Long sbbid) {
        // Both 0 and null mean free. A null or 0 sbbid adds nothing further, since the rows with 0
        // are already included.
        QFilter sbbidFilter = new QFilter("sbbid", "=", 0L).or(new QFilter("sbbid", "is null", null));
        if (sbbid != null && sbbid != 0L) {
            sbbidFilter.or(new QFilter("sbbid", "=", sbbid));
        }
        return sbbidFilter;
    }
}
