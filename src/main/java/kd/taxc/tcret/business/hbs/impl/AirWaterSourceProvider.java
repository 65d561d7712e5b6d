/*
 * Finds pollutant tax source records for an org, tax office and month range, and marks which of
 * them are levied. query clears the islevy flag on every matching record and saves. It then lets
 * HbsUtils.filterPollutionAirWater pick the air and water subset, sets islevy to "1" on those,
 * saves again and returns them. exists tests for any matching record with the same filters.
 */
package kd.taxc.tcret.business.hbs.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.business.hbs.ISourceProvider;
import kd.taxc.tcret.common.enums.TcretTaxSource;
import kd.taxc.tcret.common.utils.HbsUtils;

public class AirWaterSourceProvider implements ISourceProvider {

    private static final String TCRET_HBS_TAX_SOURCE_INFO = TcretTaxSource.HBSAQ.getEntryEntity();
    @Override
    public List<DynamicObject> query(Long orgId, Date skssqq, Date skssqz, Long taxoffice,Long sbbid){
        QFilter[] filters = buildFilters(orgId, skssqq, skssqz, taxoffice,sbbid);
        DynamicObjectCollection objects = QueryServiceHelper.query(
                TCRET_HBS_TAX_SOURCE_INFO,
                "id,name,month,number,wrwlb.number,swrzl.number,wrwdls,wrwmc.id",
                filters);
        // Only the ids come from the light query; full records are then loaded so they can be
        // changed and saved.
        Object[] idArray = objects.stream().map(a->a.get("id")).toArray();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                idArray,EntityMetadataCache.getDataEntityType(TCRET_HBS_TAX_SOURCE_INFO));
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Clearing first matters: a record that matched before but is not picked below is left
            // with no stale levied mark.
            dynamicObject.set("islevy",null);
        }
        SaveServiceHelper.save(dynamicObjects);
        //筛选出废气废水污染物，并标记为征收
        List<Long> ids = HbsUtils.filterPollutionAirWater(objects);
        DynamicObject[] filterdObjs = BusinessDataServiceHelper.load(
                ids.toArray(new Long[0]),EntityMetadataCache.getDataEntityType(TCRET_HBS_TAX_SOURCE_INFO));
        for (DynamicObject dynamicObject : filterdObjs) {
            dynamicObject.set("islevy","1");
        }
        SaveServiceHelper.save(filterdObjs);
        // The result is a new mutable list, so callers may add or remove items without touching
        // the loaded array.
        return new ArrayList<>(Arrays.asList(filterdObjs));
    }

    @Override
    public boolean exists(Long orgId, Date skssqq, Date skssqz,Long taxoffice,Long sbbid){
        QFilter[] filters = buildFilters(orgId,  skssqq,  skssqz, taxoffice,sbbid);
        return QueryServiceHelper.exists(
                TCRET_HBS_TAX_SOURCE_INFO,
                filters);
    }

    private QFilter[] buildFilters(Long orgId, Date skssqq, Date skssqz,Long taxoffice,Long sbbid){
        QFilter q1 = new QFilter("org","=",orgId);
        QFilter q2 = new QFilter("enable","=","1");
        QFilter q3 = new QFilter("pfksszgswjg","=",taxoffice);
        // Only these two pollutant category numbers pass; query then narrows the matches further.
        QFilter q4 = new QFilter("wrwlb.number","in", Arrays.asList("101","102"));
        // Half-open month range: a record whose month equals skssqz is left out.
        QFilter q5 = new QFilter("month", ">=", skssqq).and("month", "<", skssqz);
        QFilter q6 = new QFilter("sbbid","=",0L).or("sbbid","=",sbbid);
        //sbbid为0、等于当前申报表，或对应的申报单据不存在
        q6.or(QFilter.isNull("sbbid.billno"));
        return new QFilter[]{q1,q2,q3,q4,q5,q6};
    }
}
