/*
 * Drives a tabbed page that shows one tab for each tax type of a declaration and loads that tax
 * type's list page inside the tab. When the form's data is created, every tax tab is hidden first.
 * The tabs for the declaration's tax types are then shown, and the first one is opened. Selecting
 * a tab later goes through tabSelected into showFormInnerTabPage. That method opens a child page
 * once per tab and, on later visits, refreshes the page it remembered in the page cache.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class AccountSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final String TABAP = "tabap";

    /**
     * Maps a tab key to the form id of the list page opened inside that tab. Tax types that have
     * no entry here get no inner page.
     */
    private static final Map<String, String> tabToPageMap = new HashMap<String, String>(8) {{
        put("yhs", "tcret_pbt_taxdata_yhs");
        put("hbs", "tcret_pbt_hbs_list");
        put("fcscj", "tcret_pbt_fcs_price_list");
        put("fcscz", "tcret_pbt_fcs_hire_list");
        put("cztdsys", "tcret_pbt_tds_list");
        put("ccs","tcret_pbt_ccs_list");
        put("qs","tcret_pbt_qs_list");
        put("tdzzs","tcret_pbt_tdzzs_list");
        put("zys","tcret_pbt_zys_list");
        put("szys","tcret_pbt_szys_list");

    }};

    @Override
    public void registerListener(EventObject e) {
        this.addTabSelectListener(this, TABAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides all ten tax tabs so that only the tax types found for this declaration become
        // visible below.
        this.getView().setVisible(false, new String[]{"yhs", "hbs", "fcscj", "fcscz", "cztdsys","ccs","qs","tdzzs","zys","szys"});
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean visible = (Boolean)customParams.get("btn_visible");
        this.getView().setVisible(visible, new String[]{"operatepanel"});
        String entityid = (String)customParams.getOrDefault("entityid", "");
        // The sbbid custom parameter must be present and numeric, because it is parsed before the
        // history check.
        Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
        if ("bdtaxr_history_sbb".equals(entityid)) {
            // For a history declaration the id comes from maindataid instead. It is written back
            // into the shared params so that the inner pages opened later filter on the same id.
            sbbid = (Long)customParams.get("maindataid");
            customParams.put("sbbid", sbbid);
        }

        OperationStatus status = formShowParameter.getStatus();
        // The declaration entity name depends on the open status, so the query reads the entity
        // that matches this view mode.
        String entityName = EntityMappingUtils.getEntityName(status, "tcret_declare_main");
        DynamicObjectCollection taxstatusACollection = QueryServiceHelper.query(entityName, "billstatus, entryentity.taxtype as taxtype, entryentity.taxlimit as taxlimit", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // Folds a tax type into its tab key by prefix; for example "yhsac" becomes "yhs". Types
        // that match no prefix, such as "fcscj", are used as the tab key unchanged. The list keeps
        // query order and can repeat a key.
        List<String> taxtypelist = (List)taxstatusACollection.stream().map((t) -> {
            if (t.getString("taxtype").startsWith("yhs")) {
                return "yhs";
            } else if (t.getString("taxtype").startsWith("hbs")) {
                return "hbs";
            }
            else if (t.getString("taxtype").startsWith("ccs")) {
                return "ccs";
            }
            else if (t.getString("taxtype").startsWith("qs")) {
                return "qs";
            }
            else if (t.getString("taxtype").startsWith("tdzzs")) {
                return "tdzzs";
            }
            else if (t.getString("taxtype").startsWith("zys")) {
                return "zys";
            }
            else if (t.getString("taxtype").startsWith("szys")) {
                return "szys";
            }
            return t.getString("taxtype");
        }).collect(Collectors.toList());
        taxtypelist.forEach((t) -> {
            this.getView().setVisible(true, new String[]{t});
        });
        Tab tab = this.getControl("tabap");
        if (null != tab && taxtypelist.size() > 0) {
            tab.activeTab((String)taxtypelist.get(0));
            // Only the first tax type is loaded now. Other tabs load their pages when they are
            // selected.
            this.showFormInnerTabPage(status, (String)tabToPageMap.get(taxtypelist.get(0)), (String)taxtypelist.get(0));
        }

    }

    private void showFormInnerTabPage(OperationStatus status, String pageName, String tbName) {
        // Records the current tab in the parent view's page cache so the parent can tell which tab
        // is active.
        this.getView().getParentView().getPageCache().put("tabname", tbName);
        // The cache key is per tab, so each tab opens its child page at most once per page cache.
        String flag = "loadtb-" + tbName;
        String id = this.getPageCache().get(flag);
        if (id == null) {
            // A tab key without a mapped form opens nothing and caches nothing.
            if (StringUtil.isBlank(pageName)) {
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            // The page id is read before showForm so that it can be cached and used to find this
            // child view again.
            String pageId = parameter.getPageId();
            parameter.setFormId(pageName);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            FormShowParameter upStepParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = upStepParameter.getCustomParams();
            String entityid = (String)customParams.getOrDefault("entityid", "");
            if ("bdtaxr_history_sbb".equals(entityid)) {
                // Repeats the history-declaration id swap on the params passed to the child page.
                customParams.put("sbbid", customParams.get("maindataid"));
            }

            parameter.setCustomParams(customParams);
            parameter.setStatus(status);
            this.getView().showForm(parameter);
            this.getPageCache().put(flag, pageId);
        } else {
            // On a revisit, the remembered child view runs its refresh operation. sendFormAction
            // then pushes that view's changes to the client instead of opening a second page.
            this.getView().getView(id).invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getView(id));
        }

    }

    /**
     * Attaches the listener to each named Tab control that exists and skips keys with no control.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        for(int i = 0; i < tabName.length; ++i) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }

    }

    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if (!StringUtil.isBlank(tabKey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            this.showFormInnerTabPage(status, (String)tabToPageMap.get(tabKey), tabKey);
        }
    }
}
