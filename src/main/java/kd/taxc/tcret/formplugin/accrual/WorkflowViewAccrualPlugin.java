/*
 * Redirects the view of an accrual draft to the form that matches its drafttype when the draft
 * loads, and keeps the entry amounts consistent as they are edited. afterLoadData reloads the
 * record as tcret_fcs_accrual_draft to read its drafttype. For any type other than fcs or cztdsys
 * it replaces the current form with the mapped form in view status and skips the base load
 * handling. propertyChanged recomputes a row's jtynse when ynse or jmse changes, and re-totals
 * jtynsesum when jtynse changes.
 */
package kd.taxc.tcret.formplugin.accrual;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;

public class WorkflowViewAccrualPlugin extends AbstractBillPlugIn implements TcretAccrualConstant {

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = new HashMap<>(4);
        String maindataid = this.getModel().getValue("id").toString();
        DynamicObject current = BusinessDataServiceHelper.loadSingle(Long.parseLong(maindataid), "tcret_fcs_accrual_draft");
        String taxType = current.getString("drafttype");
        // fcs and cztdsys stay in this form. Every other type is redirected, and a type missing
        // from the switch falls back to tcret_fcs_accrual_draft.
        if (!"fcs".equals(taxType)&&!"cztdsys".equals(taxType)) {
            customParams.put("taxtype", taxType);
            String formId = "tcret_fcs_accrual_draft";
            switch (taxType) {
                case "yhs":
                    formId = "tcret_yhs_acccrual";
                    break;
                case "hjbhs":
                    formId = "tcret_hbs_accrual_draft";
                    break;
                case "ccs":
                    formId = "tcret_ccs_accrual_draft";
                    break;
                case "szys":
                    formId = "tcret_szys_accrual_draft";
                    break;
                default:
                    break;
            }
            // taxtype and isFormViewFlow travel to the opened form as custom params.
            customParams.put("isFormViewFlow", true);
            PageShowCommon.showBill(ShowType.InCurrentForm, formId, Long.parseLong(maindataid), this.getView(), customParams, OperationStatus.VIEW);
            return;
        }
        super.afterLoadData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("ynse".equals(name)) {
            resetJtynse(rowIndex);
        } else if ("jmse".equals(name)) {
            resetJtynse(rowIndex);
        } else if ("jtynse".equals(name)) {
            // Adds up jtynse across all entry rows, starting from zero.
            BigDecimal jtynsesum = getModel().getEntryEntity("entryentity").stream().map(s -> s.getBigDecimal("jtynse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            getModel().setValue("jtynsesum", jtynsesum, rowIndex);
        }
        super.propertyChanged(e);
    }

    private void resetJmse(int rowIndex) {
    }

    /**
     * The difference is stored as-is, with no clamping; for example, ynse 100 and jmse 150 give a
     * jtynse of -50. Setting jtynse then triggers the jtynse branch, which re-totals jtynsesum.
     */
    private void resetJtynse(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal ynse = rowEntity.getBigDecimal("ynse");
        BigDecimal jmse = rowEntity.getBigDecimal("jmse");
        BigDecimal jtynse = ynse.subtract(jmse);
        this.getModel().setValue("jtynse", jtynse, rowIndex);
    }
}
