/*
 * Validates the rows of a batch import before handing the remaining rows to the standard import
 * save. Each row must name an existing, enabled tax office, looked up by the "group" number, and
 * must have a non-negative numeric "taxstandard". All problems for a row are collected into one
 * newline-separated message, and a row with any message is logged as failed and dropped.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 用于处理土地等级导入操作的插件
 */
public class LandLevelImportPlugin extends BatchImportPlugin {

	private static final String tabLine = "\n";

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Failing rows are removed through the iterator while looping, so super.save receives only
		// rows whose message stayed empty.
		Iterator<ImportBillData> it = rowdatas.iterator();
		while (it.hasNext()) {
			StringBuilder message = new StringBuilder();
			ImportBillData data = it.next();
			validBillData(data, message);
			if (StringUtils.isNotBlank(message.toString())) {
				logger.log(data.getStartIndex(), message.toString()).fail();
				it.remove();
			}
		}
		return super.save(rowdatas, logger);
	}

	private void validBillData(ImportBillData data, StringBuilder message) {
		// A missing "group" object and a number with no matching "bastax_taxorgan" record both
		// give the "does not exist" message. In the first case the number is printed as null.
		JSONObject taxoffice = data.getData().getJSONObject("group");
		Object taxofficeNumber = taxoffice == null ? null : taxoffice.get("number");
		DynamicObject orgObject = taxoffice == null ? null : BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "id,number,enable",
				new QFilter[] { new QFilter("number", "=", taxofficeNumber) });
		if (orgObject == null) {
			errorMsg(message, String.format(
					ResManager.loadKDString("税务机关数据不存在，编码“%s”。", "LandLevelImportPlugin_0", "taxc-tcret", new Object[0]),
					taxofficeNumber));
		} else if (orgObject.get("enable").equals("0")) {
			errorMsg(message,
					String.format(ResManager.loadKDString("税务机关未启用：编码“%s”。", "LandLevelImportPlugin_1",
							"taxc-tcret", new Object[0]), taxoffice.get("number")));
		}
		String taxstandard = data.getData().getString("taxstandard");
		boolean checkTaxstandard = this.checkNumeric(taxstandard,
				ResManager.loadKDString("税额标准（元/平方米）",
						"LandLevelImportPlugin_2", "taxc-tcret", new Object[0]),
				message);
		// Example: "1,250.5" passes the format check and is parsed as 1250.5. "-3" also passes the
		// format check but then fails the ≥ 0 rule.
		if (taxstandard != null && checkTaxstandard) {
			// 校验时允许千分位逗号，解析前同样去掉
			BigDecimal taxStandard = new BigDecimal(taxstandard.replaceAll(",", ""));
			if (taxStandard.compareTo(BigDecimal.ZERO) < 0) {
				errorMsg(message, ResManager.loadKDString("税额标准输入值要≥0。", "LandLevelImportPlugin_3", "taxc-tcret",
						new Object[0]));
			}
		}
	}

	private static void errorMsg(StringBuilder errors, String msg) {
		errors.append(msg).append(tabLine);
	}

	private boolean checkNumeric(String value, String fieldName, StringBuilder message) {
		if (value == null) {
			return true;
		}
		value = value.replaceAll(",", "");
		// After commas are stripped, the value must be an optional sign, digits, at most one dot
		// or digit, then more digits. So "12.50" and "-3" match, while "1.2.3", ".5" and an empty
		// string do not. A null value counts as valid.
		if (!value.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
			errorMsg(message,
					String.format(
							ResManager.loadKDString("%s：格式不正确", "LandLevelImportPlugin_4", "taxc-tcret", new Object[0]),
							fieldName));
			return false;
		}
		return true;
	}
}
