/*
 * Blocks accrual generation for drafts that already generated one, are not audited, or whose tax
 * type has no enabled provision item among those listed by CompareListEnum. Enabled items are
 * queried once and shared by all bills in the operation.
 */
package kd.taxc.tcret.opplugin.compare.validate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcret.common.enums.CompareListEnum;

/**
 * 生成计提需求单校验逻辑
 */
public class CreateProvisionValidator extends AbstractValidator {
    // 计提事项基础资料
    private static final String ITP_PROVISTON_ITEM = "itp_proviston_item";

    @Override
    public void validate() {
        List<Long> allProvistonItems = CompareListEnum.getAllProvistonItems();
        QFilter q1 = new QFilter("id", "in", allProvistonItems);
        QFilter q2 = new QFilter("enable", "=", Boolean.TRUE);
        // Only the taxtype column of enabled items whose id is in the enum's list is read; the
        // resulting tax-type ids are what each bill is checked against.
        DynamicObjectCollection enableItems = QueryServiceHelper.query(ITP_PROVISTON_ITEM, "taxtype", new QFilter[]{q1, q2});
        List<Long> enableTaxTypes = enableItems.stream().map(d -> d.getLong("taxtype")).collect(Collectors.toList());

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            // The checks run in order and stop at the first failure, so each bill gets at most one
            // message.
            if (entity.getBoolean("generatebusinessdoc")) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该底稿已生成计提单。", "CreateProvisionValidator_0", "taxc-tcret"));
            } else if (!"C".equalsIgnoreCase(entity.getString("billstatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅允许已审核的底稿生成计提单。", "CreateProvisionValidator_1", "taxc-tcret"));
            } else {
                // 税种对应的计提事项须已启用
                long taxtypeId = entity.getDynamicObject("taxtype").getLong("id");
                if (!enableTaxTypes.contains(taxtypeId)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("计提事项未启用", "CreateProvisionValidator_2", "taxc-tcret"));
                }
            }
        }
    }
}
