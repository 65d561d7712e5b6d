/*
 * Decides, from the provision share plan of an org, a tax category and a period, whether
 * provisioning is done by dimension and whether the accounting org is among those dimensions. Both
 * public checks go through queryFirstPlan for the lookup and isDimensionPlan, which requires a
 * rule that is not disabled and is flagged isdimprovision.
 */
package kd.taxc.tcret.business.dimension;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 计提方案维度工具
 * <p>
 * Reads the provision share plan of an org, a tax category and a period, and tells whether the
 * plan provisions by dimension. As everywhere else in the module, only the first plan row found
 * decides (FcsTdsCompareCalcServiceImpl, YhsTaxSourceGetDetailFormPlugin).
 */
public class ProvisionDimensionHelper {

    /**
     * 非维度计提：按规则逐条取数
     */
    public static final String DIMENSION_TYPE_GENERIC = "generic";
    /**
     * 维度计提：按核算组织和/或业务维度分组取数
     */
    public static final String DIMENSION_TYPE_DIMENSION = "dimension";

    /**
     * 计提维度：核算组织
     */
    public static final String DIMENSION_ACCOUNTORG = "accountorg";
    /**
     * 计提维度：业务维度
     */
    public static final String DIMENSION_BUSINESSDIMENSION = "businessdimension";

    private ProvisionDimensionHelper() {
    }

    /**
     * 获取组织在所属期内的计提维度类型
     *
     * @return {@link #DIMENSION_TYPE_DIMENSION} when the plan is enabled, provisions by dimension and
     * names at least one dimension; otherwise {@link #DIMENSION_TYPE_GENERIC} (also without a plan
     * or without an org)
     */
    public static String getDimensionType(String orgId, Long baseTaxId, Date skssqq, Date skssqz) {
        if (StringUtil.isBlank(orgId)) {
            return DIMENSION_TYPE_GENERIC;
        }
        // orgId must be numeric after trimming; otherwise Long.valueOf throws
        // NumberFormatException.
        DynamicObject plan = queryFirstPlan(Long.valueOf(orgId.trim()), baseTaxId, skssqq, skssqz);
        // The dimension list must also be non-blank: a plan flagged isdimprovision with an empty
        // provisiondimension still counts as generic.
        if (isDimensionPlan(plan) && StringUtil.isNotBlank(plan.getString("ruleentity.rule.provisiondimension"))) {
            return DIMENSION_TYPE_DIMENSION;
        }
        return DIMENSION_TYPE_GENERIC;
    }

    /**
     * 判断组织在所属期内是否按核算组织维度计提
     */
    public static boolean isDimensionByAccountOrg(Long orgId, Long baseTaxId, Date skssqq, Date skssqz) {
        if (orgId == null) {
            return false;
        }
        DynamicObject plan = queryFirstPlan(orgId, baseTaxId, skssqq, skssqz);
        if (!isDimensionPlan(plan)) {
            return false;
        }
        String provisiondimension = plan.getString("ruleentity.rule.provisiondimension");
        // This is a substring test, so any provisiondimension text containing "accountorg"
        // matches. A plan naming only "businessdimension" gives false here, though
        // getDimensionType returns dimension for it.
        return provisiondimension != null && provisiondimension.contains(DIMENSION_ACCOUNTORG);
    }

    private static DynamicObject queryFirstPlan(Long orgId, Long baseTaxId, Date skssqq, Date skssqz) {
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(orgId), baseTaxId, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        // A null, failed or empty result all read as no plan, so callers fall back to generic or
        // false rather than failing.
        if (result == null || !result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return null;
        }
        return result.getData().get(0);
    }

    /**
     * A plan whose rule is disabled ("0") counts as no plan, as in AccrualRequestValidator.
     */
    private static boolean isDimensionPlan(DynamicObject plan) {
        // A missing enable value is not "0", so it counts as enabled; only an explicit "0"
        // disables the plan.
        return plan != null && !"0".equals(plan.getString("ruleentity.rule.enable"))
                && plan.getBoolean("ruleentity.rule.isdimprovision");
    }
}
