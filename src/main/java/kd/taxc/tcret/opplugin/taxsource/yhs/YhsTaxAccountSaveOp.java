/*
 * Stamp-duty (印花税) save operation for ledger records. It registers the record-level validator and
 * the shared YHS dimension validator, which the platform runs before saving. Inside the save
 * transaction it recomputes the payable and relief tax amounts on every entity whose type is
 * tcret_yhs_tax_account, and leaves entities of any other type unchanged.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tcret.common.utils.YhsUtils;
import kd.taxc.tcret.opplugin.taxsource.yhs.validate.YhsTaxAccountSaveValidator;

/**
 * 印花税-台帐信息保存插件
 */
public class YhsTaxAccountSaveOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new YhsTaxAccountSaveValidator());
        e.addValidator(new SourceInfoDimensionSaveValidator(BaseTaxCategory.YHS));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The recalculation happens inside the transaction, so amounts are written from the
        // validated data and not from what the form last showed.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            String name = dynamicObject.getDataEntityType().getName();
            // The type name check keeps the two calculations off any other entity type that the
            // same operation may carry.
            if ("tcret_yhs_tax_account".equals(name)) {
                //计算应纳税额和减免税额
                YhsUtils.calcTzYnse(dynamicObject);
                YhsUtils.calcTzJmse(dynamicObject);
            }
        }
    }
}
