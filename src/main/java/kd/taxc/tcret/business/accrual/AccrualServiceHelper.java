/*
 * Builds, saves and publishes accrual drafts, and looks them up in the tpo_declare_main_tsd
 * entity. buildAccrualCalcDto turns an incoming AccrualRequest into an AccrualCalcDto and reserves
 * a bill number; generate then asks the category-specific AccrualCalcService for the draft header
 * and its details, saves the draft and sends it out through AccrualMQSender. queryAccrual is the
 * duplicate check the validator runs before generation, and queryAccrualById returns a few status
 * fields of one draft. The static category-to-label map only supplies the tax name shown in the
 * empty-details error.
 */
package kd.taxc.tcret.business.accrual;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.TcretAccrualEnum;

public class AccrualServiceHelper {
    /**
     * Keys are request category codes and values are localized tax names; the map is filled once
     * in the static block and only read afterwards.
     */
    private static final Map<String, MultiLangEnumBridge> map = new HashMap<>();
    static {
        map.put("fcs", new MultiLangEnumBridge("房产税", "AccrualServiceHelper_0","taxc-tcret"));
        map.put("cztdsys", new MultiLangEnumBridge("城镇土地使用税", "AccrualServiceHelper_1","taxc-tcret"));
        map.put("yhs", new MultiLangEnumBridge("印花税", "AccrualServiceHelper_2","taxc-tcret"));
        map.put("ccs", new MultiLangEnumBridge("车船税", "AccrualServiceHelper_3","taxc-tcret"));
        map.put("hjbhs", new MultiLangEnumBridge("环保税", "AccrualServiceHelper_4","taxc-tcret"));
        map.put("szys", new MultiLangEnumBridge("水资源税", "AccrualServiceHelper_5","taxc-tcret"));
    }

    /**
     * 生成计提底稿
     *
     * @param accrualCalcDto 参数
     */
    public static void generate(AccrualCalcDto accrualCalcDto) {
        // The factory picks the calculation service by category; doCalAccrualInfo builds the draft
        // object and doCalcAccrualDetails then fills its entries, so these two calls must run in
        // this order.
        AccrualCalcService service = AccrualCalcServiceFactory.getService(accrualCalcDto.getCategory());
        DynamicObject accrualDraftObj = service.doCalAccrualInfo(accrualCalcDto);
        service.doCalcAccrualDetails(accrualDraftObj);
        // A draft without entryentity rows is never saved; the error names the category's tax
        // name, or the first map label when the category has no map entry.
        if (EmptyCheckUtils.isEmpty(accrualDraftObj) || EmptyCheckUtils.isEmpty(accrualDraftObj.getDynamicObjectCollection("entryentity"))) {
            String errorMsg = String.format(ResManager.loadKDString("“%s”计提明细为空，无法生成计提底稿。","AccrualServiceHelper_6","taxc-tcret"), map.getOrDefault(accrualCalcDto.getCategory(), new MultiLangEnumBridge(ResManager.loadKDString("房产税", "AccrualServiceHelper_0","taxc-tcret"), "AccrualServiceHelper_0","taxc-tcret")).loadKDString());
            throw new KDBizException(errorMsg);
        }
        // 保存计提底稿
        SaveServiceHelper.save(new DynamicObject[]{accrualDraftObj});
        // After saving, the draft is reloaded by primary key and entity name, so the message
        // carries the stored object rather than the in-memory one.
        AccrualMQSender.sendMQ(BusinessDataServiceHelper.loadSingle(accrualDraftObj.getPkValue(), accrualDraftObj.getDataEntityType().getName()));
    }

    /**
     * 构建参数
     * @return 参数
     */
    public static AccrualCalcDto buildAccrualCalcDto(AccrualRequest accrualRequest) {
        AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
        accrualCalcDto.setCategory(accrualRequest.getCategory());
        // OrgId stays null when the request has none, which
        // AccrualRequestValidator.validateAndSetDefault rejects.
        if(EmptyCheckUtils.isNotEmpty(accrualRequest.getOrgId())){
            accrualCalcDto.setOrgId(Long.valueOf(accrualRequest.getOrgId()));
        }
        accrualCalcDto.setSkssqq(accrualRequest.getSkssqq());
        accrualCalcDto.setSkssqz(accrualRequest.getSkssqz());
        accrualCalcDto.setAccrualDate(accrualRequest.getAccrualDate());
        // 生成单据编号
        CodeRuleRecycleDto codeRuleRecycleDto = DeclareServiceHelper.generateRecycleSBBNo(getEntryEntity(accrualRequest.getCategory()), null, null);
        if (codeRuleRecycleDto!=null){
            // 使用codeRuleRecycleDto.getNumber() 作为单据编号
            accrualCalcDto.setBillNo(codeRuleRecycleDto.getNumber());
        }else{
            // Without a rule result the bill number is an empty string, not null, and the null
            // result is still stored on the DTO below.
            accrualCalcDto.setBillNo("");
        }
        accrualCalcDto.setCodeRuleRecycleDto(codeRuleRecycleDto);
        return accrualCalcDto;
    }

    /**
     * 获取对应实体
     * @return 实体名称
     */
    private static String getEntryEntity(String category) {
        return TcretAccrualEnum.getEntityByDraftType(category);
    }


    /**
     * 通过组织、模板类型、开始时间、结束时间查询计提底稿
     * @param orgId 组织
     * @param templateType 模板类型
     * @param skssqq 开始时间
     * @param skssqz 结束时间
     * @return 计提底稿
     */
    public static DynamicObject queryAccrual(Long orgId, String templateType, Date skssqq, Date skssqz){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("templatetype", "=", templateType));
        qFilters.add(new QFilter("skssqq", "=", skssqq));
        qFilters.add(new QFilter("skssqz", "=", skssqz));
        qFilters.add(new QFilter("pzhc", "=", "0"));
        // Only the id is queried and the full draft is then loaded, so callers get every field;
        // any match counts, and null means no draft exists for those four values with pzhc "0".
        DynamicObject object = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", qFilters.toArray(new QFilter[0]));
        if (object!=null){
            return BusinessDataServiceHelper.loadSingle(object.get("id"),"tpo_declare_main_tsd");
        }
        return null;
    }

    /**
     * @Description 通过id查询计提底稿
     * @param id 主键id
     * @return 计提底稿（id、单据状态、是否生成业务单据）
     **/
    public static DynamicObject queryAccrualById(Long id) {
        // Returns the query row itself, holding only id, billstatus and generatebusinessdoc,
        // rather than a fully loaded draft.
        DynamicObject row = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id,billstatus,generatebusinessdoc",
                new QFilter[]{new QFilter("id", "=", id)});
        return row;
    }
}
