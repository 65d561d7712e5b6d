/*
 * Builds the vehicle and vessel tax items due in a declaration month. It asks the engine's own
 * data query, one vehicle-or-vessel type at a time, whether any register row applies. The request
 * map is turned into an EngineModel carrying the office, the month and the optional accounting
 * org. Each type with at least one row yields one tcret_pbt_items row covering the calendar year,
 * with tax limit "year".
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

/**
 * 车船税申报项目（车辆 ccscl、船舶 ccscb）。
 * <p>
 * Vehicle and vessel tax is declared once a year, in the month that each register row names. A
 * type gets one item for the calendar year of the declaration month when the register holds a
 * row due in that month: the same rows CcsEngineServiceImpl.queryData selects for the engine run
 * (enabled, not withheld, org, tax office, optional accounting org, due this month, active in the
 * year), so the item list and the engine cannot disagree.
 */
public class CcsDeclareItemListServiceImpl implements DeclareItemListService {

    private static final String TAX_LIMIT_YEAR = "year";

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Values are turned into trimmed text, so an id of any type is accepted here. isNumber
        // then rejects text that is not a whole number.
        String orgid = customParams.get("orgid") == null ? null : String.valueOf(customParams.get("orgid")).trim();
        String taxoffice = customParams.get("taxoffice") == null ? null : String.valueOf(customParams.get("taxoffice")).trim();
        // The cast needs declaremonth to be a String. Any other type in the map throws
        // ClassCastException.
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // The register is kept per tax office, so without an office, an org or a month there is
        // nothing to match.
        if (!isNumber(orgid) || !isNumber(taxoffice) || declaremonth == null) {
            return collection;
        }
        // Only the org goes into the constructor, and its two other arguments stay null. The
        // office, month and accounting org are passed as custom values.
        EngineModel model = new EngineModel(orgid, null, null);
        model.addCustom("taxoffice", taxoffice);
        model.addCustom("declaremonth", declaremonth);
        // 核算组织（计税底稿传入）
        Object accountorgid = customParams.get("accountorgid");
        if (accountorgid != null) {
            // The id is parsed through its text, so a Long, an Integer or a numeric string all
            // work. Non-numeric text throws NumberFormatException.
            model.addCustom("accountorg", Long.valueOf(String.valueOf(accountorgid)));
        }
        // The period is the calendar year that contains the declaration month.
        Date skssqq = DateUtils.getFirstDateOfYear(declaremonth);
        // Truncating removes the time of day, so the end bound is a plain date.
        Date skssqz = DateUtils.trunc(DateUtils.getLastDateOfYear(declaremonth));
        // The metadata is looked up once for all items of this call.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        CcsEngineServiceImpl engineService = new CcsEngineServiceImpl();
        // At most one item per enum value, in enum order. A type with no matching rows adds
        // nothing, so the result can be empty.
        for (CcsTypeEnum ccsType : CcsTypeEnum.values()) {
            DynamicObject[] sources = engineService.queryData(model, ccsType);
            // Only whether rows exist matters here. No value from them is copied into the item.
            if (sources.length > 0) {
                DynamicObject item = new DynamicObject(dataEntityType);
                item.set("taxtype", ccsType.getType());
                item.set("skssqq", skssqq);
                item.set("skssqz", skssqz);
                item.set("taxlimit", TAX_LIMIT_YEAR);
                collection.add(item);
            }
        }
        return collection;
    }

    /**
     * Long.parseLong without trimming, since the caller has already trimmed. Negative text such as
     * "-1" parses and passes.
     */
    private static boolean isNumber(String value) {
        if (StringUtil.isBlank(value)) {
            return false;
        }
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
