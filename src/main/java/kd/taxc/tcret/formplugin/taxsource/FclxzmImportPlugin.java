/*
 * Checks each imported property-type row before the platform saves it and drops the rows that
 * fail. For every row, save() hands a fresh message buffer to validBillData, which adds one line
 * per problem: the property type must exist as a detail entry of the business definition
 * "LVAT-fclx-001", the tax office must exist and must not be disabled, and the prepayment rate
 * must be numeric and between 0 and 1. Any row with a non-blank message is logged as failed with
 * its start index and removed, so super.save receives only valid rows.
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
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 房产类型导入插件
 */
public class FclxzmImportPlugin extends BatchImportPlugin {

    private static final String tabLine = "\n";

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        Iterator<ImportBillData> it = rowdatas.iterator();
        while(it.hasNext()) {
            // A new buffer for each row keeps one row's errors out of the next row's failure log.
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            // 将Excel中字段校验一边
            validBillData(data,message);

            if(StringUtils.isNotBlank(message.toString())){
                logger.log(data.getStartIndex(),message.toString()).fail();
                // Removing through the iterator is what keeps failed rows out of the list that
                // super.save persists.
                it.remove();
            };
        }
        return super.save(rowdatas, logger);
    }

    private void validBillData(ImportBillData data, StringBuilder message) {
        //房产类型校验
        JSONObject fclx = data.getData().getJSONObject("fclxmc");
        Object fclxNumber = fclx == null ? null : fclx.get("number");
        // A missing field short-circuits to false, so the error still fires and formats the code
        // as "null"; otherwise the code must match a subnumber in that definition's detail
        // entries.
        boolean isexist = fclx != null && QueryServiceHelper.exists("tpo_tdzzs_bizdef", new QFilter[]{new QFilter("number", "=", "LVAT-fclx-001"), new QFilter("entry_detail.subnumber", "=", fclxNumber)});
        if (!isexist) {
            errorMsg(message, String.format(ResManager.loadKDString("“房产类型”数据不存在：编码%s。","FclxzmImportPlugin_0","taxc-tcret",new Object[0]), fclxNumber));
        }
        //校验税务机关

        JSONObject taxoffice = data.getData().getJSONObject("group");
        Object taxofficeNumber = taxoffice == null ? null : taxoffice.get("number");
        // The tax office is only looked up when the column is present, so an absent column falls
        // into the "does not exist" branch below.
        DynamicObject orgObject = taxoffice == null ? null : BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "id,number,enable",
                new QFilter[]{new QFilter("number","=",taxofficeNumber)});
        // A found office whose enable value equals "0" gets its own not-enabled message, separate
        // from the not-found message.
        if ( orgObject == null) {
            errorMsg(message,String.format(ResManager.loadKDString("税务机关数据不存在，编码“%s”。","FclxzmImportPlugin_1","taxc-tcret",new Object[0]), taxofficeNumber));
        } else if (orgObject.get("enable").equals("0")){
            errorMsg(message,String.format(ResManager.loadKDString("税务机关未启用：编码“%s”。","FclxzmImportPlugin_2","taxc-tcret",new Object[0]), taxoffice.get("number")));
        }

        //校验预征率
        String yzl = data.getData().getString("yzl");
        boolean checkTaxstandard = checkNumeric(yzl, ResManager.loadKDString("预征率","FclxzmImportPlugin_3","taxc-tcret",new Object[0]), message);
        // checkNumeric returns true for null, so the null test is what guards the BigDecimal
        // parse; commas are stripped again because checkNumeric does not hand back its cleaned
        // copy.
        if(yzl != null && checkTaxstandard){
            BigDecimal taxStandard = new BigDecimal(yzl.replaceAll(",", ""));
            // The bounds are inclusive: "0.03" passes, while "1,000" becomes 1000 and fails the
            // upper bound.
            if (taxStandard.compareTo(BigDecimal.ZERO) < 0 || taxStandard.compareTo(BigDecimal.ONE) > 0) {
                errorMsg(message, ResManager.loadKDString("0≤“预征率”≤1。","FclxzmImportPlugin_4","taxc-tcret",new Object[0]));
            }
        }
    }

    /**
     * Every message ends with a newline, so several errors on one row are logged on separate
     * lines.
     */
    private static void errorMsg(StringBuilder errors, String msg) {
        errors.append(msg).append(tabLine);
    }

    /**
     * 校验整形，浮点型的value值，并返回统一的异常错误消息信息
     *
     * @param value      需要校验的value值
     * @param fieldName  字段名称
     * @param errMessage 错误信息字符串，最终返回的错误信息
     * @return boolean true：当前value校验通过 false：当前value校验不通过
     */
    private boolean checkNumeric(String value, String fieldName, StringBuilder errMessage) {
        // A missing value counts as valid, but an empty string fails, because the pattern needs at
        // least one digit.
        if (value == null) {
            return true;
        }
        value = value.replaceAll(",", "");
        // The pattern allows an optional sign, digits, then at most one dot or digit, then more
        // digits: "12.5" and "-3" match, while ".5" and "1e3" are rejected.
        if (!value.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
            errorMsg(errMessage, String.format(ResManager.loadKDString("%s：格式不正确","FclxzmImportPlugin_5","taxc-tcret",new Object[0]), fieldName));
            return false;
        }
        return true;
    }

}
