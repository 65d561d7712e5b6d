/*
 * Form plugin for a rule form tied to a tax organization, a clearing-unit project and a building
 * type. It registers itself as the lookup listener for five basedata fields. It filters the
 * project lookup by the chosen organization and the building-type lookup by the project's
 * prepayment rows. It fills in a default project whenever the organization is set or changed, and
 * changing the project clears the building type because the allowed types depend on the project.
 * Saving is cancelled while the entry grid has no rows.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.operate.Save;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WpRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Entity holding clearing units; project values are ids of this entity, both in the
     * default-project query and when the prepayment rows are loaded.
     */
    private static final String TDZZS_CLEARING_UNIT = "tdm_tdzzs_clearing_unit";
    private static final String PREPAYMENTINFO = "prepaymentinfo";
    private static final String ORG = "org";
    private static final String PROJECT = "project";
    private static final String BUILDINGTYPE = "buildingtype";
    private static final String DECLAREITEM = "declareitem";
    private static final String DECLARETYPE = "declaretype";

    @Override
    public void initialize() {
    }

    /**
     * All five controls share this plugin as their listener; declareitem and declaretype match no
     * branch in beforeF7Select, so their lookups open with no added filter.
     */
    @Override
    public void registerListener(EventObject e) {
        // 税务组织
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        // 项目
        BasedataEdit yjxm = this.getControl(PROJECT);
        yjxm.addBeforeF7SelectListener(this);
        BasedataEdit buildingtype = this.getControl(BUILDINGTYPE);
        buildingtype.addBeforeF7SelectListener(this);
        BasedataEdit declareItem = this.getControl(DECLAREITEM);
        declareItem.addBeforeF7SelectListener(this);
        BasedataEdit declareType = this.getControl(DECLARETYPE);
        declareType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record whose org is already filled gets its project chosen here; when org is empty
        // nothing happens.
        setDefaultProject((DynamicObject) this.getModel().getValue(ORG));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) { // 组织
            // Opening the org lookup reapplies the default project for the org currently held,
            // before the user picks another one.
            setDefaultProject((DynamicObject) this.getModel().getValue(ORG));
        } else if (PROJECT.equals(name)) { // 项目按税务组织过滤清算单位
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u7a0e\u52a1\u7ec4\u7ec7\u201d\u3002", "WpRulePlugin_0", "taxc-tcret", new Object[0]));
                // Cancelling stops the project lookup from opening, so projects are never listed
                // across all organizations.
                evt.setCancel(true);
                return;
            }
            evt.addCustomQFilter(new QFilter("taxorg", "=", org.getLong("id")));
        } else if ("buildingtype".equals(name)) {
            // 房产类型只能从所选项目的预缴信息中选取
            DynamicObject yjxm = (DynamicObject) this.getModel().getValue(PROJECT);
            List<Long> buildingTypeIds = new ArrayList<>();
            if (yjxm != null) {

                // The full clearing unit is loaded because its prepayment rows are an entry
                // collection that the project value alone does not carry; each row contributes its
                // building type id, duplicates included.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(yjxm.getPkValue(), TDZZS_CLEARING_UNIT);
                DynamicObjectCollection prepaymentinfo = object.getDynamicObjectCollection(PREPAYMENTINFO);
                buildingTypeIds = prepaymentinfo.stream().map(p -> p.getDynamicObject(BUILDINGTYPE)
                        .getLong("id")).collect(Collectors.toList());
            }
            // With no project the id list stays empty, and the filter is still added with that
            // empty list.
            evt.addCustomQFilter(new QFilter("id", "in", buildingTypeIds));
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("\u623f\u4ea7\u7c7b\u578b", "WpRulePlugin_1", "taxc-tcret", new Object[0]));
        }
    }

    private void setDefaultProject(DynamicObject org) {
        if (org != null) {
            // 取该组织下已审核、最早修改的项目
            QFilter qFilter = new QFilter("taxorg", "=", org.get("id")),
                    qFilter1 = new QFilter("status", "=", "C");
            // Sorting by modify time ascending makes row 0 the earliest-modified match; if nothing
            // matches, the current project is left as it was.
            DynamicObjectCollection query = QueryServiceHelper.query(TDZZS_CLEARING_UNIT, "id", new QFilter[]{qFilter, qFilter1}, "modifytime asc");
            if (query.size() > 0) {
                this.getModel().setValue(PROJECT, query.get(0).get("id"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Zero rows shows an error and cancels Save; other operations pass through without
            // this check.
            if (entryEntity.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u5f55\u5165\u4e00\u6761\u53d6\u6570\u89c4\u5219\u3002", "WpRulePlugin_2", "taxc-tcret", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (ORG.equals(name)) {
            setDefaultProject((DynamicObject) this.getModel().getValue(ORG));
        } else if (PROJECT.equals(name)) {
            // The building type was picked from the old project's prepayment rows, so it is
            // cleared to force a new pick.
            this.getModel().setValue(BUILDINGTYPE, null);
        }
    }
}
