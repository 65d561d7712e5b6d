/*
 * Blocks deletion of a water source record while any row of the TSD001 declare-detail table has a
 * value equal to the record's id. The id is matched as its decimal string, so id 42 matches a
 * value of "42". Each referenced record gets its own error and the others are still checked.
 */
package kd.taxc.tcret.opplugin.taxsource.watersource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

public class WaterSourceDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                    DynamicObject fetchItem = dataEntity.getDataEntity();
                    QFilter detailFilter = new QFilter("value", "=", String.valueOf(fetchItem.getLong("id")));
                    // One exists query runs per record, so a batch of n records issues n queries.
                    boolean exists = QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareDetailTabled(), detailFilter.toArray());
                    if (exists) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("数据被引用无法删除。", "WaterSourceDeleteOp_0", "taxc-tcret", new Object[0]));
                    }
                }
            }
        });
    }
}
