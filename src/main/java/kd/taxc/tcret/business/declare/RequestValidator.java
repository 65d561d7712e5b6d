/*
 * Validates a declaration request before it is processed, and checks whether declaration items
 * already exist for an organization, tax office and declaration month. validateDeclareRequest runs
 * its checks in a fixed order: required fields, then a licence or deregistration check chosen by
 * the zero-declaration parameter, then organization enablement and taxpayer authorisation through
 * the remote OrgCheckService, and last the registration-time check. The first failing step throws
 * a KDBizException with a localized message. checkDeclareItemsExists reads taxoffice and
 * declaremonth from the EngineModel, and then either rejects a duplicate combined declaration or
 * matches existing records by tax type.
 */
package kd.taxc.tcret.business.declare;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class RequestValidator {

    private static final Log LOGGER = LogFactory.getLog(RequestValidator.class);

    /**
     * orgId and executeTime must both be non-empty before any other check runs. orgId is parsed
     * inside the try block, so a value such as "12a" ends in the non-numeric orgId message. Any
     * NumberFormatException raised by the later steps is mapped to that same message.
     */
    public static void validateDeclareRequest(DeclareRequest requestVo) {
        // 1.检验必传参数
        if (EmptyCheckUtils.isEmpty(requestVo.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空。", "RequestValidator_0", "taxc-tcret", new Object[0]));
        }
        if (EmptyCheckUtils.isEmpty(requestVo.getExecuteTime())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，executeTime为空。", "RequestValidator_1", "taxc-tcret", new Object[0]));
        }

        try {
            long orgId = Long.parseLong(requestVo.getOrgId());
            /**
             * 组织许可校验：零申报时校验组织是否注销，否则校验组织许可。
             */
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(requestVo.getOrgId()));
            // When zero declaration is switched on for this org, only deregistration is checked;
            // otherwise the tcret licence check runs. In both branches a true result from the
            // helper stops the request.
            if (zeroDeclare) {
                boolean hasLicense = LicenseCheckServiceHelper.checkOrgIsLogout(orgId, null);
                if (hasLicense) {
                    throw new KDBizException(ResManager.loadKDString("该组织已注销，无法进行申报。", "RequestValidator_2", "taxc-tcret", new Object[0]));
                }
            } else {
                boolean hasLicense = LicenseCheckServiceHelper.check(requestVo.getOrgId(), null, "tcret");
                if (hasLicense) {
                    throw new KDBizException(ResManager.loadKDString("该组织许可校验不通过。", "RequestValidator_3", "taxc-tcret", new Object[0]));
                }
            }

            // 2. 校验 org是否启用
            orgEnable(orgId);
            // 3.企业是否授权
            isTaxPayerAuth(requestVo.getOrgId());
            // A false result means the declared tax period, taken from the formatted executeTime,
            // is earlier than the enterprise registration time.
            boolean verifyRegisterTimeSuccess = PbtDeclareUtil.verifyRegistertime(requestVo.getOrgId(), DateUtils.format(requestVo.getExecuteTime()));
            if (!verifyRegisterTimeSuccess) {
                throw new KDBizException(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间。", "RequestValidator_4", "taxc-tcret", new Object[0]));
            }
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，组织ID包含非数字字符。", "RequestValidator_5", "taxc-tcret", new Object[0]));
        }
    }

    /**
     * Calls the tctb OrgCheckService remotely and reads a map with code and failInfo keys. When
     * code equals "true" ignoring case, failInfo becomes the exception message; any other code
     * lets validation continue.
     */
    private static void orgEnable(Long orgId) {
        Map<String,String> map = (Map<String,String>) DispatchServiceHelper.invokeBizService("taxc", "tctb","OrgCheckService", "orgEnable", new Object[]{orgId,true});
        if(StringUtils.equalsIgnoreCase(map.get("code"),"true")) {
            throw new KDBizException(map.get("failInfo"));
        }

    }

    /**
     * Uses the same map contract as orgEnable, and passes the CCXWS declare page so that
     * authorisation is checked for that template.
     */
    private static void isTaxPayerAuth(String orgId) {
        Map<String,String> map = (Map<String,String>) DispatchServiceHelper.invokeBizService("taxc", "tctb","OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, TemplateEnum.CCXWS.getDeclarePage(), true});
        if(StringUtils.equalsIgnoreCase(map.get("code"),"true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    /**
     * In combined mode, any sbb id already present for the org, tax office and month throws, so
     * that branch can only return false. Otherwise the method returns true when some existing
     * record shares a tax type with an item in declareItemList.
     */
    public static boolean checkDeclareItemsExists(boolean combineDeclare,EngineModel engineModel,List<DynamicObject> declareItemList){
        //组合申报验证
        if (combineDeclare){
            // 判断申报记录是否已存在
            List<Long> sbbIds = TcretDeclareMainHelper.querySbbIds(engineModel.getOrgId(),(String)engineModel.getValue("taxoffice"),(String)engineModel.getValue("declaremonth"));
            if (EmptyCheckUtils.isNotEmpty(sbbIds)){
                LOGGER.info("已经存在申报记录，不能重复生成申报表。orgId：%s，税务机关：%s，申报日期：%s", engineModel.getOrgId(),engineModel.getValue("taxoffice"),engineModel.getValue("declaremonth"));
                throw new KDBizException(
                        ResManager.loadKDString("已经存在申报记录，不能重复生成申报表。", "RequestValidator_6", "taxc-tcret", new Object[0]));
            }else {
                return false;
            }
        }else {
            String declareMonth = (String)engineModel.getValue("declaremonth");
            String taxoffice = (String)engineModel.getValue("taxoffice");
            DynamicObjectCollection collection =  PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW,engineModel.getOrgId(),declareMonth,taxoffice);
            return collection.stream()
                    .anyMatch(d->{
                        for (DynamicObject dynamicObject : declareItemList) {
                            if (dynamicObject.getString("taxtype").equals(d.getString("taxtype"))){
                                // For yhsac the tax type alone is not enough: the record's
                                // formatted declaredate must also equal declaremonth. A yhsac
                                // record from another month gives false for that record, and
                                // anyMatch moves on to the next record.
                                if ("yhsac".equals(dynamicObject.getString("taxtype"))){
                                    if (DateUtils.format(d.getDate("declaredate")).equals(declareMonth)) {
                                        return true;
                                    }
                                    return false;
                                }
                                return true;
                            }
                        }
                        // No item shares this record's tax type; an empty record collection makes
                        // anyMatch return false outright.
                        return false;
                    });

        }

    }
}
