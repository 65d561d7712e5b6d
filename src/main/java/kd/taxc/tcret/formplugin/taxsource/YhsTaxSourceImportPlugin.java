/*
 * Checks one imported stamp-tax source row and fills in its derived fields before the platform
 * saves it. importData reads the raw values from the data map, validates them in a fixed order,
 * and writes the derived values back into the same map. The order is: required fields, then the
 * organization's tax setup and licence, then the tax office and pay type, then the tax item
 * against the organization's stamp-tax card or rate table, then amounts, counterparty and
 * settlement fields, and finally a duplicate lookup. The first failing check adds a message to
 * importlogs and returns at once through the interface default. Exceptions are caught and logged
 * the same way.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 印花税导入预处理插件
 *
 */
public class YhsTaxSourceImportPlugin implements IImportPlugin {

    private static final Log logger = LogFactory.getLog(YhsTaxSourceImportPlugin.class);

    /**
     * 导入时不可用的减免性质代码
     */
    private final List<String> deductionList = Lists.newArrayList("09049901","09049902","09049903");

    /**
     * Mutates data in place, so a row that is rejected partway may already carry some derived keys
     * such as taxoffice or paytype.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        // The try also covers the casts and parses below, so a wrong value type in data ends in
        // the catch rather than escaping the import.
        try {
            // 组织
            JSONObject org = (JSONObject) data.get("org");
            // Stops at once because every later lookup needs the organization number.
            if (org == null) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写税务组织", "YhsTaxSourceImportPlugin_0", "taxc-tcret", new Object[]{})));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // Missing declaretype, vouchernum, skssqq and skssqz are only logged here, so one row
            // can collect several of these messages before the size check below returns.
            String declaretype = (String) data.get("declaretype");
            if (StringUtils.isEmpty(declaretype)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写申报期限类型", "YhsTaxSourceImportPlugin_1", "taxc-tcret", new Object[]{})));
            }
            String vouchernumStr = (String) data.get("vouchernum");
            if (StringUtils.isEmpty(vouchernumStr)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写应税凭证数量", "YhsTaxSourceImportPlugin_2", "taxc-tcret", new Object[]{})));
            }

            // 税目名称
            JSONObject taxitem = (JSONObject) data.get("taxitem");
            if (taxitem == null) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写税目", "YhsTaxSourceImportPlugin_3", "taxc-tcret", new Object[]{})));
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // 税款所属期.开始
            String skssqq = (String) data.get("skssqq");
            if (StringUtils.isEmpty(skssqq)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("税款所属期.开始", "YhsTaxSourceImportPlugin_4", "taxc-tcret", new Object[]{})));
            }
            // 税款所属期.结束
            String skssqz = (String) data.get("skssqz");
            if (StringUtils.isEmpty(skssqz)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("税款所属期.结束", "YhsTaxSourceImportPlugin_5", "taxc-tcret", new Object[]{})));
            }
            // 计税金额
            String calctaxamount = (String) data.get("calctaxamount");
            if (StringUtils.isEmpty(calctaxamount)) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请填写计税金额", "YhsTaxSourceImportPlugin_6", "taxc-tcret", new Object[]{})));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // Returns if any message has been logged. For example, an empty declaretype and an
            // empty skssqz give two messages and end here. Any entries importlogs already held on
            // entry also end the row here.
            if (importlogs.size() > 0) {
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // Resolves the organization number from the row to a bastax_taxorg record. Its org id
            // drives every later service call.
            DynamicObject bastaxTaxorg = QueryServiceHelper.queryOne("bastax_taxorg", "org,status,istaxpayer", new QFilter[]{new QFilter("org.number", QCP.equals, org.get("number"))});
            if (bastaxTaxorg == null) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“税务组织”数据不存在：编码“%s”。", "YhsTaxSourceImportPlugin_7", "taxc-tcret", new Object[]{}), org.get("number"))));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // Only isSuccess is checked. On failure the service's own message is logged as is.
            TaxResult<Boolean> taxResult = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(bastaxTaxorg.getLong("org"));
            if (!taxResult.isSuccess()) {
                importlogs.add(new ImportLogger.ImportLog(taxResult.getMessage()));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 该组织的许可是否激活
            boolean notAuthorize = LicenseCheckServiceHelper.check(bastaxTaxorg.getLong("org"), null, "tcret");
            // A true result from the licence check is treated as "not licensed for tcret".
            if (notAuthorize) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”组织的许可尚未激活。", "YhsTaxSourceImportPlugin_10", "taxc-tcret", new Object[0]), org.get("number"))));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 印花税0申报参数
            Boolean parameter = TcretSystemParamUtil.getZeroDeclare(bastaxTaxorg.getLong("org"));
            // Organizations set up for zero declaration reject imports. A null parameter would
            // throw on unboxing and reach the catch.
            if (parameter) {
                importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”组织的印花税为零申报，不支持引入。", "YhsTaxSourceImportPlugin_11", "taxc-tcret", new Object[0]), org.get("number"))));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 印花税卡片
            StringBuilder sb = new StringBuilder();
            // checkYhsCardEnable writes its reason into sb, and that text becomes the log message.
            if (!YhsUtils.checkYhsCardEnable(sb, bastaxTaxorg.getLong("org"))) {
                importlogs.add(new ImportLogger.ImportLog(sb.toString()));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 纳税主体
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(bastaxTaxorg.getLong("org")));
            // Takes the first tax main returned. An empty list throws here and reaches the catch.
            DynamicObject taxMain = result.getData().get(0);
            // 主管税务机关
            JSONObject taxoffice = (JSONObject) data.get("taxoffice");
            // With no tax office given, the tax main's office is used and paytype becomes "bdjn".
            if (taxoffice == null) {
                taxoffice = new JSONObject();
                taxoffice.put("importprop", "number");
                taxoffice.put("number", taxMain.getString("taxoffice.number"));
                data.put("taxoffice", taxoffice);
                data.put("paytype", "bdjn");
            } else {
                // A given office must exist in bastax_taxorgan with enable equal to "1".
                DynamicObject bastaxTaxorgan = QueryServiceHelper.queryOne("bastax_taxorgan", "enable", new QFilter[]{new QFilter("number", QCP.equals, taxoffice.get("number"))});
                if (bastaxTaxorgan == null) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税务机关数据不存在：编码“%s”。", "YhsTaxSourceImportPlugin_12", "taxc-tcret", new Object[0]), taxoffice.get("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                if (!"1".equals(bastaxTaxorgan.get("enable"))) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税务机关未启用：编码”%s“。", "YhsTaxSourceImportPlugin_13", "taxc-tcret", new Object[0]), taxoffice.get("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }

                // paytype is "bdjn" when the given office matches the tax main's office and "ydjn"
                // otherwise. If no tax main is found by number, paytype is left as the row set it.
                DynamicObject orgResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number")).getData();
                if (null != orgResult) {
                    if (orgResult.getString("taxoffice.number").equals(taxoffice.getString("number"))) {
                        data.put("paytype", "bdjn");
                    } else {
                        data.put("paytype", "ydjn");
                    }
                }

            }

            // 印花税税种卡片分录
            DynamicObjectCollection yhsentity = taxMain.getDynamicObjectCollection("yhsentity");

            // A non-numeric count throws here and lands in the catch, which rejects the row.
            Integer vouchernum = Integer.parseInt(vouchernumStr);
            // Both dates are parsed even for "acsb", because the comparisons and the duplicate
            // filter use them.
            Date skssqqDate = DateUtils.stringToDate(skssqq);
            Date skssqzDate = DateUtils.stringToDate(skssqz);

            String taxitemNumber = taxitem.getString("number");
            // Holds a placeholder until the "aqsb" branch replaces it. The later reads of isverify
            // and hdrate happen only under "aqsb", so they always see a real card entry.
            DynamicObject taxitemObj = new DynamicObject();
            // 按期申报
            if ("aqsb".equals(declaretype)) {
                // Keeps the card entries whose tax item number equals the row's tax item.
                List<DynamicObject> collect = yhsentity.stream().filter(s -> taxitemNumber.equals(s.get("taxrate.number"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect)) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”在印花税税种卡片中不存在。", "YhsTaxSourceImportPlugin_14", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // An entry matches only if its validity covers the whole period: effectivedate is
                // on or before skssqq, expirydate is on or after skssqz, and the entry's own
                // declaretype is "aqsb". The first match wins.
                Optional<DynamicObject> first = collect.stream()
                        .filter(s -> skssqqDate.compareTo(s.getDate("effectivedate")) >= 0 && skssqzDate.compareTo(s.getDate("expirydate")) <= 0 && "aqsb".equals(s.getString("declaretype")))
                        .findFirst();
                if (!first.isPresent()) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("印花税税种卡片中不存在当前属期生效的按期申报“%s”数据。", "YhsTaxSourceImportPlugin_15", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }

                // 校验税种卡片的缴纳期限与税款所属期是否相符
                taxitemObj = first.get();
                // The card entry's period value must fit the start and end dates, as judged by
                // DateUtils.validDateRange.
                if (!DateUtils.validDateRange(taxitemObj.getString("period"), skssqqDate, skssqzDate)) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("税目“%s”的税款所属期起止与印花税税种卡片中的缴纳期限不符。", "YhsTaxSourceImportPlugin_16", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }

                // For "aqsb", zero is accepted and only a negative amount is rejected. A
                // non-numeric amount throws and reaches the catch.
                if (BigDecimal.ZERO.compareTo(new BigDecimal(calctaxamount)) > 0) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("计税金额需要≥0。", "YhsTaxSourceImportPlugin_17", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // taxlimit and verifyrate are copied from the matched card entry.
                data.put("taxlimit", taxitemObj.get("period"));
                data.put("verifyrate", taxitemObj.get("hdrate"));

            }

            String voucherdate = (String) data.get("voucherdate");

            // 按次申报
            if ("acsb".equals(declaretype)) {
                QFilter numberFilter = new QFilter("number", QCP.equals, "001");
                // The rate table is chosen by skssqz. An end date on or after the cutoff literal
                // selects number "002", and anything earlier selects "001".
                if (skssqzDate.compareTo(DateUtils.stringToDate("2022-06-30")) >= 0) {
                    numberFilter = new QFilter("number", QCP.equals, "002");
                }
                QFilter subNumberFilter = new QFilter("entryentity.subnumber", QCP.equals, taxitemNumber);
                // The tax item must appear as a subnumber under the chosen rate table.
                if (!QueryServiceHelper.exists("tpo_tcsd_taxrate", new QFilter[]{numberFilter, subNumberFilter})) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”在印花税税目表中不存在。", "YhsTaxSourceImportPlugin_18", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // 按次申报 税款所属期需要一样
                if (!skssqq.equals(skssqz)) {
                    // The dates are compared as text, so both fields must be written identically,
                    // not merely name the same day.
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("按次申报的税目，税款所属期起止日期应相同。", "YhsTaxSourceImportPlugin_19", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // 按次申报 应税凭证书立日期 与 税款所属期 一致
                if (StringUtils.isNotEmpty(voucherdate) && !skssqz.equals(voucherdate)) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("按次申报的税源数据的“应税凭证书立日期”需要与所属税期保持一致，请修改。", "YhsTaxSourceImportPlugin_20", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // "acsb" rows always get taxlimit "single" and, unlike "aqsb", need an amount
                // strictly above zero.
                data.put("taxlimit", "single");
                if (BigDecimal.ZERO.compareTo(new BigDecimal(calctaxamount)) >= 0) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("按次申报，”计税金额“需大于0。", "YhsTaxSourceImportPlugin_21", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            }

            // No matching tax item returns null, and the get calls below then throw into the
            // catch.
            DynamicObject taxItemBase = QueryServiceHelper.queryOne("tpo_tcsd_taxrateentrytree", "id,taxrate,name", new QFilter[]{new QFilter("number", QCP.equals, taxitemNumber)});
            String vouchername = (String) data.get("vouchername");
            if (StringUtils.isEmpty(vouchername)) {
                data.put("vouchername", taxItemBase.get("name"));
            }
            // This sets the base rate. It is replaced by the subitem's value only when the tax
            // item number is "02001".
            data.put("taxrate", taxItemBase.get("taxrate"));

            // 子目名称
            JSONObject subtaxitem = (JSONObject) data.get("subtaxitem");
            DynamicObject subtaxitemObj = null;
            if (subtaxitem != null) {
                // A given subitem must exist in tpo_tcsd_bizdef_entry.
                subtaxitemObj = QueryServiceHelper.queryOne("tpo_tcsd_bizdef_entry", "id,number,parent,value", new QFilter[]{new QFilter("number", QCP.equals, subtaxitem.get("number"))});
                if (subtaxitemObj == null) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“%s”在印花税子目表中不存在。", "YhsTaxSourceImportPlugin_23", "taxc-tcret", new Object[0]), subtaxitem.get("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }

                // 校验子目和税目关系
                DynamicObject queryOne = QueryServiceHelper.queryOne("tpo_tcsd_bizdef_entry", "number", new QFilter[]{new QFilter("id", QCP.equals, subtaxitemObj.get("parent"))});
                // The subitem's parent is read from the same entity, and its number must equal the
                // row's tax item number.
                if (queryOne == null || !taxitemNumber.equals(queryOne.get("number"))) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("子目与税目不匹配，子目“%1$s”不属于税目“%2$s”。", "YhsTaxSourceImportPlugin_24", "taxc-tcret", new Object[0]), subtaxitem.get("number"), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                if ("02001".equals(taxitemNumber)) {
                    data.put("taxrate", subtaxitemObj.get("value"));
                }
            }

            // Runs after the "acsb" equality check, so a blank voucher date simply takes skssqz.
            if (StringUtils.isEmpty(voucherdate)) {
                data.put("voucherdate", skssqz);
            }

            // "acsb" rows always keep "aqhz". "aqsb" rows switch to "hdzs" only when the card
            // entry has isverify set.
            String taxation = "aqhz";
            if ("aqsb".equals(declaretype)) {
                if (taxitemObj.getBoolean("isverify")) {
                    // 按期申报的税目在税种卡片中需要核定时，征收方式取“核定征收”，否则取“按期汇总”
                    taxation = "hdzs";
                }
            }

            data.put("taxation", taxation);
            data.put("datasource", "import");
            // For example, an amount of 10000 with "hdzs" and hdrate 0.7 gives a verifybasis of
            // 7000.00, rounded half-up to two places. Without "hdzs", the amount is used unscaled.
            BigDecimal verifybasis = new BigDecimal(calctaxamount);
            if ("hdzs".equals(taxation)) {
                verifybasis = verifybasis.multiply(taxitemObj.getBigDecimal("hdrate")).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            data.put("verifybasis", verifybasis.toString());

            // 应纳税额
            String taxrate = (String) data.get("taxrate");
            if (StringUtils.isNotEmpty(taxrate)) {
                // taxrate may be plain or per-mille. For example, "0.3‰" becomes 0.3 and is
                // divided by 1000 to 0.0003, and 0.0003 × 7000.00 gives ynse 2.10.
                String replace = taxrate.replace("‰", "");
                BigDecimal bigDecimal = new BigDecimal(replace);
                if (taxrate.contains("‰")) {
                    // Dividing by 1000 always terminates, so the exact BigDecimal divide cannot
                    // throw here.
                    bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));
                }
                // If taxrate is empty, ynse is not written at all.
                BigDecimal multiply = bigDecimal.multiply(verifybasis == null ? BigDecimal.ZERO : verifybasis).setScale(2, BigDecimal.ROUND_HALF_UP);
                data.put("ynse", multiply.toString());
            }
            // 减免代码
            JSONObject deductioncode = (JSONObject) data.get("deductioncode");
            DynamicObject deductionObj = null;
            if (deductioncode != null) {
                QFilter q1 = new QFilter("number", QCP.equals, deductioncode.getString("number"));
                // The code must exist in tpo_taxdeduction with taxcategory 8.
                QFilter q2 = new QFilter("taxcategory", QCP.equals, 8L);
                deductionObj = QueryServiceHelper.queryOne("tpo_taxdeduction", "id", new QFilter[]{q1, q2});
                if (deductionObj == null) {
                    importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("“减免政策代码%s”不存在。", "YhsTaxSourceImportPlugin_25", "taxc-tcret", new Object[0]), deductioncode.getString("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // Codes in deductionList are refused even when they exist.
                if (deductionList.contains(deductioncode.getString("number"))) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("未查询到可用的“减免性质代码”。", "YhsTaxSourceImportPlugin_29", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            }

            // With a count of 0 or 1, the three counterparty fields must be all filled or all
            // absent. Any other count, negatives included, clears them.
            if (vouchernum == 1 || vouchernum == 0) {
                if (data.get("dfslrmc") == null && data.get("dfslrnssbh") == null && data.get("dfslrsjje") == null) {
                    // 不处理
                } else if (data.get("dfslrmc") == null || data.get("dfslrnssbh") == null || data.get("dfslrsjje") == null) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("“对方书立人名称”、“对方书立人纳税识别号（统一社会信用代码）”、“对方书立人涉及金额”需要同时填写。", "YhsTaxSourceImportPlugin_26", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            } else {
                data.put("dfslrmc", null);
                data.put("dfslrnssbh", null);
                data.put("dfslrsjje", null);
            }

            Object actualsettledate = data.get("actualsettledate");
            // An absent key defaults to "0". A key present with a null value is returned as null,
            // and the constructor then throws into the catch.
            String actualsettleamountStr = (String) data.getOrDefault("actualsettleamount","0");
            BigDecimal actualsettleamount = new BigDecimal(actualsettleamountStr);
            // The settlement date and a positive amount go together: a date with an amount of 0 or
            // less fails here, a positive amount without a date fails next, and neither present
            // passes.
            if (actualsettledate != null && BigDecimal.ZERO.compareTo(actualsettleamount) >= 0) {
                // 当实际结算日期不为空时，实际结算金额应大于0
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当实际结算日期不为空时，实际结算金额应大于0。", "YhsTaxSourceHandAddFormPlugin_32", "taxc-tcret", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            if (actualsettleamount.compareTo(BigDecimal.ZERO) > 0 && actualsettledate == null) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("请按要求填写“实际结算日期”。", "YhsTaxSourceHandAddFormPlugin_33", "taxc-tcret", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // A positive amount needs at least one voucher. For example, an amount of 500 with a
            // count of 0 is rejected.
            if (new BigDecimal(calctaxamount).compareTo(BigDecimal.ZERO) > 0 && vouchernum < 1) {
                importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("当计税金额大于0时，应税凭证数量应大于等于1。", "YhsTaxSourceHandAddFormPlugin_34", "taxc-tcret", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // 按期申报不允许新增重复税源
            if ("aqsb".equals(declaretype)) {
                QFilter q1 = new QFilter("org", QCP.equals, bastaxTaxorg.get("org"));
                QFilter q2 = new QFilter("taxitem", QCP.equals, taxItemBase.get("id"));
                // 0L stands for "no subitem", so a row without a subitem only matches existing
                // sources that also have none. The same applies to deductioncode below.
                QFilter q3 = new QFilter("subtaxitem", QCP.equals, 0L);
                if (subtaxitemObj != null) {
                    q3 = new QFilter("subtaxitem", QCP.equals, subtaxitemObj.get("id"));
                }
                QFilter q4 = new QFilter("taxation", QCP.equals, taxation);
                QFilter q5 = new QFilter("skssqq", QCP.equals, skssqqDate);
                QFilter q6 = new QFilter("skssqz", QCP.equals, skssqzDate);
                QFilter q7 = new QFilter("deductioncode", QCP.equals, 0L);
                if (deductionObj != null) {
                    q7 = new QFilter("deductioncode", QCP.equals, deductionObj.get("id"));
                }
                QFilter q8 = new QFilter("declaretype", QCP.equals, "aqsb");
                // Uses taxoffice after any defaulting above, so a row that defaulted its office is
                // compared against the tax main's office.
                QFilter q9 = new QFilter("taxoffice.number", QCP.equals, taxoffice.getString("number"));
                boolean exists = QueryServiceHelper.exists("tcret_yhs_tax_source_info", new QFilter[]{q1, q2, q3, q4, q5, q6, q7, q8, q9});

                if (exists) {
                    importlogs.add(new ImportLogger.ImportLog(ResManager.loadKDString("税源已存在，请直接修改已有的税源数据，不支持新增重复税源。", "YhsTaxSourceImportPlugin_27", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            }

            // Reached only when every check passed.
            data.put("sbbbillno", ResManager.loadKDString("未生成申报表", "YhsTaxSourceImportPlugin_28", "taxc-tcret", new Object[0]));
        } catch (Exception e) {
            // Any exception thrown above, such as an unparseable number or date or an empty
            // lookup, ends here. It is written to the server log and added to importlogs, so
            // the row is rejected by the default return below.
            logger.error("yhs taxsource import param error:", e);
            importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("导入数据处理异常：%s", "YhsTaxSourceImportPlugin_30", "taxc-tcret", new Object[0]), e.getMessage())));
        }

        // Both the passing path and the catch path end here with data as modified above.
        return IImportPlugin.super.importData(data, option, importlogs);
    }

}
