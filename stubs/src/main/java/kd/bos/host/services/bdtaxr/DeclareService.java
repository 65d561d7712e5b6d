// Stand-in for the shared tax module's remote declaration service (taxc.bdtaxr.DeclareService),
// reached through DispatchServiceHelper: generateSbb creates or refreshes the declaration record
// (tcvat_nsrxx) under the request's id, with one entry row (taxtype, startdate, enddate) per tax of
// the declaration as the declaration list reads them, saves the declaration main record that the caller
// prepared in its editing copy (tcret_declare_main_tp) as the formal one, and answers a
// DeclareResponseModel as JSON.
package kd.bos.host.services.bdtaxr;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareService {
    public String generateSbb(String requestJson) {
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        DeclareResponseModel response = new DeclareResponseModel();
        if (request.getId() == null || request.getOrgId() == null) {
            response.setErrorMessage("申报表id或组织为空。");
            return SerializationUtils.toJsonString(response);
        }
        DynamicObject nsrxx = Store.get("tcvat_nsrxx", request.getId());
        if (nsrxx == null) {
            nsrxx = new DynamicObject(new DynamicObjectType("tcvat_nsrxx"));
            nsrxx.set("id", request.getId());
            nsrxx.set("createtime", new Date());
            nsrxx.set("billstatus", "A");
            nsrxx.set("declarestatus", "editing");
            nsrxx.set("paystatus", "unpaid");
        }
        nsrxx.set("billno", request.getBillNo());
        nsrxx.set("org", request.getOrgId());
        nsrxx.set("type", request.getTemplateType());
        nsrxx.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        Object taxauthority = request.getExtendParams().get("taxauthority");
        nsrxx.set("taxauthority", taxauthority == null ? null : Long.valueOf(String.valueOf(taxauthority)));
        nsrxx.set("datatype", "1");
        nsrxx.set("modifytime", new Date());
        DynamicObjectCollection taxes = nsrxx.getDynamicObjectCollection("entryentity");
        taxes.clear();
        for (DynamicObject draft : Store.find("tcret_declare_main_tp", new QFilter("sbbid", "=", request.getId()))) {
            for (DynamicObject item : draft.getDynamicObjectCollection("entryentity")) {
                DynamicObject tax = taxes.addNew();
                tax.set("taxtype", item.getString("taxtypebrief"));
                tax.set("startdate", item.getDate("skssqq"));
                tax.set("enddate", item.getDate("skssqz"));
            }
        }
        Store.save(nsrxx);
        for (DynamicObject draft : Store.find("tcret_declare_main_tp", new QFilter("sbbid", "=", request.getId()))) {
            DynamicObject formal = new DynamicObject(new DynamicObjectType("tcret_declare_main"));
            formal.values().putAll(draft.values());
            Store.save(formal);
        }
        return SerializationUtils.toJsonString(response);
    }
}
