/*
 * Fills the entry grid of a new form with the tdm_qishui_dj records that belong to the declaration
 * passed in as sbbid, one grid row per record. The names in selectFields serve twice: as the load
 * projection and as the grid columns to copy into. Two reference fields are flattened into plain
 * text on the way.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.qs;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.common.utils.QFilterUtils;

public class QsFromDetailForm extends AbstractFormPlugin {

    private String selectFields = "synumber,startdate,enddate,qszydxyj,qszyfs,yongtu,jsjg,ynse,jmse,jmxmmcjdm";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without sbbid the grid is left empty.
        if (customParams.get("sbbid") != null) {
            Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));

            QFilter q1 = QFilterUtils.buildQFilter(formShowParameter.getStatus(), "tdm_qishui_dj", sbbid);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_qishui_dj", selectFields, new QFilter[]{q1});

            // Rows are created and filled between beginInit and endInit, and updateView then
            // redraws the grid once.
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjects) {
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                for (String field : selectFields.split(",")) {
                    // synumber is a reference; only its number is stored in the grid column of the
                    // same name.
                    if ("synumber".equals(field)) {
                        this.getModel().setValue(field, dynamicObject.getDynamicObject("synumber").getString("number"), index);
                    } else if ("jmxmmcjdm".equals(field)) {
                        DynamicObject jmxmmcjdm = dynamicObject.getDynamicObject("jmxmmcjdm");
                        if (null != jmxmmcjdm) {
                            this.getModel().setValue("jmxzdm", dynamicObject.getDynamicObject("jmxmmcjdm").getString("number"), index);
                            this.getModel().setValue("jmxzmc", dynamicObject.getDynamicObject("jmxmmcjdm").getString("name"), index);
                        }
                    } else {
                        this.getModel().setValue(field, dynamicObject.get(field), index);
                    }
                }
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }
}
