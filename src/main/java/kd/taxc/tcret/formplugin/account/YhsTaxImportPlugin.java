/*
 * Validates each imported stamp-duty ledger row before the platform's batch save, and fills
 * derived fields into rows that pass. save walks the rows and has validBillData collect every
 * problem for a row into one newline-separated message. It logs that message against the row's
 * start index and drops the row, so only rows without errors reach super.save. Validation checks
 * the organization's tax main record and stamp-duty card, the tax office, dates, amounts,
 * sub-items and deduction codes against stored data, and keeps going after most failures so a row
 * reports all its errors at once. setDefaultData runs only when a row's message is still blank,
 * and sets tax rate, period type, pay type and levy method.
 */
package kd.taxc.tcret.formplugin.account;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(YhsTaxImportPlugin.class);
    /**
     * Used as the taxcategory filter when querying tpo_taxdeduction for deduction codes.
     */
    public static final Long YHS = 8L;
    /**
     * Appended after every error by errorMsg, so a row's message lists one error per line.
     */
    private static final String tabLine = "\n";

    /**
     * Deduction codes that fail a row even when they exist in tpo_taxdeduction for this category.
     */
    private final List<String> deductionList = Lists.newArrayList("09049901", "09049902", "09049903");

    /**
     * Removes rows through the iterator, so failed rows leave the same list that is then handed to
     * the parent save. A row fails whenever validBillData leaves any non-blank text in its
     * message.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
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

    /**
     * Appends one line per problem instead of stopping at the first. The exception is a missing
     * tax main record for the org: it returns at once, because orgId and every later lookup depend
     * on that record. Defaults are written to the row only if nothing was appended.
     */
    private void validBillData(ImportBillData data, StringBuilder message) {
        String declaretype, skssqq, skssqz, vouchernum, calctaxamount, voucherdate;

        JSONObject org = data.getData().getJSONObject("org");
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number"));
        if (!taxResult.isSuccess()) {
            errorMsg(message, taxResult.getMessage());
            return;
        }
        DynamicObject orgObject = taxResult.getData();
        // The tax organization's id keys the zero-declare parameter, the card-enable check and the
        // stamp-duty card lookup below.
        long orgId = orgObject.getDynamicObject("taxorg").getLong("id");
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
        String orgname = OrgUtils.getOrgNameById(orgObject.getDynamicObject("orgid").getString("id"));
        // A zero-declare org is reported but validation continues, so the row's other errors still
        // appear in the same message.
        if (zeroDeclare) {
            errorMsg(message, String.format(ResManager.loadKDString("“%s”组织的印花税为零申报，不能生成台账。", "YhsTaxImportPlugin_0", "taxc-tcret",
                    new Object[]{}), orgname));
        }

        StringBuilder sb = new StringBuilder();
        if (!YhsUtils.checkYhsCardEnable(sb,orgId)) {
            errorMsg(message, sb.toString());
        }

        //校验税务机关是否存在且已启用
        JSONObject taxoffice = data.getData().getJSONObject("taxoffice");
        if (taxoffice != null) {
            // The tax office must match a bastax_taxorgan record by number with enable equal to
            // "1". A row without a taxoffice object skips this check.
            boolean isexist = QueryServiceHelper.exists("bastax_taxorgan", new QFilter[]{new QFilter("number", "=", taxoffice.get("number")).and(new QFilter("enable", "=", "1"))});
            if (!isexist) {
                errorMsg(message, ResManager.loadKDString("税务机关不存在。", "YhsTaxImportPlugin_1", "taxc-tcret", new Object[]{}));
            }
        }

        vouchernum = data.getData().getString("vouchernum");
        if (!StringUtils.isNumeric(vouchernum)) {
            errorMsg(message, ResManager.loadKDString("“应税凭证数量”：格式不正确，必须为自然数。", "YhsTaxImportPlugin_2", "taxc-tcret", new Object[]{}));
        }

        declaretype = data.getData().getString("declaretype");
        if (StringUtil.isBlank(declaretype)) {
            errorMsg(message, ResManager.loadKDString("“申报期限类型”不能为空。", "YhsTaxImportPlugin_4", "taxc-tcret", new Object[]{}));
        }

        JSONObject taxitem = data.getData().getJSONObject("taxitem");

        // Null when the org has no stamp-duty record or the query fails. Every card-based check
        // below is then skipped rather than failed.
        DynamicObjectCollection yhsEntity = getYhsEntity(orgId);

        // Only per-period declarations (aqsb) need the tax item to be on the org's card; other
        // declare types are not checked against it here.
        if (yhsEntity != null && "aqsb".equals(declaretype)) {
            // 获取当前组织下的印花税卡片
            Optional<DynamicObject> exists = yhsEntity.stream().filter(s -> s.getDynamicObject("taxrate").get("number").equals(taxitem.get("number"))).findFirst();
            if (!exists.isPresent()) {
                errorMsg(message, String.format(ResManager.loadKDString("“%s”在印花税税种卡片中不存在。", "YhsTaxImportPlugin_3", "taxc-tcret",
                        new Object[]{}), taxitem.get("number")));
            }
        }

        skssqq = data.getData().getString("skssqq");
        skssqz = data.getData().getString("skssqz");
        //日期格式的校验
        Date startDate = checkDate(skssqq, ResManager.loadKDString("税款所属期起", "YhsTaxImportPlugin_5", "taxc-tcret", new Object[]{}), message);
        Date endDate = checkDate(skssqz, ResManager.loadKDString("税款所属期止", "YhsTaxImportPlugin_6", "taxc-tcret", new Object[]{}), message);

        //判断当前组织下印花税卡片的税率信息是否存在
        if ("aqsb".equals(declaretype) && startDate != null && endDate != null && yhsEntity != null) {
            // 获取当前组织下的印花税卡片
            Optional<DynamicObject> exists = yhsEntity.stream().filter(s -> s.getDynamicObject("taxrate").get("number").equals(taxitem.get("number"))).findFirst();
            if (exists.isPresent()) {
                DynamicObject object = exists.get();
                boolean include = includeTime(startDate, endDate, (Date) object.get("effectivedate"), (Date) object.get("expirydate"));
                boolean temp = DateUtils.validDateRange(object.get("period").toString(), startDate, endDate);
                if (!include || !temp) {
                    errorMsg(message, String.format(ResManager.loadKDString("当前税款所属期印花税税目信息“%s”不存在，请先在基础设置进行维护税种信息。", "YhsTaxImportPlugin_7", "taxc-tcret", new Object[]{}), ((DynamicObject) object.get("taxrate")).getString("name")));
                }
            }
        }


        JSONObject subtaxitem = data.getData().getJSONObject("subtaxitem");
        DynamicObject[] yhssubitementity;
        if (subtaxitem != null) {
            // Loads all sub-item definitions with no filter and searches them in memory by number.
            // A found sub-item must also have a parent whose number equals the row's tax item
            // number.
            yhssubitementity = BusinessDataServiceHelper.load("tpo_tcsd_bizdef_entry", "id,number,parent", new QFilter[]{});
            if (yhssubitementity != null) {
                Optional<DynamicObject> exists = Arrays.stream(yhssubitementity).filter(s -> s.get("number").equals(subtaxitem.get("number"))).findFirst();
                if (!exists.isPresent()) {
                    errorMsg(message, String.format(ResManager.loadKDString("“%s”在印花税子目表中不存在。", "YhsTaxImportPlugin_8", "taxc-tcret", new Object[]{}), subtaxitem.get("number")));
                } else {
                    if (!exists.get().getDynamicObject("parent").get("number").equals(taxitem.get("number"))) {
                        errorMsg(message, String.format(ResManager.loadKDString("子目与税目不匹配，子目“%1$s”不属于税目“%2$s”。", "YhsTaxImportPlugin_9", "taxc-tcret", new Object[]{}), subtaxitem.get("number"), taxitem.get("number")));
                    }
                }
            }
        } else {
            // compareTo < 0 means the period start is strictly after
            // YhsUtils.YHS_NEW_VERSION_DATE. From then on, tax item 02001 needs a sub-item, and
            // setDefaultData reads that item's rate from the sub-item.
            if (startDate != null && YhsUtils.YHS_NEW_VERSION_DATE.compareTo(startDate) < 0 && taxitem.get("number").equals("02001")) {
                errorMsg(message, ResManager.loadKDString("产权转移书据的子目不能为空。", "YhsTaxImportPlugin_10", "taxc-tcret", new Object[]{}));
            }
        }


        voucherdate = data.getData().getString("voucherdate");
        // Only the format of voucherdate is checked; its parsed value is discarded.
        if (voucherdate != null) {
            checkDate(voucherdate, ResManager.loadKDString("应税凭证书立日期", "YhsTaxImportPlugin_11", "taxc-tcret", new Object[]{}), message);
        }

        calctaxamount = data.getData().getString("calctaxamount");
        // A null amount passes this format check, and the per-transaction branch below reports
        // null as its own error.
        boolean amountValid = checkNumeric(calctaxamount, ResManager.loadKDString("计税金额", "YhsTaxImportPlugin_12", "taxc-tcret", new Object[]{}), message);

        // Per-transaction declarations (acsb) need a positive amount and a single day, with start
        // date, end date and voucher date identical. The dates are compared as raw strings, so a
        // zero-padded month and an unpadded one differ even if both parse.
        if ("acsb".equals(declaretype)) {
            // 千分位逗号已由格式校验放行，转换前去掉
            if (calctaxamount == null || (amountValid && BigDecimal.ZERO.compareTo(new BigDecimal(calctaxamount.replaceAll(",", ""))) >= 0)) {
                errorMsg(message, ResManager.loadKDString("按次申报时，“计税金额”必须大于0，请修改。", "YhsTaxImportPlugin_13", "taxc-tcret",
                        new Object[]{}));
            }
            if (!Objects.equals(skssqq, voucherdate)) {
                errorMsg(message, ResManager.loadKDString("按次申报的税源数据的“应税凭证书立日期”需要与所属税期保持一致，请修改。", "YhsTaxImportPlugin_14", "taxc-tcret",
                        new Object[]{}));
            }

            if (!Objects.equals(skssqq, skssqz)) {
                errorMsg(message, ResManager.loadKDString("按次申报的税款所属期起止需要保持一致，请修改。", "YhsTaxImportPlugin_15", "taxc-tcret",
                        new Object[]{}));
            }
        }
        JSONObject deductioncode = data.getData().getJSONObject("deductioncode");
        DynamicObjectCollection deductioncodeentity;
        if (deductioncode != null) {
            // Only codes whose taxcategory is YHS are candidates, so a code from another tax
            // category is reported as not existing.
            deductioncodeentity = QueryServiceHelper.query("tpo_taxdeduction", "id,number,taxcategory", new QFilter[]{new QFilter("taxcategory", "=", YHS)});
            if (deductioncodeentity != null) {
                Optional<DynamicObject> exists = deductioncodeentity.stream().filter(s -> s.get("number").equals(deductioncode.get("number"))).findFirst();
                if (!exists.isPresent()) {
                    errorMsg(message, String.format(ResManager.loadKDString("“减免政策代码”“%s”不存在。", "YhsTaxImportPlugin_16", "taxc-tcret", new Object[]{}), deductioncode.get("number")));
                }
            }
            // This runs even when the code exists, so any code in deductionList fails the row.
            if (deductionList.contains(deductioncode.getString("number"))) {
                errorMsg(message, String.format(ResManager.loadKDString("未查询到可用的“减免性质代码”。", "YhsTaxImportPlugin_19", "taxc-tcret", new Object[]{}), deductioncode.get("number")));
            }
        }

        if (StringUtils.isBlank(message.toString())) {
            setDefaultData(data, taxitem, subtaxitem, org, taxoffice, startDate, endDate,orgObject.getDynamicObject("orgid"));
        }
    }

    /**
     * Returns the yhsentity rows of the first record returned for the org. Returns null when the
     * id is null or the query fails or comes back empty.
     */
    private static DynamicObjectCollection getYhsEntity(Long orgid) {
        if (orgid == null) return null;
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgid));
        if (!taxResult.isSuccess() || !EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            return null;
        }
        DynamicObject data = taxResult.getData().get(0);
        return data.getDynamicObjectCollection("yhsentity");
    }

    /**
     * Parses the text as yyyy-MM-dd with SimpleDateFormat, which is lenient by default and rolls
     * values such as month 13 over instead of failing. checkLeapYear then reparses the same text
     * with java.time to catch those. A date that fails only that second check is still returned,
     * and its error is already in message.
     */
    private Date checkDate(String dateStr, String fieldName, StringBuilder message) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String format = "yyyy-MM-dd";
        SimpleDateFormat df = new SimpleDateFormat(format);
        Date date;
        try {
            date = df.parse(dateStr);
        } catch (ParseException e) {
            errorMsg(message, String.format(
                    ResManager.loadKDString("“%s”:日期格式错误,正确格式为: YYYY-MM-DD。", "YhsTaxImportPlugin_17", "taxc-tcret", new Object[0])
                    , fieldName));
            return null;
        }
        checkLeapYear(dateStr, format, fieldName, message);
        return date;
    }

    /**
     * 闰年校验
     */
    private static void checkLeapYear(String dateStr, String format, String fieldName, StringBuilder message) {
        //闰年校验
        try {
            // The java.time formatter uses SMART resolution. An out-of-range month, or a month or
            // day written with one digit, throws and is reported by the catch. A day of 29 to 31
            // is instead clamped to the month's last day, so February 29 in a non-leap year parses
            // to February 28 without error. The suffix check below reports that case.
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            //不是闰年 2月29天
            if (!localDate.isLeapYear() && dateStr.endsWith("-02-29")) {
                errorMsg(message, String.format(
                        ResManager.loadKDString("“%s”:日期格式错误,正确格式为: YYYY-MM-DD。", "YhsTaxImportPlugin_17", "taxc-tcret", new Object[0])
                        , fieldName));
            }
        } catch (Exception e) {
            errorMsg(message, String.format(
                    ResManager.loadKDString("“%s”:日期格式错误,正确格式为: YYYY-MM-DD。", "YhsTaxImportPlugin_17", "taxc-tcret", new Object[0])
                    , fieldName));
        }
    }

    /**
     * Strips thousands separators, then accepts an optional sign, at least one leading digit and
     * an optional decimal part. Example: "-1,234.50" passes as "-1234.50", while ".5", "1.2.3" and
     * an empty string fail. Null returns true, so callers handle a missing value themselves.
     */
    private boolean checkNumeric(String value, String fieldName, StringBuilder message) {
        if (value == null) {
            return true;
        } else {
            value = value.replaceAll(",", "");
            if (!value.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
                errorMsg(message, String.format(ResManager.loadKDString("%s：格式不正确", "YhsTaxImportPlugin_18", "taxc-tcret", new Object[]{}), fieldName));
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * 判断两个日期范围的包含关系
     */
    private boolean includeTime(Date effectivestart, Date effectiveend, Date validfrom, Date expired) {
        // Tests whether the declared period [effectivestart, effectiveend] lies within the card
        // entry's validity [validfrom, expired], inclusive at both ends. Bounds are compared as
        // whole days, and a bound that formats to blank text counts as absent.
        LocalDate startDate1 = formatDate(DateUtils.format(effectivestart));
        LocalDate endDate1 = formatDate(DateUtils.format(effectiveend));

        LocalDate startDate2 = formatDate(DateUtils.format(validfrom));
        LocalDate endDate2 = formatDate(DateUtils.format(expired));
        // 任一起始日期为空时不做限制
        if (Objects.isNull(startDate1) || Objects.isNull(startDate2)) {
            return true;
        }

        if (Objects.isNull(endDate2)) {  //没有失效日期时只比较起始日期
            // Example: with no expiry date, a period starting on the effective date or any later
            // day is included, whatever its end.
            return startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2);
        }


        // 有失效日期而所属期止为空时不包含
        if (Objects.isNull(endDate1) && Objects.nonNull(endDate2)) {
            return false;
        }


        // 比较逻辑：
        // 1. startDate1 >= startDate2 (日期1的起始日期不早于日期2)
        // 2. endDate2 >= endDate1 (日期2的结束日期不早于日期1)
        return (startDate1.isAfter(startDate2) || startDate1.isEqual(startDate2)) &&
                (endDate2.isAfter(endDate1) || endDate1.isEqual(endDate2));
    }


    /**
     * 将日期字符串转换为 LocalDate
     */
    private LocalDate formatDate(String date) {
        // Blank text maps to null, which includeTime treats as an absent bound. Any other text
        // must be an ISO yyyy-MM-dd date, or LocalDate.parse throws.
        if (StringUtils.isBlank(date)) {
            return null;
        }
        return LocalDate.parse(date);

    }

    /**
     * Writes derived fields into the row's JSON and is called only for rows without validation
     * errors. orgId here is the org's orgid object, which YhsUtils.getTaxItem receives below.
     */
    private void setDefaultData(ImportBillData data, JSONObject taxitem, JSONObject subtaxitem, JSONObject org, JSONObject taxoffice, Date startDate, Date endDate, DynamicObject orgId) {
        data.getData().put("datasource", "import");

        //税率处理
        //税目02001取子目的税率，其他税目取税目的税率
        DynamicObject taxitemObject = QueryServiceHelper.queryOne("tpo_tcsd_taxrateentry", "id,taxrate", new QFilter[]{new QFilter("number", "=", taxitem.get("number"))});
        if (taxitem.get("number").equals("02001")) {
            DynamicObject subtaxitemObject = QueryServiceHelper.queryOne("tpo_tcsd_bizdef_entry", "id,value", new QFilter[]{new QFilter("number", "=", subtaxitem.get("number"))});
            data.getData().put("taxrate", subtaxitemObject.getString("value"));
        } else {
            data.getData().put("taxrate", taxitemObject.getString("taxrate"));
        }
        // 税期类型
        if (startDate != null && endDate != null) {
            // Period type comes from DateUtils.getTaxLimit on the parsed start and end. When
            // either date is missing, the imported taxlimit value is left as it is.
            data.getData().put("taxlimit", DateUtils.getTaxLimit(startDate, endDate));
        }
        //缴款方式： 当税款所属税务机关所属的主体信息，与导入的税款所属税务机关的税务机关一致，则传入数据为“本地缴纳”，否则传入数据为“异地缴纳”
        DynamicObject taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number")).getData();
        if (taxResult != null && taxoffice != null) {
            // Matching tax office numbers mean "bdjn"; any other office means "ydjn". No paytype
            // is set when the org's main record is not found or no tax office is given.
            if (Objects.equals(taxResult.getString("taxoffice.number"), taxoffice.getString("number"))) {
                data.getData().put("paytype", "bdjn");
            } else {
                data.getData().put("paytype", "ydjn");
            }
        }

        // 处理征收方式：按次申报固定为aqhz且核定比例为0，其他情况取税种卡片中的征收方式、核定比例
        String declaretype = data.getData().getString("declaretype");

        if (StringUtil.equals("acsb", declaretype)) {
            data.getData().put("taxation", "aqhz");
            data.getData().put("verifyrate", BigDecimal.ZERO);
        } else {
            // For other declare types, both taxation and verifyrate stay unset when the card has
            // no entry for this tax item. An isverify of true gives hdzs, and false gives aqhz.
            DynamicObject object = YhsUtils.getTaxItem(orgId, taxitem.getString("number"));
            if (object != null) {
                data.getData().put("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
                data.getData().put("verifyrate", object.getBigDecimal("hdrate"));
            }
        }
    }

    /**
     * Every error ends with the separator, so any message that received an error is non-blank,
     * which is what save and validBillData test.
     */
    private static void errorMsg(StringBuilder errors, String msg) {
        errors.append(msg).append(tabLine);
    }

}
