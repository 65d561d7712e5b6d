/*
 * Form plugin for editing a rule, where new records take the rule type and creating organization
 * from the opener's custom parameters. Every registered lookup requires an organization to be
 * chosen first, and each then gets its own list filter. Tax sources are filtered by organization
 * and enabled flag, deductions by validity on the current date, and the two table fields by
 * data-source rules linked to one fixed rule code. Unchecking the syssyh flag clears the deduction
 * and the second entry grid.
 */
package kd.taxc.tcret.formplugin.szys.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SzysRuleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Bill number of the basedata whose data-source rows decide which entries table and table1 may
     * pick.
     */
    private static final String DEFAULT_RULE_CODE = "RULE_TCRET_SZYS";
    private static final String TAXSOURCE = "taxsource", SYSSYH = "syssyh", TAXDEDUCTION = "taxdeduction", ENTRYENTITY = "entryentity",
            ENTRYENTITY1 = "entryentity1", TABLE = "table", TABLE1 = "table1";

    @Override
    public void registerListener(EventObject e) {
        // 应税源
        BasedataEdit taxsource = this.getControl(TAXSOURCE);
        taxsource.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);
        BasedataEdit table1 = this.getControl(TABLE1);
        table1.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object ruletype = customParams.get("ruletype");
        // Only an absent ruletype parameter leads to setting private; a passed value is not
        // written to the model here.
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        }
        Object createorg = customParams.get("orgid");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            // Removing orgid means a later new record in the same view no longer gets this
            // organization.
            customParams.remove("orgid");
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // This check runs before any field test, so it guards all four registered lookups alike.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u521b\u5efa\u7ec4\u7ec7\u201d\u3002", "ZysRuleFormPlugin_0", "taxc-tcret", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if (TAXSOURCE.equals(evt.getProperty().getName())) { // 应税源按组织过滤，只取已启用的
            long orgid = org.getLong("id");
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("org", "=", orgid).and(new QFilter("enable", "=", "1"));
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        } else if (TAXDEDUCTION.equals(evt.getProperty().getName())) {
            // 只取当前日期有效的数据
            Date date = new Date();
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter skssqqFilter = new QFilter("startdate", "<=", date),
                    skssqzFilter = new QFilter("enddate", ">=", date).or(new QFilter("enddate", "=", null));
            formShowParameter.getListFilterParameter().setFilter(skssqqFilter.and(skssqzFilter));
        } else if (Arrays.asList(TABLE, TABLE1).contains(evt.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("basedataid.billno", "in", Collections.singletonList(DEFAULT_RULE_CODE));
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            // Matching ids are collected into one in-filter; with no matching rule rows the list
            // is empty.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (SYSSYH.equals(name)) { // 取消勾选时清空关联字段和分录
            Boolean syssyh = (Boolean) this.getModel().getValue(SYSSYH);
            // Checking the box again restores nothing; the cleared deduction and rows must be
            // entered again.
            if (!syssyh) {
                this.getModel().setValue(TAXDEDUCTION, null);
                this.getModel().deleteEntryData(ENTRYENTITY1);
            }
        }
    }
}
