// Stand-in for the shared tax module (kd.taxc.bdtaxr): the provision service of tctb
// (taxc/tctb/TaxprovisionService), reached through DispatchServiceHelper. createTaxprovision makes one
// provision bill (itp_proviston_taxes in the host stand-in's store) for each map of its JSON list.
package kd.taxc.bdtaxr.common.tctb.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class TaxprovisionServiceImpl {
    private static final String PROVISION = "itp_proviston_taxes";

    /** Saves a provision bill per map (header keys as given, details as its entry); returns their ids. */
    public List<Object> createTaxprovision(String json) {
        List<Object> ids = new ArrayList<>();
        JSONArray maps = JSON.parseArray(json);
        for (Object item : maps) {
            JSONObject map = (JSONObject) item;
            DynamicObject bill = new DynamicObject(new DynamicObjectType(PROVISION));
            for (String key : map.keySet()) {
                if (!"details".equals(key)) {
                    bill.set(key, map.get(key));
                }
            }
            JSONArray details = map.getJSONArray("details");
            if (details != null) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("details");
                for (Object d : details) {
                    DynamicObject row = rows.addNew();
                    for (String key : ((JSONObject) d).keySet()) {
                        row.set(key, ((JSONObject) d).get(key));
                    }
                }
            }
            ids.add(Store.save(bill).getPkValue());
        }
        return ids;
    }
}
