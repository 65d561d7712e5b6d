/*
 * Links tcvat_nsrxx records to a declaration for subclasses that supply a tax type and a template
 * type. runEngine reads the org, start date, tax office, tax limit and sbbid from the model's
 * custom entries. It then builds one filter per condition and queries the matching record ids.
 * Finally it passes those ids to SourceOperateHelper.saveMappingData under the subclass's tax
 * type.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;

public abstract class AbstractTdzzsEngineServiceImpl implements EngineService {


    @Override
    public ApiResult runEngine(EngineModel model) {
        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String taxoffice = (String) model.getCustom().get("taxoffice");
        String taxlimit = (String) model.getCustom().get("taxlimit");
        // sbbid must be present as numeric text; a missing entry becomes "null" through
        // String.valueOf, and Long.valueOf then throws.
        Long sbbId = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));

        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter swjgFilter = null;
        if (StringUtils.isNotEmpty(taxoffice)) {
            swjgFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        }
        // Only records in status C whose sbbid is 0 or equals this declaration's id are picked, so
        // running again for the same declaration finds the records it picked before.
        QFilter statusFilter = new QFilter("billstatus", "=", "C").and(new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbId));
        Date firstDateOfMonth = DateUtils.stringToDate(startDate);
        // The period start must equal the parsed start date exactly, and the tax limit must match
        // the model's text.
        QFilter monthDateFilter = new QFilter("skssqq", "=", firstDateOfMonth).and("taxlimit", "=",taxlimit);
        // The subclass's template type narrows the query to one kind of record.
        QFilter typeFilter = new QFilter("type", "=", this.getTemplateType());
        List<DynamicObject> objectList = new ArrayList<>();
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgFilter, swjgFilter, statusFilter, monthDateFilter, typeFilter});
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", getTaxType(), sbbId, query);
        return ApiResult.success(objectList);
    }
    protected abstract String getTaxType();
    protected abstract String getTemplateType();
}
