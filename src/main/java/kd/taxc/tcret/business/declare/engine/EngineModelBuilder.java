/*
 * Builds the EngineModel handed to the tcret declaration engine: each overload creates a model for
 * one organization and stores string custom entries for the zero-declare parameter, a license
 * flag, the org id, the tax office and the formatted declaration date. The two overloads differ
 * only in where their input comes from: one reads a DeclareRequest, the other takes the values
 * directly and uses "0" when the org id is null.
 */
package kd.taxc.tcret.business.declare.engine;

import java.util.Date;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

public class EngineModelBuilder {
    public static EngineModel buildEngineModel(DeclareRequest requestVo){
        // The same org id is parsed with Long.parseLong below, so it must be numeric text or a
        // NumberFormatException is thrown.
        EngineModel engineModel = new EngineModel(requestVo.getOrgId(), null, null);

        boolean hasLicense = LicenseCheckServiceHelper.check(requestVo.getOrgId(), null, "tcret");
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(requestVo.getOrgId()));
        engineModel.addCustom("zerodeclare",zeroDeclare ? "true" : "false");
        engineModel.addCustom("haslicense",hasLicense ? "false" : "true");
        engineModel.addCustom("orgid",requestVo.getOrgId());

        Long taxauthority = requestVo.getTaxauthority();
        // String.valueOf turns a null tax authority into the text "null", so the entry is always
        // present even when no authority is set.
        engineModel.addCustom("taxoffice",String.valueOf(taxauthority));
        // 申报日期
        String declareDate = DateUtils.format(requestVo.getExecuteTime());
        engineModel.addCustom("declaremonth",declareDate);
        return engineModel;
    }

    public static EngineModel buildEngineModel(String orgid,Long taxofficeId,Date declareDate) {
        // Using "0" keeps Long.parseLong below from failing when no org id is given.
        String orgId = orgid != null ? orgid : "0";
        EngineModel engineModel = new EngineModel(orgId, null, null);

        boolean hasLicense = LicenseCheckServiceHelper.check(orgId, null, "tcret");
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(orgId));
        engineModel.addCustom("zerodeclare", zeroDeclare ? "true" : "false");
        engineModel.addCustom("haslicense", hasLicense ? "false" : "true");
        engineModel.addCustom("orgid", orgId);

        // As in the other overload, a null taxofficeId is stored as the text "null".
        engineModel.addCustom("taxoffice", String.valueOf(taxofficeId));
        String date = DateUtils.format(declareDate);
        engineModel.addCustom("declaremonth", date);
        return engineModel;
    }
}
