/*
 * Runs the license check for the current app on the multi-select "orgs" field. Before binding,
 * only the first preloaded organisation is checked, and the whole field is cleared if it fails.
 * When the user changes the field, the ids of all newly selected organisations are checked in one
 * batch call. If that check fails, the field goes back to its previous value.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class AbstractTcretLicenseCheckFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MulBasedataDynamicObjectCollection org = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("orgs");
        if(ObjectUtils.isNotEmpty(org)){
            // The organisation id is read through fbasedataid.id, because each element of the
            // multi-basedata collection is a link row and not the organisation itself.
            boolean notAuthorize =  LicenseCheckServiceHelper.check(((DynamicObject) org.get(0)).get("fbasedataid.id"), getView(),getView().getFormShowParameter().getAppId());
            if(notAuthorize){
                getModel().setValue("orgs",null);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        String name = e.getProperty().getName();
        if("orgs".equals(name)){
            MulBasedataDynamicObjectCollection newOrg = (MulBasedataDynamicObjectCollection) changeData[0].getNewValue();
            // An empty new selection has nothing to check, so it is accepted as is.
            if(ObjectUtils.isEmpty(newOrg)){
                return;
            }
            // Each selected row contributes its organisation id, so selecting three organisations
            // sends a list of three ids to checkBatch.
            List<Long> collect = newOrg.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());

            boolean notAuthorize = LicenseCheckServiceHelper.checkBatch(collect, getView(),getView().getFormShowParameter().getAppId());
            if(notAuthorize){
                getModel().setValue("orgs",changeData[0].getOldValue());
            }
        }
    }
}
