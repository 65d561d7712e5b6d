/*
 * Save operation for manually added stamp-duty tax sources. It only attaches the shared YHS
 * dimension validator, with no record-level checks and no amount calculation.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;

/**
 * 印花税-手工新增税源保存插件
 */
public class YhsTaxSourceAddHandSaveOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SourceInfoDimensionSaveValidator(BaseTaxCategory.YHS));
    }
}
