/*
 * After a save finishes, collects the primary keys of every saved bill and passes them to the
 * tax-source service in one write-back call. It also asks for the entry collection to be loaded
 * with the bills.
 */
package kd.taxc.tcret.opplugin.account;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.taxc.tcret.business.taxsource.tdzzs.TdzzsTaxSourceService;

/**
 * 土地增值税预缴台账 保存后回写税源
 */
public class TdzzsYjTzOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Loads the entry collection along with the bill fields for this operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("save".equals(operationKey)) {
            List<Object> ids = Arrays.stream(e.getDataEntities()).map(row -> row.getPkValue()).collect(Collectors.toList());
            // All ids go in a single batch call. With no length check, an empty list is passed as
            // is when no bill came through.
            TdzzsTaxSourceService.writeBackFromYjsrtzSave(ids);
        }
    }
}
