/*
 * On initialize, restores a QFilter from the serialized "adjustQFilter" custom parameter and
 * applies it to the bill list. The filter is set directly and also re-added on every set-filter
 * event, so the list shows only the matching adjustment records.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class TzAdjRecordShowFormPlugin extends AbstractFormPlugin {
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILLLISTAP);


        //接收传入的序列化过滤条件
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object adjustQFilter = customParams.get("adjustQFilter");
        // Requires the "adjustQFilter" parameter to be present; its string form must be a
        // serialized QFilter.
        QFilter filter = QFilter.fromSerializedString(adjustQFilter.toString());
        //按该过滤条件查询调整记录

        billList.addSetFilterListener(setFilterEvent -> {
            // Re-adding on each set-filter event keeps the restriction when the list rebuilds its
            // filter.
            setFilterEvent.addCustomQFilter(filter);
        });
        billList.setFilter(filter);
    }
}
