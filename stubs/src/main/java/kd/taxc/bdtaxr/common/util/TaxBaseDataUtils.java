// Stand-in for the shared tax module (kd.taxc.bdtaxr): relief policy and small low-profit enterprise lookups; reads tctb_tax_main (orgid, registertype.number, registertime, isxxwlqy, categoryentryentity), tctb_org_group_latest (qysds groups: taxtype, status, effectdate, orgrow.orgid/level/collectorg) and qysds_xxwlqy (org, skssqq, skssqz, isxxwlqy) from the host stand-in's store.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Small low-profit enterprise flags are "1" (yes), "0" (no) or "" (not known). The enterprise
 * income tax verdict per period is kept in qysds_xxwlqy; a branch of an income tax group takes
 * its head office's verdict. Relief policies are "xgmnsr" (small-scale taxpayer, from the org
 * change record's taxpayertype), "gtgsh" (individual business: register types 410-413), "xxwlqy"
 * (small low-profit enterprise) or "" (none).
 */
public class TaxBaseDataUtils {

    private static final List<String> GTGSH = Arrays.asList("410", "411", "412", "413");

    /** The relief policy of the org for the period; the xxwlqy policy only when withXxwlqy is true. */
    public static String getReliefPolicyType(Long orgId, Date skssqq, Date skssqz, boolean withXxwlqy) {
        if (orgId == null) {
            return "";
        }
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        DynamicObject change = OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgId), skssqq, skssqz);
        if (change != null && "xgmnsr".equals(change.getString("taxpayertype"))) {
            return "xgmnsr";
        }
        if (taxMain != null && GTGSH.contains(taxMain.getString("registertype.number"))) {
            return "gtgsh";
        }
        if (withXxwlqy && "1".equals(isXxwlqy(String.valueOf(orgId), skssqq, skssqz))) {
            return "xxwlqy";
        }
        return "";
    }

    /** "1" when the org (or, for a group branch, its head office) is a small low-profit enterprise in the period, else "0". */
    public static String isXxwlqy(String orgId, Date skssqq, Date skssqz) {
        if (EmptyCheckUtils.isEmpty(orgId)) {
            return "0";
        }
        Long org = Long.valueOf(orgId);
        DynamicObject branch = queryZjgIdWithFzjgFilter(org, skssqz);
        if (branch != null) {
            return "1".equals(queryQysdsXxwlqy(branch.getLong("orgrow.collectorg"), skssqz)) ? "1" : "0";
        }
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org).getData();
        DynamicObject change = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
        return "1".equals(queryQysdsXxwlqy(org, skssqq, skssqz, change, taxMain)) ? "1" : "0";
    }

    /**
     * The org's row in an effective enterprise income tax group where it is not the top level
     * (a branch), with "orgrow.collectorg" (its head office); null when it is no such branch.
     */
    public static DynamicObject queryZjgIdWithFzjgFilter(Long orgId, Date date) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taxtype", "=", "qysds"));
        filters.add(new QFilter("status", "=", "2"));
        filters.add(new QFilter("orgrow.orgid", "=", orgId));
        filters.add(new QFilter("orgrow.level", "!=", 1));
        if (date != null) {
            filters.add(new QFilter("effectdate", "<=", date).or(QFilter.isNull("effectdate")));
        }
        return QueryServiceHelper.queryOne("tctb_org_group_latest",
                "id,effectdate,orgrow.orgid,orgrow.level,orgrow.collectorg", filters.toArray(new QFilter[0]));
    }

    /** The verdict for the period that holds date, or "" when none is kept. */
    public static String queryQysdsXxwlqy(Long orgId, Date date) {
        return verdict(orgId, date, date);
    }

    /**
     * The latest verdict kept for a period meeting skssqq..skssqz. Without one, an org registered
     * in the years of the period is judged on its tax main record; otherwise "".
     */
    public static String queryQysdsXxwlqy(Long orgId, Date skssqq, Date skssqz, DynamicObject changeRecord, DynamicObject taxMain) {
        String verdict = verdict(orgId, skssqq, skssqz);
        if (!verdict.isEmpty() || taxMain == null || taxMain.getDate("registertime") == null || skssqq == null || skssqz == null) {
            return verdict;
        }
        int registerYear = DateUtils.getYearOfDate(taxMain.getDate("registertime"));
        if (registerYear >= DateUtils.getYearOfDate(skssqq) && registerYear <= DateUtils.getYearOfDate(skssqz)) {
            return checkXxwlqyByTaxMainInfo(taxMain);
        }
        return verdict;
    }

    /** "1" when the tax main record is flagged isxxwlqy, else "0". */
    public static String checkXxwlqyByTaxMainInfo(DynamicObject taxMain) {
        return taxMain != null && taxMain.getBoolean("isxxwlqy") ? "1" : "0";
    }

    /** The orgs, in order, whose tax main record has an enabled card of the tax type (e.g. "yhs"). */
    public static List<Long> filterEnableOrgsByTaxType(List<Long> orgIds, String taxType) {
        List<Long> enabled = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return enabled;
        }
        Map<Long, Map<String, Boolean>> cards = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(orgIds).getData();
        for (Long orgId : orgIds) {
            Map<String, Boolean> card = cards.get(orgId);
            if (card != null && Boolean.TRUE.equals(card.get(taxType))) {
                enabled.add(orgId);
            }
        }
        return enabled;
    }

    private static String verdict(Long orgId, Date start, Date end) {
        if (orgId == null) {
            return "";
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (end != null) {
            filters.add(new QFilter("skssqq", "<=", end));
        }
        if (start != null) {
            filters.add(new QFilter("skssqz", ">=", start));
        }
        List<DynamicObject> rows = Store.find("qysds_xxwlqy", filters.toArray(new QFilter[0]));
        if (rows.isEmpty()) {
            return "";
        }
        Store.sort(rows, Collections.singletonList(new String[] {"skssqz", "desc"}));
        Object flag = rows.get(0).get("isxxwlqy");
        return flag == null ? "" : Values.toBoolean(flag) ? "1" : "0";
    }
}
