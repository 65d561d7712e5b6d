/*
 * Formats the list cells for two validity periods and presets the organization filter. When a row
 * is packaged, packageData handles only the two start-date columns, merging each start date with
 * its matching end date into one "start~end" text in the current user's date format. When the
 * filter panel initializes, filterContainerInit gives the common organization filter a default
 * organization based on the current user and organization.
 */
package kd.taxc.tcret.formplugin.taxsource.watersource;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 水资源基础数据明细列表plugin
 */
public class WaterSourceInfoListPlugin extends AbstractListPlugin {

	 @Override
	    public void packageData(PackageDataEvent e) {
	        // Only the start columns are rewritten, so each start cell shows the whole period and
	        // the end columns keep their own values.
	        DynamicObject data = e.getRowData();
	        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
	        
	        // 许可证有效期（起）
	        if ("qsxkyxqq".equals(columnDesc.getKey())) {
	            String skssqq;
	            String skssqz;
	            // The date format is looked up per user on every cell, so both dates follow the
	            // current user's preference.
	            long userId = RequestContext.get().getCurrUserId();
	            String dataFormat = InteServiceHelper.getDateFormat(userId);
	            skssqq = data.getDate("qsxkyxqq") == null ? "" : DateUtils.format(data.getDate("qsxkyxqq"), dataFormat);
	            skssqz = data.getDate("qsxkyxqz") == null ? "" : DateUtils.format(data.getDate("qsxkyxqz"), dataFormat);
	            // When both dates are missing the cell is blank. When only one is set, the other
	            // side of "~" stays empty, so a missing end gives the start date with a trailing
	            // tilde.
	            if (StringUtils.isEmpty(skssqq) && StringUtils.isEmpty(skssqz)) {
	                e.setFormatValue("");
	            } else {
	                e.setFormatValue(skssqq + "~" + skssqz);
	            }
	        }
	        // 使用有效期（起）
	        if ("syyxqq".equals(columnDesc.getKey())) {
	            String skssqq;
	            String skssqz;
	            long userId = RequestContext.get().getCurrUserId();
	            String dataFormat = InteServiceHelper.getDateFormat(userId);
	            // Same merging as the licence period, using the usage start and end fields.
	            skssqq = data.getDate("syyxqq") == null ? "" : DateUtils.format(data.getDate("syyxqq"), dataFormat);
	            skssqz = data.getDate("syyxqz") == null ? "" : DateUtils.format(data.getDate("syyxqz"), dataFormat);
	            if (StringUtils.isEmpty(skssqq) && StringUtils.isEmpty(skssqz)) {
	                e.setFormatValue("");
	            } else {
	                e.setFormatValue(skssqq + "~" + skssqz);
	            }
	        }

	    }

	 @Override
	 public void filterContainerInit(FilterContainerInitArgs args) {
	     List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
	     for (FilterColumn column : filterColumnList) {
	         // Only the organization-name column gets a default. Other common filter columns keep
	         // their defaults.
	         if ("org.name".equals(column.getFieldName())) {
	             // 根据用户获取组织权限
	             long currUserId = RequestContext.get().getCurrUserId();
	             long currOrgId = RequestContext.get().getOrgId();
	             // OrgCheckUtil picks the default organization from the current organization, the
	             // user and the view. A null result leaves the filter without a default.
	             Long orgid = OrgCheckUtil.setDefaultOrg(Long.valueOf(currOrgId), Long.valueOf(currUserId), getView());
	             if (orgid != null) {
	                 // 设置组织默认值
	                 column.setDefaultValues(new Object[]{String.valueOf(orgid)});
	             }
	         }
	     }
	}
}
