/*
 * Links the reduction detail declarations that match an org, tax office and period to a
 * declaration id. runEngine reads the declaration id from the model's custom values, queries the
 * matching records and saves a mapping between them and that id through SourceOperateHelper. The
 * returned success result carries a list that nothing in runEngine fills, so it is always empty.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;

public class TcwatEngineServiceImpl implements EngineService {
    private final static Map<String, String> taxTypeMapping;

    static {
        taxTypeMapping = new HashMap<String, String>() {{
            put("szysaj", "season");
            put("szysay", "month");
            put("szysan", "year");
        }};
    }

    private static final String SZYSBJMMXB = "tpo_declare_main_tsd";


    @Override
    public ApiResult runEngine(EngineModel model) {

        DynamicObjectCollection sourceObjects = queryData(model);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // Going through String.valueOf accepts either a number or a string in the custom map; a
        // missing value becomes "null" and fails to parse.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        SourceOperateHelper.saveMappingData(SZYSBJMMXB, "szys", sbbid, sourceObjects);

        return ApiResult.success(dynamicObjects);
    }

    private DynamicObjectCollection queryData(EngineModel model) {
        String taxtype = (String) model.getCustom().getOrDefault("taxtype", "");
        Long orgId = Long.valueOf(model.getOrgId());
        // taxoffice must be a numeric string, since it is parsed with Long.valueOf below.
        String taxoffice = (String) model.getCustom().get("taxoffice");
        // The period start comes from the model's start date string and the period end from a Date
        // in the custom map; both are matched exactly, not as a range.
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = (Date) model.getCustom().get("skssqz");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
        // Only records of this template type are selected, even if others share the same org and
        // period.
        QFilter templateQfilter = new QFilter("templatetype", "=", "tcret_szyssbjmmxb");
        List<QFilter> list = new ArrayList<>();
        list.add(orgFilter);
        list.add(taxofficeFilter);
        list.add(skssqqFilter);
        list.add(skssqzFilter);
        list.add(templateQfilter);

        // Only the id, the period dates and sbbno are read; these rows are what the mapping is
        // saved from.
        DynamicObjectCollection sbjmmxbCollection = QueryServiceHelper.query(SZYSBJMMXB, "id,skssqq,skssqz,sbbno", list.toArray(new QFilter[0]));
        return sbjmmxbCollection;
    }

}
