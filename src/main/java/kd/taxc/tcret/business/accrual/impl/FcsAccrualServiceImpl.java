/*
 * Builds the property tax and urban land use tax accrual draft and fills its detail rows from
 * pluggable calculation handlers. A static map holds three handlers keyed by calculation kind.
 * doCalcAccrualDetails reads the draft's tax type, packs the org, period, plan cycle and a "1"/"0"
 * flag into an AccrualCalcDto, and runs either the price- and rent-based property handlers or the
 * land handler. Each handler result becomes a row whose common amounts, source reference and
 * optional accounting-org or business dimensions are copied in doSetEntry. Finally every row's
 * amounts are rounded to two decimals and the draft total jtynsesum is set.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.formplugin.accrual.handler.AbstractFcsAccrualDraftCalHandler;
import kd.taxc.tcret.formplugin.accrual.handler.FcsHireAccrualCalHandler;
import kd.taxc.tcret.formplugin.accrual.handler.FcsPriceAccrualCalHandler;
import kd.taxc.tcret.formplugin.accrual.handler.FctdsAccrualCalHandler;

public class FcsAccrualServiceImpl implements AccrualCalcService {

    /**
     * Created once in a static block and only read afterwards. The keys fcscj, fcscz and cztdsys
     * select the price-based, rent-based and land use handlers.
     */
    private final static Map<String, AbstractFcsAccrualDraftCalHandler> calServiceMap = new HashMap<String, AbstractFcsAccrualDraftCalHandler>();
    static {
        calServiceMap.put("fcscj", new FcsPriceAccrualCalHandler());
        calServiceMap.put("fcscz", new FcsHireAccrualCalHandler());
        calServiceMap.put("cztdsys",new FctdsAccrualCalHandler());
    }

    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto){
        return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_fcs_accrual_draft");
    }

    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        // The tax type may be held as a loaded object or as its raw id; the object is reduced to
        // its id so that it can be compared with the BaseTaxCategory constants.
        Object taxtype = accrualDraftObj.get("taxtype");
        if(taxtype instanceof DynamicObject){
            taxtype = ((DynamicObject) taxtype).getLong("id");
        }
        // When the tax type matches neither category, no rows are added, but rounding and the
        // total still run over the existing rows.
        if(BaseTaxCategory.FCS.equals(taxtype)) {
            calFcsList(doCreateAccrualCalcDto(accrualDraftObj),detailList);
        } else if (BaseTaxCategory.CZTDSYS.equals(taxtype)) {
            calTdsList(doCreateAccrualCalcDto(accrualDraftObj),detailList);
        }
        setScaleOfAmount(detailList);
        accrualDraftObj.set("jtynsesum",doSumJtynse(detailList));
        return detailList;
    }

    /**
     * Builds the handler input from the draft. A missing or unexpected org value leaves orgId
     * null.
     */
    private AccrualCalcDto doCreateAccrualCalcDto(DynamicObject accrualDraftObj){
        AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
        Object org = accrualDraftObj.get("org");
        Long orgId = null;
        if(org instanceof Long){
            orgId = (Long) org;
        }else if(org instanceof DynamicObject){
            orgId = ((DynamicObject) org).getLong("id");
        }
        accrualCalcDto.setOrgId(orgId);
        accrualCalcDto.setSkssqq(accrualDraftObj.getDate("skssqq"));
        accrualCalcDto.setSkssqz(accrualDraftObj.getDate("skssqz"));
        String cycle = "";
        // The plan may be a bare id, which needs a query for its cycle, or a loaded object that
        // already carries it. If the plan is absent or not found, the cycle stays empty.
        Object accrualplan = accrualDraftObj.get("accrualplan");
        if(accrualplan instanceof Long){
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("itp_proviston_plan", "cycle", new QFilter[]{new QFilter("id", "=", accrualplan)});
            if(dynamicObject != null){
                cycle = dynamicObject.getString("cycle");
            }
        }else if(accrualplan instanceof DynamicObject){
            cycle = Optional.ofNullable(accrualDraftObj.getDynamicObject("accrualplan")).map(s->s.getString("cycle")).orElseGet(()->"");
        }
        accrualCalcDto.setCycle(cycle);
        // Any value other than "1", including null, is stored as "0".
        String isxxwlqy = "1".equals(accrualDraftObj.getString("isxxwlqy")) ? "1" : "0";
        accrualCalcDto.setIsxxwlqy(isxxwlqy);
        return accrualCalcDto;
    }

    /**
     * 土地使用税
     * @param accrualCalcDto
     * @param detailList
     */
    private void calTdsList(AccrualCalcDto accrualCalcDto, DynamicObjectCollection detailList) {
        AbstractFcsAccrualDraftCalHandler cjHandler = calServiceMap.get("cztdsys");
        List<DynamicObject> tdAccrualDetail = cjHandler.cal(accrualCalcDto);
        // The tax type must be set before rows are built, because doSetEntry passes this DTO to
        // addDimensionData, which queries the share plan by tax type.
        accrualCalcDto.setTaxType(BaseTaxCategory.CZTDSYS);
        tdAccrualDetail.forEach(t->{
            DynamicObject detail = detailList.addNew();
            doSetEntry(t,detail,accrualCalcDto);
            detail.set("calsource", t.get("taxbasis"));
            // For land use tax the land level is the tax item and the tax standard is the rate.
            detail.set("taxitem", t.get("landlevel"));
            detail.set("taxrate", t.get("taxstandard"));
        });
    }

    /**
     * 房产税
     * @param accrualCalcDto
     * @param detailList
     */
    private void calFcsList(AccrualCalcDto accrualCalcDto, DynamicObjectCollection detailList) {
        AbstractFcsAccrualDraftCalHandler cjHandler = calServiceMap.get("fcscj");
        List<DynamicObject> priceAccrualDetail = cjHandler.cal(accrualCalcDto);
        AbstractFcsAccrualDraftCalHandler czHandler = calServiceMap.get("fcscz");
        List<DynamicObject> hireAccrualDetail = czHandler.cal(accrualCalcDto);
        accrualCalcDto.setTaxType(BaseTaxCategory.FCS);
        // Price-based rows are added before rent-based rows, and both are labelled with localized
        // item names.
        priceAccrualDetail.forEach(p->{
            DynamicObject detail = detailList.addNew();
            doSetEntry(p,detail,accrualCalcDto);
            detail.set("calsource", p.get("taxbasis"));
            detail.set("taxitem", ResManager.loadKDString("从价计征", "FcsAccrualServiceImpl_0", "taxc-tcret", new Object[0]));
            detail.set("taxrate", p.get("taxrate"));
        });
        hireAccrualDetail.forEach(h->{
            DynamicObject detail = detailList.addNew();
            doSetEntry(h,detail,accrualCalcDto);
            detail.set("calsource", h.get("currental"));
            detail.set("taxitem", ResManager.loadKDString("从租计征", "FcsAccrualServiceImpl_1", "taxc-tcret", new Object[0]));
            detail.set("taxrate", h.get("taxrate"));
            // This overwrites the item number that doSetEntry set from number, so rent rows show
            // the lease contract number instead.
            detail.set("itemno",h.get("leasecontractno"));
        });
    }

    /**
     * 赋值单据体公共字段
     * @param d
     * @param detail
     */
    private void doSetEntry(DynamicObject d, DynamicObject detail,AccrualCalcDto accrualCalcDto) {
        // Copies the amounts and identity that both property and land rows share.
        detail.set("itemno", d.get("number"));
        detail.set("ynse", d.get("currentpayable"));
        detail.set("jmse", d.get("currentjmamount"));
        // The net accrual is derived from the values just set, so it equals currentpayable minus
        // currentjmamount.
        detail.set("jtynse", detail.getBigDecimal("ynse").subtract( detail.getBigDecimal("jmse")));
        detail.set("projectname",d.get("name"));
        detail.set("taxlimit", d.get("taxlimit"));
        DynamicObject sourceid = d.getDynamicObject("sourceid");
        // A missing source is stored as id 0, and dimension lookup is skipped for it.
        detail.set("taxsourceid", sourceid == null ? Long.valueOf(0) : sourceid.get("id") );
        if (sourceid != null) {
            addDimensionData(detail, accrualCalcDto, sourceid);
        }
    }

    /**
     * Copies the accounting org and business dimensions onto the row only when the org's share
     * plan for this tax type and period enables dimensional provision and lists the matching
     * dimension.
     */
    private void addDimensionData(DynamicObject detail, AccrualCalcDto accrualCalcDto, DynamicObject sourceid) {
        //根据纳税组织、税种、申报期查询维度信息
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            Collections.singletonList(accrualCalcDto.getOrgId()),
                accrualCalcDto.getTaxType(), AccrualConstant.TAXSYSTEM_CHINA, accrualCalcDto.getSkssqq(),
                accrualCalcDto.getSkssqz());
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject entry = taxResult.getData().get(0);
            boolean isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
            if (isdimprovision && provisiondimension.contains("accountorg")) {
                // Source records name the accounting org either accountorg or accorg, so the
                // property present on this source decides which one is read.
                if (sourceid.containsProperty("accountorg")) {
                    detail.set("accorg", sourceid.get("accountorg"));
                } else {
                    detail.set("accorg", sourceid.get("accorg"));
                }
            }
            if (isdimprovision && provisiondimension.contains("businessdimension")) {
                detail.set("bizdimensiontype", sourceid.get("bizdimensiontype"));
                detail.set("bizdimensionname", sourceid.get("bizdimensionname"));
                detail.set("bizdimensionid", sourceid.get("bizdimensionid"));
            }
        }
    }

    /**
     * Rounds every row in the collection, including rows that were present before this
     * calculation, to two decimals half up, so 12.345 becomes 12.35.
     */
    private void setScaleOfAmount(DynamicObjectCollection detailList){
        // An empty collection is returned unchanged.
        if (CollectionUtils.isEmpty(detailList)) {
            return;
        }
        detailList.forEach(d -> {
            d.set("calsource",d.getBigDecimal("calsource").setScale(2,RoundingMode.HALF_UP));
            d.set("ynse",d.getBigDecimal("ynse").setScale(2,RoundingMode.HALF_UP));
            d.set("jmse",d.getBigDecimal("jmse").setScale(2,RoundingMode.HALF_UP));
            d.set("jtynse",d.getBigDecimal("jtynse").setScale(2,RoundingMode.HALF_UP));
        });
    }
}
