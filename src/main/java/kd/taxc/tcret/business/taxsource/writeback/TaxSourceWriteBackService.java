/*
 * Links air and water pollution tax-source rows to a declaration id and sets islevy on them to
 * "0". writeBackAirWaterSource parses the period from the request and builds its filters with
 * buildFilters. It then queries the ids of matching tdm_pollution_air_water rows, loads the full
 * objects, sets islevy and sbbid on each one, and saves them all in one call.
 */
package kd.taxc.tcret.business.taxsource.writeback;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 税源采集表写入申报表ID回调服务 只处理大气水污染
 */
public class TaxSourceWriteBackService {
    private static Log logger = LogFactory.getLog(TaxSourceWriteBackService.class);
    private static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";


    public static void writeBackAirWaterSource (DeclareRequestModel declareRequestModel,Long sbbid,String taxOffice) {
        // A null sbbid skips the whole write-back. taxOffice must be a numeric string, or
        // Long.parseLong throws NumberFormatException.
        if (sbbid != null ) {
            //反写
            Date skssqq = DateUtils.stringToDate(declareRequestModel.getSkssqq());
            Date skssqz = DateUtils.stringToDate(declareRequestModel.getSkssqz());
            Long  taxoffice = Long.parseLong(taxOffice);
            QFilter[] filters = buildFilters(declareRequestModel.getOrgId(),skssqq,skssqz,taxoffice,sbbid);
            // Only the ids are queried here. The rows are loaded afterwards with
            // BusinessDataServiceHelper.load so that they can be changed and saved.
            DynamicObjectCollection objects = QueryServiceHelper.query(TDM_POLLUTION_AIR_WATER, "id", filters);
            // When no row matches, nothing is loaded or saved.
            if (!objects.isEmpty()){
                Object[] idArray = objects.stream().map(a -> a.get("id")).toArray();
                logger.info("TaxSourceWriteBackService-writeBackAirWaterSource反写大气水污染是否征收与申报表ID字段，ID:{}", Arrays.toString(idArray));
                // 加载条件从数据库中获得的数据，反写
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType(TDM_POLLUTION_AIR_WATER));
                for (DynamicObject dynamicObject : dynamicObjects ){

                    dynamicObject.set("islevy","0");
                    dynamicObject.set("sbbid",sbbid);
                }
                SaveServiceHelper.save(dynamicObjects);
            }
        }
    }

    /**
     * The returned filters are applied together, so a row must pass each of them.
     */
    public static QFilter[] buildFilters(Long orgId, Date skssqq, Date skssqz, Long taxoffice ,Long sbbid) {
        // Rows already marked islevy "1" are never selected, so levied rows keep their state.
        QFilter q0 = new QFilter("islevy", "!=", "1");//不征收的
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("enable", "=", "1");
        QFilter q3 = new QFilter("pfksszgswjg", "=", taxoffice);
        // Only pollutant categories numbered "101" and "102" are included.
        QFilter q4 = new QFilter("wrwlb.number", "in", Arrays.asList("101","102"));
        // The month must be on or after skssqq and strictly before skssqz.
        QFilter q5 = new QFilter("month", ">=", skssqq)
            .and("month", "<", skssqz);
        // A row matches when its sbbid is 0 or equals the given sbbid, so a later run for the same
        // declaration selects the rows it has already linked.
        QFilter q6 = new QFilter("sbbid", "=", 0l).or("sbbid", "=", sbbid);
        q6.or(QFilter.isNull("sbbid.billno"));
        return new QFilter[] {q0, q1, q2, q3, q4, q5,q6};
    }
}
