// Stand-in for the shared tax module (kd.taxc.bdtaxr): finds declarations in the host stand-in's
// store, through YbnsrService (tcvat_nsrxx and declaration mains).
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;

public class YbnsrServiceHelper {
    public static DynamicObject queryYbnsrWithId(String sbbid) {
        return YbnsrService.queryYbnsr(sbbid);
    }

    public static DynamicObject queryMultiDeclareMain(String entity, long orgId, String templateType, String startDate, String endDate, QFilter extra) {
        return YbnsrService.queryMultiDeclareMain(entity, orgId, templateType, startDate, endDate, extra);
    }
}
