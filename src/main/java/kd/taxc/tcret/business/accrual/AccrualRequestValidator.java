/*
 * Checks an accrual calculation request and fills in the fields later steps read, throwing a
 * KDBizException with a localized message at the first failed check. Org id and accrual date are
 * required, and the category must map to an AccrualListEnum, whose base tax id becomes the tax
 * type. A provision share plan for that org, tax type and period must exist and be enabled, and
 * the period derived from its cycle must match the request's period. It then resolves the
 * accounting org and finally rejects the request when AccrualServiceHelper.queryAccrual already
 * finds a draft for the same org, category and period.
 */
package kd.taxc.tcret.business.accrual;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

public class AccrualRequestValidator {
    public static void validateAndSetDefault(AccrualCalcDto accrualCalcDto) {
        if (EmptyCheckUtils.isEmpty(accrualCalcDto.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空。","AccrualRequestValidator_0","taxc-tcret"));
        }
        if(EmptyCheckUtils.isEmpty(accrualCalcDto.getAccrualDate())){
            throw new KDBizException(ResManager.loadKDString("请求参数错误，accrualDate为空。","AccrualRequestValidator_1","taxc-tcret"));
        }

        // An unknown or null category yields an empty enum, which is rejected with the raw
        // category echoed in the message.
        AccrualListEnum accrualListEnum = AccrualListEnum.valueOfCateGory(accrualCalcDto.getCategory());
        if (EmptyCheckUtils.isEmpty(accrualListEnum)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请求参数错误，category为空或不支持”%s“。","AccrualRequestValidator_2","taxc-tcret"), accrualCalcDto.getCategory()));
        }
        Long taxType = accrualListEnum.getBaseTaxId();
        accrualCalcDto.setTaxType(taxType);
        // The category string doubles as the template type, which is the value queryAccrual later
        // filters on.
        accrualCalcDto.setTemplateType(accrualCalcDto.getCategory());

        // 判断是否存在"计提方案"
        DynamicObjectCollection dynamicObjectCollection = ProvisionSharePlanDataServiceHelper
                .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Lists.newArrayList(accrualCalcDto.getOrgId()), taxType,
                AccrualConstant.TAXSYSTEM_CHINA,
                accrualCalcDto.getSkssqq(),accrualCalcDto.getSkssqz())
                .getData();
        // Only the first returned plan row is used here and below; the request fails when no row
        // exists or when that row's rule has enable value "0".
        if (dynamicObjectCollection.size() == 0 || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")) {
            throw new KDBizException(ResManager.loadKDString("当前组织无可用“计提方案”。","AccrualRequestValidator_3","taxc-tcret"));
        }
        accrualCalcDto.setAccrualPlan(dynamicObjectCollection.get(0).getLong("ruleentity.rule"));

        //判断计提周期是否一致
        String cycle = dynamicObjectCollection.get(0).getString("ruleentity.rule.cycle");
        // The org's system parameter and the plan's cycle feed getSkssqzMap, which derives the
        // expected period start and end from the accrual date; an empty map means no period fits
        // that date.
        Boolean parameter = TcretSystemParamUtil.getInTaxPeriodJT(accrualCalcDto.getOrgId());
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(accrualCalcDto.getAccrualDate(),cycle,parameter);
        if (EmptyCheckUtils.isEmpty(skssqzMap)) {
            throw new KDBizException(ResManager.loadKDString("该月份不能生成对应计提方案数据。","AccrualRequestValidator_4","taxc-tcret"));
        }
        // Both bounds are compared as formatted strings through Objects.equals, so a request
        // period that differs from the derived one in either bound is rejected.
        if (!Objects.equals(DateUtils.format(accrualCalcDto.getSkssqq()), DateUtils.format(skssqzMap.get("skssqq"))) || !Objects.equals(DateUtils.format(accrualCalcDto.getSkssqz()), DateUtils.format(skssqzMap.get("skssqz")))) {
            throw new KDBizException(ResManager.loadKDString("计提方案对应的计提周期与计提属期不符，无法生成计提底稿。","AccrualRequestValidator_5","taxc-tcret"));
        }
        // 获取纳税申报主体适用组织
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(accrualCalcDto.getOrgId()), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz());
        // Falls back to the org itself when no related org is found; with several related orgs
        // only the first one is taken.
        accrualCalcDto.setAccountOrgId(EmptyCheckUtils.isNotEmpty(orgRelations) ? orgRelations.get(0) : accrualCalcDto.getOrgId());

        // 判断是否存在计提底稿
        DynamicObject accrual = AccrualServiceHelper.queryAccrual(accrualCalcDto.getOrgId(), accrualCalcDto.getTemplateType(), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz());
        if (accrual != null) {
            throw new KDBizException(ResManager.loadKDString("计提底稿数据已存在","AccrualRequestValidator_6","taxc-tcret"));
        }
    }
}
