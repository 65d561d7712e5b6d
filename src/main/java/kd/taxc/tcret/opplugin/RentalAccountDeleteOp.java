/*
 * Runs inside the delete transaction: for each deleted record it finds one rental-levy ledger row
 * linked by rentid, then deletes every ledger and adjustment-detail row sharing that row's org and
 * tax period.
 */
package kd.taxc.tcret.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

//删除时同步删除同组织、同所属期的从租计征台账和调账明细
public class RentalAccountDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The record id is compared as a string, since rentid is matched against its text
            // form.
            QFilter qFilter = new QFilter("rentid","=", dataEntity.get("id")+"");
            DynamicObject one = QueryServiceHelper.queryOne("tcret_zjcj_accdet", "skssqq,skssqz,org", new QFilter[]{qFilter});
            if (null!=one) {
                Long org = one.getLong("org");
                Date skssqq = one.getDate("skssqq");
                Date skssqz = one.getDate("skssqz");
                QFilter qFilter2 = new QFilter("org","=",org);
                QFilter qFilter3 = new QFilter("skssqq","=",skssqq);
                QFilter qFilter4 = new QFilter("skssqz","=",skssqz);
                // Deletes by org and period, not by rentid, so every ledger row of that period
                // goes.
                DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{qFilter2,qFilter3,qFilter4});
                DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{qFilter2,qFilter3,qFilter4});
            }
        }
    }
}
