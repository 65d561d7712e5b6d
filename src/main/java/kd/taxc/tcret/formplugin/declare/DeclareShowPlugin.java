/*
 * Shows a declaration page split into tabs. When the form's data is created, it loads base data
 * from the form's custom parameters and activates the first tab. It hides the second tab when
 * datatype is `"2"` and hides `billno` when datasource is `"taxBureau"`. Tab clicks and tab
 * selections are both passed to `DeclareShowUtils` together with the shared tab-to-page map.
 */
package kd.taxc.tcret.formplugin.declare;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.tcret.common.utils.DeclareShowUtils;

public class DeclareShowPlugin extends AbstractFormPlugin implements TabSelectListener {

    /*********************tabs begin*********************/
    private static final Map<String, String> NSRXXPageMap = new HashMap<>(16);

    static {
        // Maps each tab key to the page entity shown inside it, and `DeclareShowUtils` reads this
        // map on every tab switch.
        NSRXXPageMap.put("tabpageap1", DeclarePageType.PBT_PAGE2.getEntity());
        NSRXXPageMap.put("tabpageap2", "tcret_pbt_taxdata_tab");
    }

    /*********************tabs end*********************/

    @Override
    public void registerListener(EventObject e) {
        // Registers click listeners on the tab keys so that `click` can switch the active tab.
        this.addClickListeners(DeclareShowUtils.getTabKeys());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String datatype = (String) customParams.get("datatype");
        String datasource = (String) customParams.get("datasource");
        // Base data must be initialised before the first tab is activated, because the tab's page
        // is built on that model.
        DeclareShowUtils.initBaseData(customParams, getModel());
        DeclareShowUtils.setActiveTab("tabpageap1", this.getView(), NSRXXPageMap);
        if ("2".equals(datatype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap2"});
        }
        if ("taxBureau".equals(datasource)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"billno"});
        }
    }

    @Override
    public void click(EventObject evt) {
        final String key = ((Control) evt.getSource()).getKey();
        // Clicks from controls other than the known tab keys are ignored.
        if (Arrays.asList(DeclareShowUtils.getTabKeys()).contains(key)) {
            DeclareShowUtils.setActiveTab(key, this.getView(), NSRXXPageMap);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        DeclareShowUtils.showTab(event.getTabKey(), this.getView(), NSRXXPageMap);
    }
}
