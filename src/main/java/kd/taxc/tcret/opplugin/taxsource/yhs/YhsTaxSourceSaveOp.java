/*
 * Save operation for stamp-duty tax sources. It attaches the record-level source validator and the
 * shared YHS dimension validator, both run by the platform before the save.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tcret.opplugin.taxsource.yhs.validate.YhsTaxSourceSaveValidator;

/**
 * 印花税-税源信息保存插件
 */
public class YhsTaxSourceSaveOp extends AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
        // Field and uniqueness rules for a tax source, checked per record.
        e.addValidator(new YhsTaxSourceSaveValidator());
        e.addValidator(new SourceInfoDimensionSaveValidator(BaseTaxCategory.YHS));
    }
}
