/*
 * Shows one prepayment detail row for a tax account in an entry grid, lets the user adjust it, and
 * saves the adjustment. On new data, it reads the serial number, org, period bounds and bill
 * status from custom parameters, then sets editability and the OK button. It then loads the
 * account detail and fills one entry row. When the adjustment amount changes, the row total is
 * recomputed as amount plus adjustment. On the "save" Donothing operation, it builds a new prepay
 * detail record from the first row and updates the summary account's calctaxamount. In one
 * transaction, it saves the summary, deletes the old details for the same period, org and serial
 * number, and inserts the new record.
 */
package kd.taxc.tcret.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxAccountDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    /**
     * Entry grid that holds the single detail row.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    /**
     * Entity of the summary account loaded by "pkid" and updated on save.
     */
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    /**
     * Entity of the prepay detail records that are deleted and recreated on save.
     */
    private static final String TCRET_YHS_PREPAY_DETA = "tcret_yhs_prepay_deta";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String serialno = (String) customParams.get("serialno");
        String orgId = (String) customParams.get("org");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String sbbBillstatus = (String) customParams.get("sbbBillstatus");
        // A bill status of "B" or "C" locks the content panel; a null or any other status leaves
        // it editable.
        if(sbbBillstatus!=null&&("B".equals(sbbBillstatus)||"C".equals(sbbBillstatus))){
            this.getView().setEnable(Boolean.FALSE,"contentpanel");
        }else {
            this.getView().setEnable(Boolean.TRUE,"contentpanel");
        }
        // The permission is checked against the parent view, and it only controls the OK button.
        Boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView().getParentView(), "4715a0df000000ac");
        if (!hasSpecificPerm) {
            this.getView().setEnable(Boolean.FALSE, "btnok");
        } else {
            this.getView().setEnable(Boolean.TRUE, "btnok");
        }
        DynamicObject accountDetail = YhsAccountServiceHelper.queryYhsAccountDetails(serialno, orgId, startdate, enddate);
        // With no detail found, the grid stays empty, and a later save only closes the page.
        if (EmptyCheckUtils.isEmpty(accountDetail)){
            return;
        }
        // Init mode keeps these setValue calls from firing propertyChanged; updateView then pushes
        // the filled row to the client.
        this.getModel().beginInit();
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue("serialno", accountDetail.getString("taxaccountserialno"), rowIndex);
        this.getModel().setValue("prepayitem", accountDetail.getString("prepayitem"), rowIndex);
        this.getModel().setValue("taxorg", accountDetail.getLong("taxorg"), rowIndex);
        this.getModel().setValue("amount", accountDetail.getBigDecimal("amount"), rowIndex);
        this.getModel().setValue("adjustamount", accountDetail.getBigDecimal("adjustamount"), rowIndex);
        // The initial total is amount plus adjustment, for example 100 + (-20) = 80.
        this.getModel().setValue("totalamount", accountDetail.getBigDecimal("amount").add(accountDetail.getBigDecimal("adjustamount")), rowIndex);
        this.getModel().setValue("tzsm", accountDetail.getString("tzsm"), rowIndex);
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_CARD);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is used, and its row index addresses the row to update.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("adjustamount".equals(name)) {
            BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
            BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
            // The total follows the new adjustment. For example, amount 100 with a new adjustment
            // of 15 gives a total of 115.
            this.getModel().setValue("totalamount",adjustamount.add(amount),rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "save" key of a Donothing operation runs this save logic.
        if ((args.getSource() instanceof Donothing) && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = (String) customParams.get("org");
            String serialno = (String) customParams.get("serialno");
            Object skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
            Object skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
            // When the check fails, the method returns before anything is saved and the page stays
            // open.
            if(!YhsUtils.checkYhsCardEnable(this.getView(), Long.parseLong(orgid))){
                return;
            }
            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();
            // Only the first grid row is saved.
            if (!CollectionUtils.isEmpty(entryentitycard)) {
                DynamicObject dynamicObject = entryentitycard.get(0);
                DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_YHS_PREPAY_DETA));
                object.set("taxaccountserialno", dynamicObject.getString("serialno"));
                object.set("prepayitem", dynamicObject.getString("prepayitem"));
                object.set("amount", dynamicObject.getBigDecimal("amount"));
                object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
                object.set("tzsm", dynamicObject.getString("tzsm"));
                // Both taxorg and org take the org id from the custom parameters, not the row's
                // taxorg value.
                object.set("taxorg", orgid);
                object.set("org", orgid);
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                datas.add(object);

                // The summary is loaded by the "pkid" parameter, and its calctaxamount is set to
                // the row total before the two recalculations run.
                DynamicObject summaryObject = BusinessDataServiceHelper.loadSingle(customParams.get("pkid"), TCRET_YHS_TAX_ACCOUNT);
                summaryObject.set("calctaxamount", dynamicObject.getBigDecimal("totalamount"));
                YhsUtils.calcTzYnse(summaryObject);
                YhsUtils.calcTzJmse(summaryObject);
                // The summary save, the delete and the insert share one transaction. Any throwable
                // marks it for rollback and is rethrown wrapped, so none of the three writes
                // persists.
                try (TXHandle h = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{summaryObject});
                        deleteDetail(serialno,orgid,skssqq,skssqz);
                        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                    } catch (Throwable t) {
                        h.markRollback();
                        throw new RuntimeException(t);
                    }
                }
            }
            // The page closes after a save, and also when the grid is empty.
            this.getView().close();
        }
    }

    /**
     * Deletes every prepay detail record that matches the period start, period end, org and
     * account serial number. Running it before the insert leaves only the new record for that key.
     */
    private void deleteDetail(String serialno, String orgId, Object skssqq, Object skssqz) {
        DeleteServiceHelper.delete(TCRET_YHS_PREPAY_DETA, new QFilter[]{
                new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz)).
                        and(new QFilter("org", "=", Long.valueOf(orgId))).
                        and(new QFilter("taxaccountserialno", "=", serialno))});
    }

}
