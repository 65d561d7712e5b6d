/*
 * Customises the list of resource-tax source collection records. packageData shows the tax period
 * cell as start and end dates in the current user's date format. filterContainerInit pre-fills the
 * org.id common filter from the "orgid" show parameter. When the list is opened with non-blank
 * "orgid" and "taxType" parameters and taxType starts with "zys", setFilter limits rows to one
 * return id (plus 0), one org and one exact period.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 资源税税源采集列表：从纳税申报界面联动打开时，默认填充税务组织过滤条件，
 * 并按申报表、税务组织、税款所属期过滤数据。
 * 
 *
 */
public class ZysCollectListPlugin extends AbstractListPlugin {

	@Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        // 税款所属期
		if ("skssqq".equals(key)) {
			// The format comes from the current user's settings, so the same record can display
			// differently for different users.
			String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
			String skssqq = DateUtils.format(data.getDate("skssqq"), dataFormat);
			String skssqz = DateUtils.format(data.getDate("skssqz"), dataFormat);
			// The skssqq column cell shows both dates joined by a hyphen, such as "<start>-<end>".
			e.setFormatValue(skssqq + "-" + skssqz);
        }
    }
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		Map<String,Object> c = this.getView().getFormShowParameter().getCustomParams();
		Object org = c.get("orgid");
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn  filColumn : filterColumnList) {
	       // Only a common filter column on org.id gets a default. Nothing changes when no orgid
	       // was passed.
	       if (org != null && "org.id".equals(filColumn.getFieldName())) {
	    	   if(filColumn instanceof CommonFilterColumn) {
		    		filColumn.setDefaultValue(org.toString());
			   }
	       }
		}
	}

	/**
	 * 联动申报时，按申报表id（sbbid参数值或0）、税务组织、税款所属期过滤数据
	 * 
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		Map<String, Object> c = this.getView().getFormShowParameter().getCustomParams();
		List<QFilter> qFilters = e.getQFilters();
		// Both the linked-opening test and a taxType starting with "zys" are required before any
		// filter is added.
		if (isReverse(c) && String.valueOf(c.get("taxType")).startsWith("zys")) {
			if(c.get("sbbid") != null) {
				// The parameters are cast to String, and Long.parseLong throws
				// NumberFormatException if sbbid or orgid is not numeric.
				String sbbid = (String) c.get("sbbid");
				// sbbid 0 is always included, so records not yet bound to a return also show up.
				// With no sbbid, only those records appear.
				qFilters.add(new QFilter("sbbid", "in", Lists.newArrayList(Long.parseLong(sbbid), 0l)));
			} else {
				qFilters.add(new QFilter("sbbid", "=", 0l));
			}
			String orgid = (String) c.get("orgid");
			qFilters.add(new QFilter("org", "=", Long.parseLong(orgid)));
			String skssqq = (String) c.get("skssqq");
			String skssqz = (String) c.get("skssqz");
			// Both dates are matched with "=", so a record appears only when its period matches
			// exactly and does not merely overlap.
			qFilters.add(new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)));
			qFilters.add(new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz)));
		}
	}

	/**
	 * 是否从纳税申报界面联动打开
	 */
	private boolean isReverse(Map<String, Object> c) {
		// Both values must be non-blank, and this test alone counts as opening from the tax return
		// screen.
		String org = (String) c.get("orgid");
		String taxType = (String) c.get("taxType");
		if (StringUtil.isNotBlank(org) && StringUtil.isNotBlank(taxType)) {
			return true;
		} else {
			return false;
		}
	}

}
