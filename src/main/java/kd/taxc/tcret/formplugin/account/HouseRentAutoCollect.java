/*
 * Lets the user pick a tax organisation and a rental period, lists that organisation's enabled
 * house rental records with a collection status for each, and on the save operation runs the tax
 * engine for the organisation and period. Changing the organisation or either date goes through
 * propertyChanged, which snaps dates to month boundaries and then reloads the grid through
 * getGatherList and updateFormEntity. A snap writes the date back to the model and returns at
 * once, so the grid is reloaded later, when the snapped value arrives as its own change.
 * afterDoOperation checks the organisation and dates again before the engine runs.
 */
package kd.taxc.tcret.formplugin.account;

import com.google.common.primitives.Longs;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;
import kd.taxc.tcret.common.utils.EngineUtils;

import org.apache.commons.lang.StringUtils;

public class HouseRentAutoCollect extends AbstractLicenseCheckFormPlugin {
    private static final String ORGID = "orgid";
    private static final String ORG = "org";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"flexpanelap2", STARTDATE, ENDDATE, SAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The organisation is preset only when the opener passed a non-empty orgid string. The
        // grid still stays empty until both dates exist, because getGatherList needs all three
        // values.
        String orgIdStr = (String) customParams.get(ORGID);
        if (StringUtils.isNotEmpty(orgIdStr)) {
            //选中组织不为空
            this.getModel().setValue(ORG, Long.valueOf(orgIdStr));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        if (ORG.equals(args.getProperty().getName())) {
            getGatherList();
        } else if (STARTDATE.equals(args.getProperty().getName()) || ENDDATE.equals(args.getProperty().getName())) {
            Date startdate = (Date) this.getModel().getValue(STARTDATE);
            Date enddate = (Date) this.getModel().getValue(ENDDATE);
            // A missing date clears the grid but does not return. The later getGatherList call
            // then returns early, so the grid stays empty.
            if (null == startdate || null == enddate) {
                getModel().deleteEntryData(ENTRYENTITY);
            }
            // A start date is moved to the first day of its month, so 15 March becomes 1 March.
            // The return skips loading with the unsnapped date; the write-back re-enters this
            // method with the snapped value.
            if (STARTDATE.equals(args.getProperty().getName()) && startdate != null && !startdate.equals(DateUtils.getFirstDateOfMonth(startdate))) {
                getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth(startdate));
                return;
            }

            // An end date is moved to the last day of its month, so 10 April becomes the month
            // end. It returns early for the same reason as the start date.
            if (ENDDATE.equals(args.getProperty().getName()) && enddate != null && !enddate.equals(DateUtils.getLastDateOfMonth2(enddate))) {
                getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth2(enddate));
                return;
            }

            // Only an end strictly before the start is rejected, so equal dates pass. Clearing the
            // grid keeps rows from an earlier valid period off the screen.
            if (startdate != null && enddate != null && enddate.before(startdate)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“所属租赁期起”必须小于“所属租赁期止”。", "HouseRentAutoCollect_2", "taxc-tcret"));
                getModel().deleteEntryData(ENTRYENTITY);
            } else {
                getGatherList();
            }
        }
    }

    /**
     * Queries enabled rental records of the chosen organisation. If the organisation or either
     * date is missing it does nothing and leaves the grid as it was.
     */
    private void getGatherList() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);//组织
        Object startdate = getModel().getValue(STARTDATE);
        Object enddate = getModel().getValue(ENDDATE);

        if (org == null || startdate == null || enddate == null) {
            return;
        }

        long orgId = org.getLong("id");

        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObjectCollection result = QueryServiceHelper.query("tdm_house_rental_info",
                "id,org.name,fcsbasicinfo.number,buildingname,taxauthority.name,leasecontractno,fcsbyhirelimit,taxtimepoint",
                new QFilter[]{orgIdFilter, enableFilter});

        updateFormEntity(result);
    }

    /**
     * Rebuilds the grid from scratch, one row per queried record. Callers must have checked that
     * an organisation is set, because its id is read here without a null check.
     */
    private void updateFormEntity(DynamicObjectCollection result) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);//组织
        long orgId = org.getLong("id");

        getModel().deleteEntryData(ENTRYENTITY);

        Date startdate = (Date) getModel().getValue(STARTDATE);
        Date enddate = (Date) getModel().getValue(ENDDATE);

        // Rules for every record id are fetched in one call and keyed by record id, so each row's
        // status lookup needs no further query.
        Map<Long, List<DynamicObject>> rulesMap = HouseRentServiceHelper.fetchRules(
                (List) result.stream().map(r -> r.get("id")).collect(Collectors.toList()), orgId
        );

        for (DynamicObject object : result) {
            int index = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("id", object.getString("id"), index);
            getModel().setValue("orgname", object.getString("org.name"), index);
            getModel().setValue("fcsbasicinfo", object.get("fcsbasicinfo.number"), index);
            getModel().setValue("buildingname", object.get("buildingname"), index);
            getModel().setValue("taxauthority", object.get("taxauthority.name"), index);
            getModel().setValue("leasecontractno", object.get("leasecontractno"), index);
            getModel().setValue("fcsbyhirelimit", object.get("fcsbyhirelimit"), index);
            getModel().setValue("taxtimepoint", object.get("taxtimepoint"), index);

            // A status of 0 marks the row "success". Any other value is stored as the failure
            // reason code and marks the row "fail".
            int gatherStatus = HouseRentServiceHelper.getGatherStatus(rulesMap, object.getLong("id"), startdate, enddate);
            getModel().setValue("failurereason", gatherStatus, index);
            getModel().setValue("iscreateaccount", gatherStatus != 0 ? "fail" : "success", index);
        }
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The organisation and date checks run for every operation key, but only the save key
        // reaches the engine.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject orgdyo = (DynamicObject) getModel().getValue(ORG);
        if (orgdyo == null) {
            //组织为空
            this.getView().showErrorNotification(ResManager.loadKDString("请选择组织", "HouseRentAutoCollect_3", "taxc-tcret"));
            return;
        }
        Date startdate = (Date) getModel().getValue(STARTDATE);
        Date enddate = (Date) getModel().getValue(ENDDATE);
        if (null == startdate || null == enddate) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入申报租金属期。", "HouseRentAutoCollect_4", "taxc-tcret"));
            return;
        }

        if (enddate.before(startdate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“所属租赁期起”必须小于“所属租赁期止”。", "HouseRentAutoCollect_2", "taxc-tcret"));
            return;
        }

        if (SAVE.equals(itemKey)) {
            // The engine runs only if the tax organisation passes the main-data check; otherwise
            // an error is shown and the form stays open.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgdyo.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "HouseRentAutoCollect_5", "taxc-tcret"));
                return;
            }
            // The engine model carries the organisation id and the formatted period. The FromClass
            // entry tells the engine which form started the run.
            EngineModel engineModel = new EngineModel(orgdyo.getString("id"), DateUtils.format(startdate), DateUtils.format(enddate));
            engineModel.getCustom().put("FromClass", "HouseRentAutoCollect");

            List<Long> orgid = Longs.asList(orgdyo.getLong("id"));
            // Organisation relations are looked up over the truncated period for this one
            // organisation and passed to the engine through the model's custom data.
            Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgid,DateUtils.trunc(startdate),DateUtils.trunc(enddate));
            engineModel.addCustom("OrgRelationMap", orgRelationMap);

            // The form closes right after the engine call returns.
            EngineUtils.execute(Collections.singletonList(engineModel));
            getView().close();
        }
    }
}
