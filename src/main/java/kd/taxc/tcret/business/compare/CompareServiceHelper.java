/*
 * Finds the one compare draft for an org, draft type and exact tax period. The entity is resolved
 * from the draft type before the query runs.
 */
package kd.taxc.tcret.business.compare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.CompareListEnum;

/**
 * 比对底稿查询服务
 */
public class CompareServiceHelper {

    /**
     * 比对底稿列表实体，所有类型的比对底稿都在其中
     */
    private static final String COMPARE_LIST = "tcret_compare_list";

    private CompareServiceHelper() {
    }

    /**
     * 通过组织、底稿类型、所属期起止查询比对底稿
     * The draft is looked up in the bill entity of its type (tcret_compare_yhs for yhs_bd, …), or
     * in the compare list entity for a type without one, and only the exact period matches. The
     * query fetches the id, then the whole draft is loaded, so org is a referenced object and
     * billstatus and generatebusinessdoc are present.
     *
     * @param orgId     税务组织
     * @param drafttype 比对底稿类型
     * @param skssqq    所属期起
     * @param skssqz    所属期止
     * @return 比对底稿；没有时为 null
     */
    public static DynamicObject queryCompareDraft(Long orgId, String drafttype, Date skssqq, Date skssqz) {
        // Any missing key returns null without a query, the same result as when no draft is found.
        if (orgId == null || StringUtil.isBlank(drafttype) || skssqq == null || skssqz == null) {
            return null;
        }
        String entityName = CompareListEnum.getEntityNameByDraftType(drafttype);
        // A type that CompareListEnum does not map falls back to the list entity.
        if (StringUtil.isBlank(entityName)) {
            entityName = COMPARE_LIST;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("drafttype", "=", drafttype),
                new QFilter("skssqq", "=", skssqq),
                new QFilter("skssqz", "=", skssqz)};
        // Only the id is selected here. The full draft comes from the load below.
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", filters);
        if (row == null) {
            return null;
        }
        // The draft is loaded from the same entity it was found in, so all of that entity's fields
        // are present.
        return BusinessDataServiceHelper.loadSingle(row.get("id"), entityName);
    }
}
