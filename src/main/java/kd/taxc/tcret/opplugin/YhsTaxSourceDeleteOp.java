/*
 * Handles deleting stamp-tax sources. The validator reloads each selected source from
 * tcret_yhs_tax_source_info and blocks the delete when its sbbid reference is set, meaning a
 * declaration holds the source. After the delete, endOperationTransaction loads the tax account
 * records whose sourceid points at any deleted source. It sets that field to 0 on each and saves
 * them back, so no account keeps a link to a removed source.
 */
package kd.taxc.tcret.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class YhsTaxSourceDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Entity holding tax account records that refer to a source through sourceid.
     */
    private static final String YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {


        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject object = dataEntity.getDataEntity();
                    // The source is reloaded by id, so the lock test uses the stored sbbid rather
                    // than what the operation loaded.
                    DynamicObject entity = BusinessDataServiceHelper.loadSingle(object.get("id"), "tcret_yhs_tax_source_info");
                    if(EmptyCheckUtils.isNotEmpty(entity.getDynamicObject("sbbid"))){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("选中的税源被申报表锁定，不可删除。", "YhsTaxSourceDeleteOp_0", "taxc-tcret", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        String operationKey = e.getOperationKey();

        if("delete".equals(operationKey)){
            DynamicObject[] dataEntities = e.getDataEntities();
            // Ids of every source removed in this operation, used as the value list for the "in"
            // filter.
            List<Long> sourceIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            QFilter[] filters = new QFilter[]{new QFilter("sourceid", "in", sourceIds)};
            // Only id and sourceid are loaded, since sourceid is the one field changed.
            DynamicObject[] accounts = BusinessDataServiceHelper.load(YHS_TAX_ACCOUNT, "id,sourceid", filters);
            for (DynamicObject account : accounts) {
                // A sourceid of 0 marks an account that no longer refers to any source.
                account.set("sourceid", 0L);
            }
            SaveServiceHelper.save(accounts);
        }
    }
}
