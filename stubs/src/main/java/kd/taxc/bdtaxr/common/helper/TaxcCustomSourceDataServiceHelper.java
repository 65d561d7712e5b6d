// Stand-in for the shared tax module (kd.taxc.bdtaxr): reads a custom (report) data source from the
// host stand-in's store: the data-source table (tctb_custom_datasource: name = the entity it reads) gives
// the entity, whose rows are queried with the caller's select list and filters.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** The period and extra parameters are not applied: the caller's filters decide the rows. */
public class TaxcCustomSourceDataServiceHelper {
    public static DataSet queryBizDataRetDoc(Long orgId, String startDate, String endDate, Long tableId, String selectFields,
            List<QFilter> filters, Map<String, Object> params) {
        DynamicObject table = Store.get("tctb_custom_datasource", tableId);
        String entity = table == null ? null : table.getString("name");
        if (entity == null) {
            return new DataSet(new ArrayList<DynamicObject>());
        }
        QFilter[] where = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        return new DataSet(Store.query(entity, selectFields, where, null));
    }
}
