/*
 * Looks up in tctb_org_mapping whether an org has dimension-mapping relations for a given
 * base-data entity and tax category during a declaration period. It returns the raw rows, so the
 * caller decides how to filter.
 */
package kd.taxc.tcret.business.dimension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 多维度（业务维度）服务
 * <p>
 * The business-dimension F7s of the stamp-duty forms first look for mapped business data
 * (TaxcOrgMappingDataServiceHelper). When none is mapped they ask here whether the org has a
 * mapping relation for that base data at all: a relation without mapped values means "nothing may
 * be picked" (the caller filters "1=0"); no relation means the list stays unfiltered.
 */
public class MultiDimensionServiceHelper {

    /**
     * 组织业务数据维度映射
     */
    private static final String TCTB_ORG_MAPPING = "tctb_org_mapping";

    private MultiDimensionServiceHelper() {
    }

    /**
     * 查询组织在所属期内对某基础资料的维度映射关系
     *
     * @param orgId            税务组织
     * @param taxCategoryId    税种（如 BaseTaxCategory.YHS）
     * @param skssqq           所属期起，可为空（不限）
     * @param skssqz           所属期止，可为空（不限）
     * @param baseDataEntityId 业务维度对应的基础资料标识
     * @return the org's mapping relations of that base data whose validity overlaps the period
     * (id, org, taxtype, mappingmeta, startdate, enddate); empty when there are none
     */
    public static DynamicObjectCollection queryOrgMapRelation(Long orgId, Long taxCategoryId, Date skssqq, Date skssqz, String baseDataEntityId) {
        // The capacity covers the three fixed filters plus up to two optional date filters.
        List<QFilter> filters = new ArrayList<>(6);
        // A null orgId is queried as 0 rather than passed as null, so it only matches rows whose
        // org is 0.
        filters.add(new QFilter("org", "=", orgId == null ? 0L : orgId));
        filters.add(new QFilter("taxtype", "=", taxCategoryId));
        filters.add(new QFilter("mappingmeta", "=", baseDataEntityId));
        // A relation without start or end date is open on that side.
        if (skssqz != null) {
            // This is an overlap test: a relation counts when it starts no later than the last
            // moment of skssqz and ends no earlier than the first moment of skssqq. For a March to
            // May period, a relation running April to December matches, and one ending in February
            // does not.
            filters.add(QFilter.isNull("startdate").or(new QFilter("startdate", "<=", DateUtils.getDayLast(skssqz))));
        }
        if (skssqq != null) {
            filters.add(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", DateUtils.getDayFirst(skssqq))));
        }
        return QueryServiceHelper.query(TCTB_ORG_MAPPING, "id,org,taxtype,mappingmeta,startdate,enddate",
                filters.toArray(new QFilter[0]));
    }
}
