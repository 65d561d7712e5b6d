/*
 * Adds a save-time check on accrual bills: for every detail row whose tax source has water-permit
 * status "1", the header tax period must lie inside that source's validity range, or the bill gets
 * a fatal error. The validator is registered in onAddValidators and runs over each bill in the
 * operation.
 */
package kd.taxc.tcret.opplugin.accrual;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 计提保存校验：
 * “计提明细”中税源的取水许可状态为“1”时，表头的税款所属期须在该税源的有效期范围之内。
 */
public class SzysAccrualSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 获取当前操作的单据数据
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    // The header period bounds are read once per bill and compared against every
                    // qualifying row below.
                    Date skssqq = dynamicObject.getDate("skssqq");
                    Date skssqz = dynamicObject.getDate("skssqz");
                    // 计提明细
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : entryentity) {
                        // 税源
                        DynamicObject taxsource = object.getDynamicObject("taxsource");
                        // Rows without a tax source, or whose permit status is anything other than
                        // "1", are not checked.
                        if (taxsource != null) {
                            String qsxkzt = taxsource.getString("qsxkzt");
                            if ("1".equals(qsxkzt)) {
                                Date startdate = taxsource.getDate("startdate");
                                Date enddate = taxsource.getDate("enddate");
                                // “计提明细”-“税源”中的有效期与表头的税款所属期比较，限制在有效期范围之内。
                                if (!(skssqq.compareTo(startdate) >= 0 && skssqz.compareTo(enddate) <= 0)) {
                                    // Passing needs both: period start on or after the licence
                                    // start and period end on or before the licence end, so a
                                    // one-month period passes only if the licence covers its first
                                    // and last day. The message cites the row's seq and the source
                                    // number, and one bill can collect one error per failing row.
                                    addFatalErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("“计提明细”第%1$s行，“税源编号”【%2$s】：税款所属期不在取水许可证有效期内。",
                                                    "SzysAccrualSaveOp_0", "taxc-tcret"), object.getString("seq"), taxsource.getString("number")));
                                }
                            }
                        }

                    }
                }
            }
        });
    }
}
