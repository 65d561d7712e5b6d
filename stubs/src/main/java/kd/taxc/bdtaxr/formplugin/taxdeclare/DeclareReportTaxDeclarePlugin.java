// Stand-in for the shared tax module (kd.taxc.bdtaxr): the plug-in of the declaration report page
// (bdtaxr_declare_report) that a stepped declaration form calls by name to save the report:
// saveClick keeps the staged copies of the declaration's sources (the "..._tp" entities) as the
// formal rows and writes the declaration record (tcvat_nsrxx).
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareReportTaxDeclarePlugin extends AbstractFormPlugin {
    private static final String NSRXX = "tcvat_nsrxx";

    /**
     * Saves the declaration of the request (its id is the declaration id): each staged row of it
     * becomes the formal row of the same id, and the declaration record gets the number, org, tax
     * office and month of the request this page was opened with. Code 500 without an id.
     */
    public BaseResult<Long> saveClick(IPageCache pageCache, DeclareRequestModel request) {
        Long sbbid = request.getId();
        if (sbbid == null || sbbid == 0L) {
            return BaseResult.fail("申报表不存在");
        }
        for (String tp : SourceOperateHelper.TP_ENTITIES) {
            String formal = tp.substring(0, tp.length() - 3);
            for (DynamicObject row : Store.find(tp, new QFilter("sbbid", "=", sbbid))) {
                DynamicObject copy = new DynamicObject(new DynamicObjectType(formal));
                copy.values().putAll(row.values());
                Store.save(copy);
            }
        }
        String opened = getView().getFormShowParameter().getCustomParam("declareRequestData");
        DeclareRequestModel page = opened == null ? request : SerializationUtils.fromJsonString(opened, DeclareRequestModel.class);
        Map<String, Object> extend = page.getExtendParams();
        DynamicObject nsrxx = Store.get(NSRXX, sbbid);
        if (nsrxx == null) {
            nsrxx = new DynamicObject(new DynamicObjectType(NSRXX));
            nsrxx.set("id", sbbid);
            nsrxx.set("billstatus", "A");
            nsrxx.set("declarestatus", "editing");
            nsrxx.set("paystatus", "unpaid");
        }
        nsrxx.set("billno", page.getBillNo());
        nsrxx.set("org", request.getOrgId());
        nsrxx.set("type", request.getTemplateType());
        nsrxx.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        if (extend != null) {
            nsrxx.set("taxauthority", extend.get("taxauthority"));
            nsrxx.set("declaredate", DateUtils.stringToDate((String) extend.get("declaredate")));
        }
        Store.save(nsrxx);
        return BaseResult.ok(sbbid);
    }
}
