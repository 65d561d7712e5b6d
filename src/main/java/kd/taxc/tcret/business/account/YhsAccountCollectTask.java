/*
 * Scheduled task that creates account data through YhsAccountServiceHelper.createAccount for
 * taxpayer organizations the current user may access. The reference date is today unless the task
 * parameters carry a non-blank collectDate string. For each organization and each entry of
 * TaxConstant.TAX_LIMITS, DateUtils.getSkssqzMap turns that date into a period start and end under
 * skssqq and skssqz, and limits that give no period are skipped. The license check result decides,
 * per organization, whether creation is skipped.
 */
package kd.taxc.tcret.business.account;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;

public class YhsAccountCollectTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date date = new Date();
        // A missing or non-string collectDate is ignored and today's date stays.
        if(map != null && map.get("collectDate") != null && map.get("collectDate") instanceof String){
            String collectDate = (String)map.get("collectDate");
            if(StringUtil.isNotBlank(collectDate)){
                date = DateUtils.stringToDate2(collectDate);
            }
        }
        // An absent or empty organization list ends the task without doing any work.
        TaxResult<List<Long>> taxResult= TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        if(taxResult == null || EmptyCheckUtils.isEmpty(taxResult.getData())){
            return;
        }
        List<Long> orgList = taxResult.getData();
        for(Long orgId:orgList){
            boolean hasLicense = LicenseCheckServiceHelper.check(orgId,null,"tcret");
            String[] tax_limits = TaxConstant.TAX_LIMITS;
            for (String taxLimit : tax_limits) {
                // If parsing collectDate gave null, the current date is used here instead.
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date==null?new Date():date,taxLimit);
                if(skssqzMap == null){
                    continue;
                }
                if(hasLicense){
                    continue;
                }
                YhsAccountServiceHelper.createAccount(orgId,skssqzMap.get("skssqq"),skssqzMap.get("skssqz"));
            }
        }
    }
}
