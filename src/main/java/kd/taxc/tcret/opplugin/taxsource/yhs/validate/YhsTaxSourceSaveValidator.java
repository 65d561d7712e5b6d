/*
 * Validates stamp-duty tax source saves, one record at a time. Each record must belong to a valid
 * tax organisation whose YHS tax card is enabled. After that, rules depend on the declare type:
 * periodic sources need a matching tax-card item and must be unique, and per-occurrence sources
 * need matching dates and a positive amount. A final rule requires a sub-item for item 02001. Each
 * failed check except the last adds one fatal error and moves on to the next record.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs.validate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxSourceSaveValidator extends AbstractValidator {

    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUBTAXITEM = "subtaxitem";
    private static final String DECLARETYPE = "declaretype";
    private static final String DEDUCTIONCODE = "deductioncode";
    private static final String TAXATION = "taxation";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String CALCTAXAMOUNT = "calctaxamount";
    private static final String VOUCHERDATE = "voucherdate";

    /**
     * verifybasis is added to the loaded fields because the final sub-item rule reads it.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("verifybasis");
        return strings;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject org = dynamicObject.getDynamicObject(ORG);

            // A failed organisation lookup stops all further checks for this record.
            if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceSaveValidator_0", "taxc-tcret", new Object[0]));
                continue;
            }

            StringBuilder errMsg = new StringBuilder();
            // The helper writes its reason into errMsg, which becomes the error text when the card
            // is not enabled.
            if (!YhsUtils.checkYhsCardEnable(errMsg, org.getLong("id"))) {
                addFatalErrorMessage(dataEntity, errMsg.toString());
                continue;
            }

            String declaretype = dynamicObject.getString(DECLARETYPE);
            DynamicObject taxitem = dynamicObject.getDynamicObject(TAXITEM);
            DynamicObject subtaxitem = dynamicObject.getDynamicObject(SUBTAXITEM);
            String taxation = dynamicObject.getString(TAXATION);
            DynamicObject deductioncode = dynamicObject.getDynamicObject(DEDUCTIONCODE);
            BigDecimal calctaxamount = dynamicObject.getBigDecimal(CALCTAXAMOUNT);
            Date voucherdate = dynamicObject.getDate(VOUCHERDATE);
            BigDecimal verifybasis = dynamicObject.getBigDecimal("verifybasis");
            Date skssqq = dynamicObject.getDate(SKSSQQ);
            Date skssqz = dynamicObject.getDate(SKSSQZ);

            if (StringUtil.equals("aqsb", declaretype)) {
                // Tax-card and uniqueness checks run only when the item and both period bounds are
                // set.
                if (taxitem != null && skssqq != null && skssqz != null) {
                    boolean existTaxitem = YhsUtils.isExistTaxItem(taxitem, org, skssqq,skssqz);
                    if (!existTaxitem){
                        String msg = String.format(ResManager.loadKDString("印花税税种卡片中不存在当前属期生效的（征收品目：%s）数据，请修改税目等相关信息。", "YhsTaxSourceSaveValidator_1", "taxc-tcret", new Object[0]),
                                taxitem.getLocaleString("name").getLocaleValue());
                        addFatalErrorMessage(dataEntity, msg);
                        continue;
                    }

                    // A match with another id is a duplicate of the same period, item, sub-item,
                    // collection method and deduction code. A match with the same id is this
                    // record being re-saved, so it passes.
                    DynamicObject checkUniqueness = YhsTaxSourceServiceHelper.isCheckUniqueness(taxitem,org,subtaxitem,skssqq,skssqz,taxation,deductioncode);
                    if (checkUniqueness!=null && checkUniqueness.getLong("id") != dynamicObject.getLong("id")){
                        String msg = String.format(ResManager.loadKDString("保存失败，相同税期、税目、子目、征收方式和减免政策只允许存在一条税源数据。", "YhsTaxSourceSaveValidator_2", "taxc-tcret", new Object[0]),
                                taxitem.getLocaleString("name").getLocaleValue());
                        addFatalErrorMessage(dataEntity, msg);
                        continue;
                    }
                }
            }else if (StringUtil.equals("acsb", declaretype)) {
                // The voucher date must equal the period start after formatting both with
                // DateUtils.format.
                if (!Objects.equals(DateUtils.format(skssqq), DateUtils.format(voucherdate))){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("按次申报的税源数据的“应税凭证书立日期”需要与所属税期保持一致，请修改。", "YhsTaxSourceSaveValidator_3", "taxc-tcret", new Object[0]));
                    continue;
                }
                // Zero or negative amounts are rejected for per-occurrence declaration.
                if (calctaxamount.compareTo(BigDecimal.ZERO) <= 0 ){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("按次申报时，“计税金额”必须大于0，请修改。", "YhsTaxSourceSaveValidator_4", "taxc-tcret", new Object[0]));
                    continue;
                }
            }

            // Item 02001 with no sub-item is an error for every acsb source, but for aqsb only
            // when verifybasis is above zero. Unlike the ledger rule, no date cutoff applies.
            if(taxitem != null && skssqq != null && taxitem.getString("number").equals("02001") && subtaxitem == null && ((StringUtil.equals("aqsb", declaretype) && verifybasis.compareTo(BigDecimal.ZERO)>0) || StringUtil.equals("acsb", declaretype))){
                String msg = ResManager.loadKDString("“产权转移书据”的子目不能为空，请按要求填写“子目”。", "YhsTaxSourceSaveValidator_5", "taxc-tcret", new Object[0]);
                addFatalErrorMessage(dataEntity, msg);
            }
        }
    }
}
