/*
 * Scheduled collection task that runs for each taxpayer organisation the current user may access.
 * For each tax limit it works out the tax period around a collection date, then runs either
 * zero-declaration gathering or normal gathering for that period. The date comes from the
 * "collectDate" parameter when that is a non-blank string; otherwise the current time is used.
 */
package kd.taxc.tcret.business.taxsource.task;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.business.taxsource.egine.YhsTaxSourceGatherEngine;

/**
 * @desc: <p>税源归集 定时任务类</p>
 */
public class YhsTaxsourceCollectTask extends AbstractTask {
    /**
     * Tax limits are processed for each org in this order; "count" gets its own period instead of
     * the one from getSkssqzMap.
     */
    public List<String> TAX_LIMITS = Lists.newArrayList("month", "season", "halfyear", "year", "count");
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date date = new Date();
        if (map!=null && map.get("collectDate")!=null && map.get("collectDate") instanceof String) {
            String collectDate = (String) map.get("collectDate");
            if (StringUtil.isNotBlank(collectDate)) {
                date = DateUtils.stringToDate2(collectDate);
            }
        }
        // A collectDate that parses to null falls back to the current time.
        date = date != null ? date : new Date();

        // Orgs come from the request user's permitted taxpayer orgs; a null result or an empty
        // list means no work is done.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        if (taxResult != null && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            List<Long> orgList = taxResult.getData();
            for (Long orgId : orgList) {
                //校验零申报开关是否开启
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
                // APP控制开关
                boolean hasLicense = LicenseCheckServiceHelper.check(orgId, null, "tcret");
                // One message set per org, shared by the normal gather calls for every tax limit.
                Set<String> messages = new HashSet<>();
                for (String taxLimit : TAX_LIMITS) {
                    Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date, taxLimit);
                    // For count, both bounds are the last day of the previous month; for example,
                    // 15 March gives 28 or 29 February as both start and end.
                    if ("count".equals(taxLimit) && date!=null){
                        skssqzMap = new HashMap<>();
                        Date preMonthDate = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(date, -1));
                        skssqzMap.put(YhsTaxSourceGatherEngine.SKSSQQ, preMonthDate);
                        skssqzMap.put(YhsTaxSourceGatherEngine.SKSSQZ, preMonthDate);
                    }
                    if (skssqzMap != null) {
                        // With zero declaration on, count periods are skipped and the normal
                        // gather never runs for that org.
                        if (zeroDeclare) {
                            if (!"count".equals(taxLimit)){
                                //零申报开关打开 走零申报税源归集流程
                                YhsTaxSourceServiceHelper.gatherZeroDeclareTaxSource(orgId, skssqzMap.get(YhsTaxSourceGatherEngine.SKSSQQ), skssqzMap.get(YhsTaxSourceGatherEngine.SKSSQZ));
                            }
                        } else {
                            //零申报开关关闭 不做零申报归集台账生成前校验直接走正常流程
                            if (!hasLicense) {
                                // Besides the period and tax limit, this call receives the
                                // collection date, an empty list, false and the org's shared
                                // message set.
                                YhsTaxSourceServiceHelper.gatherTaxSource(orgId, skssqzMap.get(YhsTaxSourceGatherEngine.SKSSQQ), skssqzMap.get(YhsTaxSourceGatherEngine.SKSSQZ), date, Lists.newArrayList(), false, messages, taxLimit);
                            }

                        }
                    }
                }
            }
        }
    }
}
