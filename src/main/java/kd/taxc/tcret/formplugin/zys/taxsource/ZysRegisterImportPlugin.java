/*
 * Validates batch-imported resource tax source registrations before saving, after the
 * license-checking base class's own beforeSave. For each bill with rows, a tax office and a start
 * date, it looks up the office by number to get its address. It then fetches the tax item
 * code-to-id map for the period from ZysService and rewrites each row's taxitem as an id
 * reference. A bill with an unknown office or an unknown item code gets a failure logged at its
 * start index and is removed from the list that goes on to save.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.tcret.business.zys.ZysService;

/**
 * @Description: 资源税税源登记批量导入
 */
public class ZysRegisterImportPlugin extends AbstractLicenseCheckBatchImportPlugin {

	@Override
	public String getAppId() {
		return "tcret";
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		validData(billdatas, logger);
	}

	private void validData(List<ImportBillData> billdatas, ImportLogger logger) {
		Iterator<ImportBillData> it = billdatas.iterator();
		while (it.hasNext()) {
			ImportBillData importBillData = it.next();
			int index = importBillData.getStartIndex();
			JSONObject data = importBillData.getData();
			JSONArray entryentity = (JSONArray) data.get("entryentity");
			// Bills without rows, tax office or start date stay in the list untouched and reach
			// save without this check.
			if (ObjectUtils.isEmpty(entryentity)) {
				continue;
			}
			JSONObject taxoffice = (JSONObject) data.get("taxoffice");
			Date startdate = data.getDate("startdate");
			Date enddate = data.getDate("enddate");
			if (taxoffice == null || startdate == null) {
				continue;
			}
			// 获取税务机关的地点
			QFilter taxorganFilter = new QFilter("number", "=", taxoffice.getString("number"));
			DynamicObject taxorgan = BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "id,taxorganaddress", new QFilter[]{taxorganFilter});
			if (taxorgan == null) {
				logger.log(index, String.format(ResManager.loadKDString("税务机关%1$s不存在，请修改。",
						"ZysRegisterImportPlugin_0", "taxc-tcret", new Object[0])
						, taxoffice.getString("number"))).fail();
				// Removing through the iterator drops the bill from the save without breaking the
				// loop.
				it.remove();
				continue;
			}
			// 根据有效期范围和税务机关查询对应的资源税税目
			Map<String, Long> taxitemMap = ZysService.findTaxitemMap(startdate, enddate, taxorgan.getLong("taxorganaddress"));
			for (int i = 0; i < entryentity.size(); i++) {
				JSONObject itemObj = entryentity.getJSONObject(i);
				JSONObject taxitem = (JSONObject) itemObj.get("taxitem");
				String taxItemNumber = taxitem != null ? taxitem.getString("code") : "";
				if (!taxitemMap.containsKey(taxItemNumber)) {
					logger.log(index, String.format(ResManager.loadKDString("税目%1$s不存在，请修改。",
							"ZysRegisterImportPlugin_1", "taxc-tcret", new Object[0])
							, taxItemNumber)).fail();
					it.remove();
					// The first unknown code ends the row loop. Rows before it were already
					// rewritten, but the whole bill is dropped.
					break;
				}
				// 处理数据格式
				JSONObject newObj = new JSONObject();
				newObj.put("importprop", "id");
				newObj.put("id", taxitemMap.get(taxItemNumber));
				itemObj.put("taxitem", newObj);
			}
		}
	}
}
