/*
 * Backs an accrual draft bill whose entry grid holds a chain of derived amounts: jsje and hdbl
 * give calsource, calsource and taxrate give ynse, ynse gives jmse, and ynse, jmse and yjse give
 * jtynse, which is totalled into the header field jtynsesum. Each reset method writes one value
 * back to the model, and propertyChanged reacts to that write in turn, so a single edit flows down
 * the whole chain. Clicking a jsje cell opens a modal details form for that row. When the form
 * closes, the returned total and detail JSON are written back, and the cell's colour shows whether
 * any adjustment is non-zero.
 */
package kd.taxc.tcret.formplugin.accrual;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.DiscountHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.dto.YhsSjjtAdjust;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;

/**
 * Implements HyperLinkClickListener so that clicks on jsje cells in entryentity reach
 * hyperLinkClick once registerListener has added it.
 */
public class YhsAccrualDraftFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * White restores a jsje cell whose adjustments are all zero; blue marks one that carries a
     * non-zero adjustment.
     */
    private final static String COLOR_WHITE = "#ffffff";
    private final static String COLOR_BLUE = "#DCFAE4";
    /**
     * Keys of the row fields in the calculation chain; propertyChanged branches on them.
     */
    private static final String JSJE = "jsje";
    private static final String HDBL = "hdbl";
    private static final String CALSOURCE = "calsource";
    private static final String TAXRATE = "taxrate";
    private static final String YNSE = "ynse";
    private static final String JMSE = "jmse";
    private static final String YJSE = "yjse";
    private static final String JTYNSE = "jtynse";

    @Override
    public void registerListener(EventObject event) {
        EntryGrid control = this.getControl("entryentity");
        control.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        // Only the first change in the set gives the row, and only the row-field branches use it;
        // the isxxwlqy branch walks every row itself.
        int rowIndex = event.getChangeSet()[0].getRowIndex();
        // Each branch recomputes only the next link; writing that value fires this handler again,
        // which carries the change on down the chain to jtynsesum.
        if (JSJE.equals(name) || HDBL.equals(name)) {
            // 重新计算计税依据
            resetCalsource(rowIndex);
        } else if (CALSOURCE.equals(name) || TAXRATE.equals(name)) {
            // 重新计算应纳税额
            resetYnse(rowIndex);
        } else if (YNSE.equals(name)) {
            // 重新计算减免税额
            resetJmse(rowIndex);
            // 重新计算减征后应纳税额&减征总和
            resetJtynse(rowIndex);
        } else if (JMSE.equals(name) || YJSE.equals(name)) {
            // 重新计算减征后应纳税额&减征总和
            resetJtynse(rowIndex);
        } else if (JTYNSE.equals(name)) {
            // A change to jtynse in any row re-sums every row rather than adjusting the total by a
            // difference.
            resetJtynsesum();
        }else if ("isxxwlqy".equals(name)){
            // isxxwlqy is a header value that feeds the discount rate of every row, so every row's
            // jmse is recomputed, and each jmse write then re-derives that row's jtynse.
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i=0;i<rowCount;i++){
                resetJmse(i);
            }
        }
    }

    /**
     * 计算减免税额
     * @param rowIndex 行号
     */
    private void resetJmse(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal ynse = rowEntity.getBigDecimal(YNSE);
        String deducationtype = rowEntity.getString("deductiontype");
        // The flag is read from the header, not from the row, so all rows share it.
        String isxxwlqy = (String)getModel().getValue("isxxwlqy");
        //计算减免比例
        BigDecimal jmrate = DiscountHelper.calculateDiscountRate(deducationtype,isxxwlqy);
        // The discount rate comes from the row's deductiontype together with the header flag, and
        // is then applied to the row's ynse.
        BigDecimal jmse = YhsAccrualUtils.calculateJmse(ynse, jmrate);
        this.getModel().setValue(JMSE, jmse, rowIndex);
    }

    /**
     * 计算减征总和
     */
    private void resetJtynsesum() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        BigDecimal jtynsesum = BigDecimal.ZERO;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            BigDecimal jtynse = (BigDecimal)this.getModel().getValue(JTYNSE, rowIndex);
            // Runs from zero over every row, so the total is rebuilt in full each time.
            jtynsesum = BigDecimalUtil.addObject(jtynsesum, jtynse);
        }
        // Writing the total to a header field, with no row index, ends the cascade.
        this.getModel().setValue("jtynsesum",jtynsesum);
    }

    /**
     * 计算应纳税额
     * @param rowIndex 行号
     */
    private void resetYnse(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal calsource = rowEntity.getBigDecimal(CALSOURCE);
        BigDecimal taxrate = rowEntity.getBigDecimal(TAXRATE);
        // Writing ynse triggers resetJmse and resetJtynse for this row.
        BigDecimal ynse = YhsAccrualUtils.calculateYnse(calsource, taxrate);
        this.getModel().setValue(YNSE, ynse, rowIndex);
    }

    /**
     * 计算减征后应纳税额
     * @param rowIndex 行号
     */
    private void resetJtynse(int rowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal ynse = rowEntity.getBigDecimal(YNSE);
        BigDecimal jmse = rowEntity.getBigDecimal(JMSE);
        BigDecimal yjse = rowEntity.getBigDecimal(YJSE);
        // jtynse is derived from ynse, jmse and yjse; writing it triggers a fresh total.
        BigDecimal jtynse = YhsAccrualUtils.calculateJtynse(ynse, jmse, yjse);
        this.getModel().setValue(JTYNSE, jtynse, rowIndex);
    }

    /**
     * 计算计税依据
     * @param rowIndex 行号
     */
    private void resetCalsource(int rowIndex) {
        DynamicObject rowObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        BigDecimal jsje = rowObject.getBigDecimal(JSJE);
        BigDecimal hdbl = rowObject.getBigDecimal(HDBL);
        // Writing calsource triggers resetYnse for this row.
        BigDecimal calSource = YhsAccrualUtils.calculateCalSource(jsje, hdbl);
        this.getModel().setValue(CALSOURCE, calSource, rowIndex);
    }

    @Override
    public void afterBindData(EventObject event) {
        // 根据数据变化，填充不同背景色
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // After loading, marks the jsje cell of each row whose stored details hold a non-zero
        // adjustment; other rows are left unstyled here.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String details_tag = (String) this.getModel().getValue("details_tag", rowIndex);
            if (isModify(details_tag)) {
                setBackColorForCell("entryentity", rowIndex, JSJE, COLOR_BLUE);
            }
        }
    }

    /**
     * 判断明细中是否存在非零调整金额
     * @param details_tag 明细数据（JSON）
     * @return 存在非零调整金额时返回 true
     */
    private boolean isModify(String details_tag) {
        // An empty tag, or one whose adjustment list is empty, counts as unmodified and returns
        // false.
        if (EmptyCheckUtils.isNotEmpty(details_tag)){
            YhsSjjtData yhsSjjtData = JsonUtil.fromJson(details_tag, YhsSjjtData.class);
            List<YhsSjjtAdjust> adjusts = yhsSjjtData.getAdjusts();
            if (EmptyCheckUtils.isNotEmpty(adjusts)) {
                for (YhsSjjtAdjust adjust : adjusts) {
                    // A single non-zero amount is enough: for adjustments 0, 0 and -5, the loop
                    // returns true at the third one, and a negative amount counts as well.
                    if (adjust.getAdjustamount().compareTo(BigDecimal.ZERO) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Styles one cell per call, passing a list with a single CellStyle for the given row and
     * field.
     */
    private void setBackColorForCell(String entryName, int rowIndex, String column, String color) {
        EntryGrid entryGrid = this.getView().getControl(entryName);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(column);
        cellStyle.setBackColor(color);
        entryGrid.setCellStyle(Collections.singletonList(cellStyle));
    }

    /**
     * Gathers the header and row context for the clicked jsje cell and opens the details form with
     * it; clicks on other fields are ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (JSJE.equals(fieldName)) {
            // The header entity supplies org, period and bill status; the row entity supplies the
            // tax item and dimension fields.
            DynamicObject dynamicObject = this.getModel().getDataEntity(false);
            //行号
            int rowIndex = evt.getRowIndex();
            //获取当前行实体
            DynamicObject entity = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", rowIndex);
            Map<String, Object> customParams = new HashMap<>(16);
            // rowIndex makes the round trip through the form so that closedCallBack knows which
            // row to update.
            customParams.put("rowIndex",rowIndex);
            customParams.put("data",entity.getString("details_tag"));

            DynamicObject org = dynamicObject.getDynamicObject("org");
            // A missing tax organisation, start date or end date shows an error and stops before
            // the form opens.
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“税务组织”为空。", "ZysCollectFormPlugin_2", "taxc-tcret", new Object[0]));
                return;
            }
            String orgid = org.getString("id");
            customParams.put("orgid",orgid);
            Date skssqq = dynamicObject.getDate("skssqq");
            if (skssqq == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“税款所属期起”为空。", "ZysCollectFormPlugin_5", "taxc-tcret", new Object[0]));
                return;
            }
            customParams.put("skssqq", DateUtils.format(skssqq));

            Date skssqz = dynamicObject.getDate("skssqz");
            if (skssqz == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“税款所属期止”为空。", "ZysCollectFormPlugin_6", "taxc-tcret", new Object[0]));
                return;
            }
            customParams.put("skssqz", DateUtils.format(skssqz));
            customParams.put("taxitem",entity.getString("taxitem"));
            DynamicObject subtaxitem = (DynamicObject)entity.getDynamicObject("subtaxitem");
            // Passes "0" as the id when the row has no subtaxitem; accorg is handled the same way.
            customParams.put("subtaxitem",subtaxitem!=null?subtaxitem.getString("id"):"0");
            DynamicObject accorg = (DynamicObject)entity.getDynamicObject("accorg");
            customParams.put("accorg",accorg!=null?accorg.getString("id"):"0");
            customParams.put("bizdimensiontype",entity.getString("bizdimensiontype.number"));
            customParams.put("bizdimensionname",entity.getString("bizdimensionname"));
            customParams.put("bizdimensionid",entity.getString("bizdimensionid"));
            // busdimension and busdimensionmap are sent only when the row entity defines those
            // properties.
            if (entity.containsProperty("busdimension")){ customParams.put("busdimension",entity.getString("busdimension.id"));}
            if (entity.containsProperty("busdimensionmap")){ customParams.put("busdimensionmap",entity.getString("busdimensionmap.id"));}
            customParams.put("deductiontype",entity.getString("deductiontype"));
            customParams.put("taxlimit",entity.getString("taxlimit"));
            customParams.put("cellvalue",entity.getString("jsje"));
            customParams.put("datasource",entity.getString("datasource"));


            OperationStatus status = OperationStatus.EDIT;
            String billstatus = dynamicObject.getString("billstatus");
            // Only billstatus "A" opens the details form for editing; any other status, null
            // included, opens it read-only.
            if (!"A".equals(billstatus)) {
                status = OperationStatus.VIEW;
            }

            // Looks up share plans for this organisation within the tax period; when one or more
            // are found, the first one's provision dimension is sent as taxdimension, and
            // otherwise that key is left out.
            TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.querySharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(Long.parseLong(orgid)),
                    DeclareTaxType.YHS.getBaseTaxId(),
                    AccrualConstant.TAXSYSTEM_CHINA,skssqq,skssqz,true,null);
            if(EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject entry = result.getData().get(0);
                customParams.put("taxdimension",entry.getString("ruleentity.rule.provisiondimension"));
            }
            
            // closedCallBack picks up the result under the action id tcret_sjjt_details_yhs.
            PageShowCommon.showForm(status,ShowType.Modal,"tcret_sjjt_details_yhs",this.getView(),customParams,this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("tcret_sjjt_details_yhs".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // When the details form closes with no return data, the row is left as it was.
            if (returnData != null){
                final Map<String, Object> custom = (Map<String, Object>) returnData;
                // rowIndex is parsed from its string form, so it works whether the form returns it
                // as a number or as text.
                int rowIndex = Integer.parseInt(String.valueOf(custom.get("rowIndex")));
                // Writing jsje starts the cascade, which recomputes calsource, ynse, jmse, jtynse
                // and jtynsesum for this row.
                this.getModel().setValue(JSJE,BigDecimalUtil.toBigDecimal(custom.get("adjustsumamount")),rowIndex); //当前页面获取计算基数
                // Storing the returned JSON in details_tag lets afterBindData and the next click
                // see the current adjustments.
                this.getModel().setValue("details_tag",custom.get("data"),rowIndex);
                // Both colours are set because a cell marked blue earlier has to be cleared if its
                // adjustments are now all zero.
                if (isModify((String)custom.get("data"))){
                    setBackColorForCell("entryentity", rowIndex, JSJE, COLOR_BLUE);
                }else{
                    setBackColorForCell("entryentity", rowIndex, JSJE, COLOR_WHITE);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // On save, the view is refreshed before the operation goes on.
        if ("save".equals(operate.getOperateKey())) {
            this.getView().updateView();
        }
    }

}
