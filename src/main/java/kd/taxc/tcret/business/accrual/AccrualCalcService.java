/*
 * Declares the two per-tax steps of an accrual draft: build an unsaved header, then compute its
 * detail rows and total. The default doSumJtynse gives every implementation one shared way to
 * total jtynse over the rows, which implementations call from their detail step.
 */
package kd.taxc.tcret.business.accrual;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/**
 * 计提底稿计算服务：一个税种（底稿类型）一个实现，由 AccrualCalcServiceFactory 按底稿类型取得。
 */
public interface AccrualCalcService {

    /**
     * 生成计提底稿表头
     *
     * @param accrualCalcDto 计提参数（组织、税种、计提方案、属期等）
     * @return 未保存的计提底稿（尚无明细）
     */
    DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto);

    /**
     * 计算计提明细：把明细行加入底稿的 entryentity 并设置 jtynsesum。
     *
     * @param accrualDraftObj 计提底稿
     * @return 底稿的 entryentity（同一集合）
     */
    DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj);

    /**
     * 汇总计提应纳税额 jtynse。A null collection, a null row or an empty amount adds nothing, so
     * an empty draft totals zero. The total is not rounded here: the rows carry the scale their
     * service gave them.
     *
     * @param detailList 计提明细
     * @return 计提应纳税额合计
     */
    default BigDecimal doSumJtynse(DynamicObjectCollection detailList) {
        // Starting from ZERO means the result is never null. Example: rows with jtynse 10.50, null
        // and 2.25 give 12.75, with the null row skipped.
        BigDecimal sum = BigDecimal.ZERO;
        if (detailList == null) {
            return sum;
        }
        for (DynamicObject detail : detailList) {
            if (detail == null) {
                continue;
            }
            BigDecimal jtynse = detail.getBigDecimal("jtynse");
            if (jtynse != null) {
                sum = sum.add(jtynse);
            }
        }
        return sum;
    }
}
