// Stand-in for the shared tax module (kd.taxc.bdtaxr): on save of a tax source, checks the provision
// dimensions its share plan asks for. Reads the saved object (org, skssqq, skssqz, and accountorg and
// busdimension on each entryentity row, else on the header) and the share plan of the org, tax
// category and period (ProvisionSharePlanDataServiceHelper).
package kd.taxc.bdtaxr.common.opplugin.validator;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * When the first share plan row provisions by dimension, every row must have an accounting org
 * if "accountorg" is a dimension, and a business dimension if "businessdimension" is.
 */
public class SourceInfoDimensionSaveValidator extends AbstractValidator {
    private final Long categoryId;

    public SourceInfoDimensionSaveValidator(Long categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extended : getDataEntities()) {
            DynamicObject bill = extended.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            DynamicObjectCollection plans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(org.getLong("id")), categoryId, AccrualConstant.TAXSYSTEM_CHINA,
                    bill.getDate("skssqq"), bill.getDate("skssqz")).getData();
            if (plans.isEmpty() || !plans.get(0).getBoolean("ruleentity.rule.isdimprovision")) {
                continue;
            }
            String dimensions = String.valueOf(plans.get(0).getString("ruleentity.rule.provisiondimension"));
            List<DynamicObject> rows = bill.getDynamicObjectCollection("entryentity");
            if (rows.isEmpty()) {
                rows = Collections.singletonList(bill);
            }
            for (DynamicObject row : rows) {
                if (dimensions.contains("accountorg") && empty(row, bill, "accountorg")) {
                    addErrorMessage(extended, "计提方案按核算组织计提，请填写“核算组织”。");
                    break;
                }
                if (dimensions.contains("businessdimension") && empty(row, bill, "busdimension")) {
                    addErrorMessage(extended, "计提方案按业务维度计提，请填写“业务维度”。");
                    break;
                }
            }
        }
    }

    private static boolean empty(DynamicObject row, DynamicObject bill, String field) {
        Object v = row.get(field) != null ? row.get(field) : bill.get(field);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) || "0".equals(String.valueOf(v));
    }
}
