/*
 * Helpers for tax-source rule fetching. getDatesOfRange expands a period into monthly dates.
 * createRuleFetchDetailDto reads and closes a fetched DataSet, then turns it and one rule entry
 * into a detail DTO. sumFetchAmount totals such DTOs to two decimals, and toLong converts loose
 * values to Long. The DataSet cannot be read again by the caller after createRuleFetchDetailDto
 * returns.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.entity.TcretRuleFetchDetailDto;

/**
 * @description 通用工具类
 */
public class CommonUtils {
    /**
     * 按日期范围获取一段时间内容的月份集合
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static ArrayList<Date> getDatesOfRange(Date skssqq, Date skssqz) {
        // Each entry is the start date shifted by i months, for i from 0 to monthDiff minus one,
        // so a month difference of zero or less yields an empty list.
        ArrayList<Date> dates = new ArrayList<Date>();
        int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
        for (int i = 0; i < monthDiff; i++) {
            dates.add(DateUtils.addMonth(skssqq, i));
        }
        return dates;
    }

    public static TcretRuleFetchDetailDto createRuleFetchDetailDto(DataSet amountMaps, Date skssqq, Date skssqz, DynamicObject ruleSetting, Long dimensionId, String orgkey, Long dimensionplan, String fieldKey, Long taxorg, Map<String, String> bizDimensionFilterMap) {
        TcretRuleFetchDetailDto totfRuleFetchDetailDto = new TcretRuleFetchDetailDto();
        // Stays 0L when the DataSet is present but has no rows, so the DTO then records account
        // org "0"; a null DataSet instead falls back to taxorg.
        Object accountorg = 0L;
        BigDecimal fetchamount = BigDecimal.ZERO;
        int count = 0;
        if (amountMaps != null) {
            while (amountMaps.hasNext()) {
                Row row = amountMaps.next();
                // Only the first row supplies the account org. Rows with a null fetchamount still
                // count as rows but add nothing to the total.
                if (count == 0) {
                    accountorg = row.get(orgkey);
                }
                BigDecimal amount = row.getBigDecimal("fetchamount");
                if (amount != null) {
                    fetchamount = fetchamount.add(amount);
                }
                count++;
            }
            amountMaps.close();
        } else {
            accountorg = taxorg;
        }
        // Rule-entry property names carry a suffix: the entry type's name with "entryentity"
        // removed, so a name such as entryentity2 gives suffix 2 and keys like absolute2,
        // datatype2 and vatrate2.
        String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity", "");
        //是否取绝对值
        boolean absolute = ruleSetting.getBoolean("absolute" + suffix);
        totfRuleFetchDetailDto.setAbsolute(String.valueOf(absolute));
        // The raw sum is recorded before the absolute value is taken; for example, a sum of -150
        // stays -150 here, while 150 goes on to the rate service when absolute is set.
        totfRuleFetchDetailDto.setOriginAmount(fetchamount);
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        //取数类型
        String datatype = ruleSetting.getString("datatype" + suffix);
        //计算方向
        String fetchDirection = ruleSetting.getString("datadirection" + suffix);
        //增值税率
        BigDecimal vatRate = ruleSetting.containsProperty("vatrate" + suffix)?ruleSetting.getBigDecimal("vatrate" + suffix):null;
        //计算比例
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl" + suffix)?ruleSetting.getBigDecimal("jsbl" + suffix):null;
        // The bdtaxr RuleEnginService getAmount derives the final amount from the total,
        // direction, fetch type and VAT rate. vatrate and jsbl are read only when the entry type
        // has them, otherwise null is used.
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc","bdtaxr","RuleEnginService","getAmount",new Object[]{fetchamount,fetchDirection,datatype,vatRate});
        // For the gjqs fetch type the service result is further scaled by the ratio, e.g. 1000
        // with jsbl 0.3 becomes 300.
        if("gjqs".equals(datatype) && jsbl != null) {
            amount = amount.multiply(jsbl);
        }
        totfRuleFetchDetailDto.setFetchAmount(amount);
        totfRuleFetchDetailDto.setFetchType(datatype);
        totfRuleFetchDetailDto.setAdvancedconfjson(ruleSetting.getString("advancedconfjson" + suffix));
        totfRuleFetchDetailDto.setBizName(ruleSetting.getString("bizname" + suffix));
        totfRuleFetchDetailDto.setDataSource(ruleSetting.getLong("table" + suffix + ".id"));
        totfRuleFetchDetailDto.setAmountField(ruleSetting.getLong("amountfield" + suffix + ".id"));
        totfRuleFetchDetailDto.setFetchDirection(fetchDirection);
        totfRuleFetchDetailDto.setConditionJson(ruleSetting.getString("conditionjson" + suffix));
        totfRuleFetchDetailDto.setFilterCondition(ruleSetting.getString("filtercondition" + suffix));
        //来源表体
        totfRuleFetchDetailDto.setAmountType("tctb_datasource_entry");
        totfRuleFetchDetailDto.setSkssqq(skssqq);
        totfRuleFetchDetailDto.setSkssqz(skssqz);
        totfRuleFetchDetailDto.setTaxorg(String.valueOf(taxorg));
        totfRuleFetchDetailDto.setAccountOrg(String.valueOf(accountorg));
        // A null dimension is stored as "0", but the filter lookup below calls String.valueOf on
        // the Long, which gives the key "null". bizDimensionFilterMap must be non-null, and a
        // missing key yields an empty filter.
        totfRuleFetchDetailDto.setDemension(dimensionId == null?"0":String.valueOf(dimensionId));
        totfRuleFetchDetailDto.setFieldKey(fieldKey);
        totfRuleFetchDetailDto.setDimensionplan(dimensionplan);
        totfRuleFetchDetailDto.setBizdimensionfilter(bizDimensionFilterMap.getOrDefault(String.valueOf(dimensionId),""));
        return totfRuleFetchDetailDto;
    }

    public static BigDecimal sumFetchAmount(List<TcretRuleFetchDetailDto> amountDetails) {
        BigDecimal amount = BigDecimal.ZERO;
        if(EmptyCheckUtils.isNotEmpty(amountDetails)) {
            for (TcretRuleFetchDetailDto object : amountDetails) {
                amount = BigDecimalUtil.addObject(amount, object.getFetchAmount());
            }
        }
        // Scaling to two decimals happens once after all additions, so rounding is applied to the
        // total rather than to each item.
        return BigDecimalUtil.setScale(amount, 2);
    }

    /**
     * A number or numeric text as Long; null when absent, blank or not numeric.
     */
    public static Long toLong(Object value) {
        // Any Number is truncated via longValue, so 3.9 becomes 3 without any parsing.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || StringUtil.isBlank(String.valueOf(value))) {
            return null;
        }
        try {
            // Whitespace is trimmed before parsing, so " 42 " gives 42, while decimal text like
            // "4.2" throws and is mapped to null.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
