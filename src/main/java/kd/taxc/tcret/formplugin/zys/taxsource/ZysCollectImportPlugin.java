/*
 * Screens each row of a batch import of resource-tax return data and passes only the rows that
 * pass to the platform's save. save loads the enabled tax-source registrations and the deduction
 * policies once, then runs validBillData on each row. validBillData matches the row header to a
 * registration, swaps each entry's tax item code for that registration's item id, and checks the
 * entry's fields against its levy method and deduction policy. Every error for a row goes into one
 * shared StringBuilder, so a row with any text in it is logged as failed once with all of its
 * reasons.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.tcret.business.zys.ZysService;

/**
 * 资源税申报信息导入
 * 
 */
public class ZysCollectImportPlugin extends BatchImportPlugin {

	@SuppressWarnings("unchecked")
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		//查询可用的税源登记记录
		DynamicObjectCollection zysRegister = ZysService.queryZysRegisterEnable();
		//查询减免政策
		DynamicObjectCollection deductions = ZysService.queryTaxdeduction();
		// An explicit Iterator is used so that failed rows can be removed during the loop;
		// removing through the list inside a for-each loop would throw
		// ConcurrentModificationException.
		Iterator<ImportBillData> it = rowdatas.iterator();
		
		while (it.hasNext()) {
			// A new builder is made for each row, so one row's errors never make the next row
			// fail.
			StringBuilder message = new StringBuilder();
			ImportBillData importBillData = it.next();
			validBillData(importBillData, message, zysRegister, deductions);
			if (StringUtils.isNotBlank(message.toString())) {
				// The failure is logged against the row's start index in the import file.
				logger.log(importBillData.getStartIndex(), message.toString()).fail();
				it.remove();
			}
			// 导入的单据，数据源“datasource”字段标记为“线下导入”
			JSONObject data = importBillData.getData();
			// Every row's entries are tagged "import", including a row that was just removed; only
			// the rows left in rowdatas reach the save.
			JSONArray entryentity = data.getJSONArray("entryentity");
			for (int i = 0; i < entryentity.size(); i++) {
	        	JSONObject entry = entryentity.getJSONObject(i);
				entry.put("datasource", "import");
	        }
		}
		// The list now holds only rows whose message stayed blank.
		return super.save(rowdatas, logger);
	}

	/**
	 * 校验导入数据，错误信息追加到message中
	 */
	private void validBillData(ImportBillData importBillData, StringBuilder message,
							   DynamicObjectCollection zysRegister, DynamicObjectCollection deductions) {
		importBillData.getStartIndex();
		JSONObject data = importBillData.getData();
		JSONObject orgJsonObject = data.getJSONObject("org");
		JSONObject taxofficeJsonObject = data.getJSONObject("taxoffice");
		JSONObject taxsourceJsonObject = data.getJSONObject("taxsource");
		Date skssqq = data.getDate("skssqq");
		Date skssqz = data.getDate("skssqz");
		// If any of these five header values is missing, the method returns without writing a
		// message, so this check does not reject the row.
		if (orgJsonObject == null || taxofficeJsonObject == null || taxsourceJsonObject == null || skssqq == null
				|| skssqz == null) {
			return;
		}
		// A missing number becomes "" so that the equals calls in the matching stream below are
		// never made on null.
		String orgNumber = orgJsonObject.getString("number") != null ? orgJsonObject.getString("number") : "";
		// checkOrg writes into the same message, so any text it adds fails the row like the other
		// checks do.
		AbstractLicenseCheckBatchImportPlugin.checkOrg(orgNumber, message, "tcret");
		String taxofficeNumber = taxofficeJsonObject.getString("number") != null ? taxofficeJsonObject.getString("number") : "";
		String taxsourceNumber = taxsourceJsonObject.getString("number") != null ? taxsourceJsonObject.getString("number") : "";
		//匹配税源登记记录
		Optional<DynamicObject> result = zysRegister.stream().filter(obj -> orgNumber.equals(obj.getString("org.number"))
				&& taxofficeNumber.equals(obj.getString("taxoffice.number"))
				&& taxsourceNumber.equals(obj.getString("number"))).findFirst();
		// A registration matches only when the org number, tax office number and tax source number
		// all agree. When none matches, the method returns here and the entry checks are skipped.
		if(!result.isPresent()){
			message.append(String.format(ResManager.loadKDString("“税源编号”和“税源登记信息”中的“税务组织”、“税务机关”中不匹配。",
					"ZysCollectImportPlugin_1", "taxc-tcret", new Object[0])));
			return;
		}
		DynamicObject taxSource = result.get();
		//查询税源登记的征收项目
		DynamicObjectCollection zysRegisterEntry = ZysService.queryZysRegisterEntry(taxSource.getLong("id"));
		// When two register entries share a tax item code, the first one is kept.
		Map<String, Long> taxitemIdMap = zysRegisterEntry.stream().collect(Collectors.toMap(obj->obj.getString("entryentity.taxitem.code"), obj->obj.getLong("entryentity.taxitem.id"), (a, b) -> a));
		// Each entry is checked against the registration found above, and its error messages cite
		// i+1 as a 1-based row number.
		JSONArray entryentity = data.getJSONArray("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
        	JSONObject entry = entryentity.getJSONObject(i);
        	String levy = entry.getString("levy");  //计征方式: cjjz从价计征 cljz从量计征
			BigDecimal gjsl = entry.getBigDecimal("gjsl");
			BigDecimal jmsxssl = entry.getBigDecimal("jmsxssl");
			BigDecimal xse = entry.getBigDecimal("xse");
			BigDecimal gjje = entry.getBigDecimal("gjje");
			BigDecimal yzf = entry.getBigDecimal("yzf");
			BigDecimal jmsxse = entry.getBigDecimal("jmsxse");
			BigDecimal jzbl = entry.getBigDecimal("jzbl");
			JSONObject taxdeduction = entry.getJSONObject("taxdeduction");
			//征收项目，“征收项目代码”不存在于税源登记表中，则提示：税目不匹配。
			JSONObject taxitem = entry.getJSONObject("taxitem");
			String taxitemCode = taxitem != null && taxitem.getString("code") != null ? taxitem.getString("code") : "";
			// A known code replaces the entry's taxitem with {importprop: "id", id: <registered
			// id>}, so the import looks the item up by id rather than by code.
			if(StringUtils.isNotBlank(taxitemCode) && taxitemIdMap.containsKey(taxitemCode)) {
				JSONObject newObj = new JSONObject();
				newObj.put("importprop", "id"); // 设置导入属性
				newObj.put("id", taxitemIdMap.get(taxitemCode));
				entry.put("taxitem", newObj); // 设置ID属性
			} else {
				// This message gives the offending code instead of a row number. A blank code
				// reaches this point too.
				message.append(String.format(ResManager.loadKDString("税目%1$s和“税源登记信息”中的“税目”中不匹配。",
						"ZysCollectImportPlugin_9", "taxc-tcret", new Object[0]), taxitemCode));
			}
			//计征方式为从价计征时，无需填写准予扣减的外购应税产品购进数量、减免税销售数量
			if("cjjz".equals(levy) &&(checkField(gjsl)||checkField(jmsxssl))){
				// For example, levy "cjjz" with gjsl 5 gives this message, but gjsl 0 or an empty
				// gjsl passes, because checkField treats zero as not filled.
				message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，税目的计征方式为“从价计征”，无需填写“准予扣减的外购应税产品购进数量”、“减免税销售数量”。",
						"ZysCollectImportPlugin_2", "taxc-tcret", new Object[0]),i+1));
			}
			//计征方式为从量计征时，无需填写销售额、准予扣减的外购应税产品购进金额、准予扣除的运杂费、减免税销售额
			if("cljz".equals(levy) &&(checkField(xse)||checkField(gjje)||checkField(yzf)||checkField(jmsxse))){
				message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，税目的计征方式为“从量计征”，无需填写“销售额”、“准予扣减的外购应税产品购进金额”、“准予扣除的运杂费”、“减免税销售额”。",
						"ZysCollectImportPlugin_3", "taxc-tcret", new Object[0]),i+1));
			}
			//【减免政策代码】为空，则无需填写减免税销售额、减免税销售数量
			if (taxdeduction == null) {
				// Without a deduction policy, any nonzero reduced-tax amount or quantity is an
				// error.
				if(checkField(jmsxse) || checkField(jmsxssl)) {
					message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，“减免政策代码”为空，无需填写“减免税销售额”、“减免税销售数量”。",
							"ZysCollectImportPlugin_4", "taxc-tcret", new Object[0]),i+1));
				}
			} else {
				//【减免政策代码】不存在，或者税款所属期不在减免政策代码的生效时间内，
				//提示“单据体第*行，该减免政策代码无效，请重新填写。”
				String taxdeductionNumber = taxdeduction.getString("number");
				// A policy counts only if its number matches and ZysService.isEffectiveDate
				// accepts the return period against the policy's startdate and enddate. A policy
				// code that is unknown or out of date gets one message.
				Optional<DynamicObject> deductionResult = deductions.stream().filter(obj -> obj.getString("number").equals(taxdeductionNumber)
						&& ZysService.isEffectiveDate(skssqq, skssqz, obj.getDate("startdate"), obj.getDate("enddate"))).findFirst();
				if(!deductionResult.isPresent()) {
					message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，该“减免政策代码”无效，请重新填写。",
							"ZysCollectImportPlugin_5", "taxc-tcret", new Object[0]),i+1));
				}
				//录入【减免政策代码】，则【减免税销售额】为必填项（不为空），否则提示“单据体第*行，减免政策代码不为空时，须写【*名称*】的值。”
				if(jmsxse == null) {
					// These two checks test only for null, so 0 passes here even though checkField
					// would treat it as not filled.
					message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，“减免政策代码”不为空时，须写“减免税销售额”的值。",
							"ZysCollectImportPlugin_6", "taxc-tcret", new Object[0]),i+1));
				}
				//录入【减免政策代码】，则【减免税销售数量】为必填项（不为空），否则提示“单据体第*行，减免政策代码不为空时，须写【*名称*】的值。”
				if(jmsxssl == null) {
					message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，“减免政策代码”不为空时，须写“减免税销售数量”的值。",
							"ZysCollectImportPlugin_7", "taxc-tcret", new Object[0]),i+1));
				}
				List<String> taxNumbers = Lists.newArrayList("06049901", "06049902", "06049903");
				// These three codes are rejected even when they exist and are in effect, so such a
				// row can collect both this message and others.
				if(taxNumbers.contains(taxdeductionNumber)) {
					message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，该“减免政策代码”不可选择，请重新填写。",
							"ZysCollectImportPlugin_8", "taxc-tcret", new Object[0]),i+1));
				}
				//录入【减免政策代码】，则【减征比例】为必填项（不为空），减征比例取值范围：0＜减征比例≤1；否则提示“单据体第*行，已选择“减免政策代码”，请填写“*名称*”，取值范围：*取值范围*。”
				if(jzbl == null || jzbl.compareTo(BigDecimal.ZERO) <= 0 || jzbl.compareTo(BigDecimal.ONE) > 0) {
					// The range excludes 0 and includes 1. For example, 0.5 and 1 pass, while 0,
					// -0.1, 1.2 or an empty value fail.
					message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，已选择“减免政策代码”，请填写“减征比例”，取值范围：0＜减征比例≤1。",
							"ZysCollectImportPlugin_10", "taxc-tcret", new Object[0]),i+1));
				}
			}
        }
	}

	/**
	 * 判断字段是否填写
	 * @param field
	 * @return
	 */
	private boolean checkField(BigDecimal field){
		// Compared by value, so "0" and "0.00" both count as not filled.
		return field != null && BigDecimal.ZERO.compareTo(field) != 0;
	}

}
