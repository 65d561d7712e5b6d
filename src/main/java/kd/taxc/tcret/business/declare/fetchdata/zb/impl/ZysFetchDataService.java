/*
 * Fetches resource tax rows for the combined minor-taxes return from the collection entity for one
 * return id. It reads one row per collection entry line, sums the amounts per group with an SQL
 * step over that data set, and converts the grouped rows to maps with "tcret_ccxws_zb_hb" keys.
 * The declare month limits the periods only when the tax limit is "single".
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

/**
 * 资源税取数实现类
 */
public class ZysFetchDataService implements IZbFetchDataService {

    // 资源税取数对应字段
    private static final List<String> ZYS_FIELDS = Lists.newArrayList("taxtype", "sm",
            "sl", "startdate", "enddate", "jsyj"
            , "ynse", "jmse", "yjse");

    /**
     * Runs over the queried rows, not a table. Lines with the same item, levy, period and rate
     * collapse into one, and their payable, relief, paid, quantity and sales amounts are summed.
     * Levy is part of the group but is not in the field list.
     */
    private static final String ZYS_SELECT_SQL = "select xh,taxtype,sm,startdate,enddate,sl,levy,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsxssl) as jsxssl,sum(jsxse) as jsxse,sum(yjse) as yjse "
            + " group by xh,taxtype,sm,levy,startdate,enddate,sl";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        String declaremonth = (String) bussinessParamsVo.getExtendParams().get("declaremonth");
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        QFilter declaremonthFilter = new QFilter("skssqq", "<=", DateUtils.stringToDate(declaremonth));
        String taxlimit = (String) bussinessParamsVo.getExtendParams().get("taxlimit");
        DataSet queryDataSet;
        // In "single" mode only periods starting on or before the declare month are read. Every
        // other value reads every period of the return.
        if("single".equals(taxlimit)){
            // The constant 7 and the localized tax-type label are selected as fixed columns, so
            // every row has them for grouping.
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp",
                    "7 as xh,'" + getZYS() + "' as taxtype,entryentity.taxitem.taxitem as sm," +
                            "skssqq as startdate,skssqz as enddate,entryentity.levy as levy,entryentity.taxrate as sl," +
                            "entryentity.ynse as ynse,entryentity.jmse as jmse,entryentity.yjse as yjse," +
                            "entryentity.jsxssl as jsxssl,entryentity.jsxse as jsxse",  new QFilter[]{qFilter, declaremonthFilter},
                    "skssqq asc");
        }else{
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp",
                    "7 as xh,'" + getZYS() + "' as taxtype,entryentity.taxitem.taxitem as sm," +
                            "skssqq as startdate,skssqz as enddate,entryentity.levy as levy,entryentity.taxrate as sl," +
                            "entryentity.ynse as ynse,entryentity.jmse as jmse,entryentity.yjse as yjse," +
                            "entryentity.jsxssl as jsxssl,entryentity.jsxse as jsxse",  new QFilter[]{qFilter},
                    "skssqq asc");
        }
        DataSet dataSet = queryDataSet.executeSql(ZYS_SELECT_SQL);
        // 数据转成list<Map<String,Object>>
        return DataSetUtils.dataSet2ListMapForZys(dataSet, "tcret_ccxws_zb_hb", ZYS_FIELDS, SCALE_2_AMOUNT_FIELDS);
    }

    private static String getZYS() {
        return ResManager.loadKDString("资源税", "ZysFetchDataService_0", "taxc-tcret");
    }
}
