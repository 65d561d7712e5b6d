/*
 * Validates stamp-duty ledger saves. validate walks each entity, checks its tax organisation once,
 * then calls check either on every row of an entryentity collection or on the entity itself when
 * it has no entries. Declare type and the period dates are read from the header and shared by all
 * rows. check applies its rules in a fixed order and stops at the first failure for that row.
 * isExistTaxitem and hdrateEquals look up the organisation's YHS tax card for a row whose item,
 * collection method, rate and validity match.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs.validate;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxAccountSaveValidator extends AbstractValidator {

    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUBTAXITEM = "subtaxitem";

    /**
     * Tax item numbers, matched against taxitem.number, whose calculated tax amount must have no
     * fractional part.
     */
    private static final String QLXK = "014";
    private static final String QTZP = "013";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject org = dynamicObject.getDynamicObject(ORG);
            // Entities without an organisation are skipped with no error message.
            if(org == null) continue;
            String declaretype = dynamicObject.getString("declaretype");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            // The organisation must pass the tax-main lookup; otherwise no other rule is checked
            // for this entity.
            if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxAccountSaveValidator_0", "taxc-tcret", new Object[0]));
                continue;
            }

            // Multi-row ledgers are checked row by row; a flat record is checked as a single row.
            if(dynamicObject.containsProperty("entryentity")){
                DynamicObjectCollection entryentityList = dynamicObject.getDynamicObjectCollection("entryentity");
                if(CollectionUtils.isEmpty(entryentityList)){
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("台账信息分录为空，请添加台账信息。", "YhsTaxAccountSaveValidator_1", "taxc-tcret", new Object[0]));
                    continue;
                }
                for (DynamicObject object : entryentityList) {
                    check(dataEntity, object, org, declaretype, skssqq, skssqz);
                }
            }else{
                check(dataEntity, dynamicObject, org, declaretype, skssqq, skssqz);
            }
        }
    }

    /**
     * Each failing rule adds one fatal error and returns, so a row reports at most one message.
     */
    private void check(ExtendedDataEntity dataEntity, DynamicObject dynamicObject, DynamicObject org, String declaretype, Date skssqq, Date skssqz) {

        BigDecimal calctaxamount = dynamicObject.getBigDecimal("calctaxamount");
        DynamicObject taxitem = dynamicObject.getDynamicObject(TAXITEM);
        DynamicObject subtaxitem = dynamicObject.getDynamicObject(SUBTAXITEM);

        if (taxitem != null) {
            String number = taxitem.getString("number");
            if ((StringUtil.equals(QTZP, number) || StringUtil.equals(QLXK, number))) {
                // intValue drops the fraction, so 100.50 becomes 100 and compares unequal, which
                // is an error; 100.00 compares equal to 100 because compareTo ignores scale, so it
                // passes.
                if (new BigDecimal(calctaxamount.intValue()).compareTo(calctaxamount) != 0) {
                    String msg = String.format(ResManager.loadKDString("“税目：%s”的“计税金额”的值必须是正整数，请修改。", "YhsTaxAccountSaveValidator_2", "taxc-tcret", new Object[0]),
                            taxitem.getLocaleString("name").getLocaleValue());
                    addFatalErrorMessage(dataEntity, msg);
                    return;
                }
            }
        }

        String taxation = dynamicObject.getString("taxation");
        BigDecimal verifyrate = dynamicObject.getBigDecimal("verifyrate");
        // Under assessed collection (hdzs) the verify rate must lie in the closed range 0 to 2; 2
        // passes and 2.5 fails.
        if (StringUtil.equals("hdzs", taxation)){
            if (verifyrate.compareTo(BigDecimal.ZERO)<0 || verifyrate.compareTo(new BigDecimal(2))>0){
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("核定征收时，0≤核定比例≤2，请修改。", "YhsTaxAccountSaveValidator_3", "taxc-tcret", new Object[0]));
                return;
            }
        }

        if (StringUtil.equals("aqsb", declaretype)) {
            // Periodic declaration (aqsb) accepts zero but rejects a negative amount.
            if (calctaxamount.compareTo(BigDecimal.ZERO) < 0) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("计税金额不可为负数，请修改。", "YhsTaxAccountSaveValidator_4", "taxc-tcret", new Object[0]));
                return;
            }
            // Date and tax-card checks run only when both period bounds are present.
            if (skssqq != null && skssqz != null) {
                try {
                    // The helper signals an invalid period by throwing, and its message becomes
                    // the error text.
                    DateCheckUtils.checkDateThrowException(true, skssqq, skssqz);
                } catch (KDBizException e) {
                    addFatalErrorMessage(dataEntity, e.getMessage());
                    return;
                }

                if (taxitem!=null){
                    boolean existTaxitem = isExistTaxitem(taxitem, taxation, verifyrate, org, skssqq, skssqz);
                    if (!existTaxitem){
                        String msg = String.format(ResManager.loadKDString("当前税款所属期印花税税目信息“%s”不存在，请先在基础设置进行维护税种信息。", "YhsTaxAccountSaveValidator_8", "taxc-tcret", new Object[0]),
                                taxitem.getLocaleString("name").getLocaleValue());
                        addFatalErrorMessage(dataEntity, msg);
                        return;
                    }
                }
            }
        } else if (StringUtil.equals("acsb", declaretype)) {
            // Per-occurrence declaration (acsb) needs a strictly positive amount, so 0 fails here
            // although aqsb allows it.
            if (BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("calctaxamount")) >= 0) {
                String msg = ResManager.loadKDString("按次申报时，“计税金额”必须大于0，请修改。", "YhsTaxAccountSaveValidator_9", "taxc-tcret", new Object[0]);
                addFatalErrorMessage(dataEntity, msg);
                return;
            }
        }

        // For item 02001, a sub-item is required only when the period starts on or after
        // YhsUtils.YHS_NEW_VERSION_DATE; earlier periods skip this rule.
        if (taxitem != null && taxitem.getString("number").equals("02001") && skssqq != null && skssqq.compareTo(YhsUtils.YHS_NEW_VERSION_DATE) >= 0 && subtaxitem == null){
            String msg = ResManager.loadKDString("“产权转移书据”的子目不能为空，请按要求填写“子目”。", "YhsTaxAccountSaveValidator_10", "taxc-tcret", new Object[0]);
            addFatalErrorMessage(dataEntity, msg);
            return;
        }
    }

    /**
     * Returns false when the lookup fails or returns no data. Otherwise it searches only the first
     * returned record's yhsentity rows, using a tax limit derived from the period bounds.
     */
    private boolean isExistTaxitem(DynamicObject taxitem, String taxation,BigDecimal verifyrate, DynamicObject org, Date skssqq, Date skssqz) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(org.getLong("id")));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())){
            DynamicObjectCollection yhsentity = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
            String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
            // A card row matches when its isverify value equals whether taxation is hdzs, its rate
            // id equals the item id, it is valid for the period, and, under hdzs, its rate equals
            // verifyrate.
            Optional<DynamicObject> first = yhsentity.stream().filter(d -> d.get("isverify").equals(StringUtil.equals("hdzs", taxation))
                    && d.getLong("taxrate.id") == taxitem.getLong("id")
                    && YhsUtils.isValidate(d, skssqq, skssqz, null, taxLimit)
                    && hdrateEquals(taxation,verifyrate, d)).findFirst();
            return first.isPresent();
        }
        return false;
    }

    /**
     * Outside assessed collection the rate never filters; under hdzs, compareTo treats 1.0 and
     * 1.00 as equal.
     */
    private boolean hdrateEquals(String taxation,BigDecimal verifyrate, DynamicObject d) {
        boolean hdzs = StringUtil.equals("hdzs", taxation);
        if (hdzs){
            return d.getBigDecimal("hdrate").compareTo(verifyrate) == 0;
        }
        return true;
    }
}
