/*
 * Builds the land value-added tax deduction detail rows for a declaration. It follows the source
 * mapping from the sbbid to tax source ids and keeps the matching tcvat_nsrxx records. It then
 * loads their deduction entries and groups them by tax period, tax source and deduction. One row
 * is emitted per group, holding the clearing unit number, the period, the deduction text and the
 * summed deduction amount.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 土地增值税基础表填报带入数据
 */
public class TdzzsDetailsFetchDataPlugin extends AbstractDynamicListBasePlugin {
	
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		
	    //条件
	    QFilter q1 = new QFilter("sbbid", QCP.equals, bussinessParamsVo.getExtendParams().get("sbbid"));
		QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, "tdzzs")
				.or("taxtype", QCP.equals, "tdzzsqs")
				.or("taxtype", QCP.equals, "tdzzszrjf");
		// Only sources mapped under the three land value-added tax types listed above are taken.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid", new QFilter[]{q1,taxtypeFilter});
		List<Long> taxsourceids = dynamicObjects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());

	    //nsrxx
		QFilter qFilter = new QFilter("id", QCP.in, taxsourceids);
		QFilter typeFilter = new QFilter("type", QCP.equals, "latwp")
				.or("type", QCP.equals, "latqs")
				.or("type", QCP.equals, "latzrjf");
		DynamicObjectCollection nsrxxList = QueryServiceHelper.query("tcvat_nsrxx", "id,taxsourceid,skssqq,skssqz", new QFilter[]{qFilter,typeFilter});
		// toMap throws if two nsrxx records share an id. The map lets each deduction entry find
		// its period and tax source through its sbbid.
		Map<Long, DynamicObject> nsrxxMap = nsrxxList.stream().collect(Collectors.toMap(d -> d.getLong("id"), d->d));


		//查询减免明细
		List<Long> sbbids = nsrxxList.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
		QFilter sbbidFilter = new QFilter("sbbid", QCP.in, sbbids);

		// The entries' sbbid field holds an nsrxx id, which is why the nsrxx ids collected above
		// serve as the sbbid filter.
		DynamicObject[] mxList = BusinessDataServiceHelper.load("tcret_wp_jm_entry_tp",
															"houtype,taxdeduction,sbbid,jmse",
															new QFilter[]{sbbidFilter});
		//1, 以时间，土地项目id，减免性质为key进行分组
		Map<String, List<DynamicObject>> groupedMxData = Arrays.stream(mxList).collect(Collectors.groupingBy(d -> {
			DynamicObject nsrxx = nsrxxMap.get(d.getLong("sbbid"));
			// The key joins the formatted start date, the formatted end date, the tax source id
			// and the deduction. Entries of the same period, source and deduction therefore fall
			// into one group, and their jmse amounts are summed below.
			return DateUtils.format(nsrxx.getDate("skssqq")) + DateUtils.format(nsrxx.getDate("skssqz")) + nsrxx.getLong("taxsourceid") + d.getString("taxdeduction");
		}));
		// 存储具体金额
		List<Map<String, Object>> list = new ArrayList<>(groupedMxData.size());
		for (Map.Entry<String, List<DynamicObject>> entry : groupedMxData.entrySet()) {
			List<DynamicObject> jmList = entry.getValue();
			// Every entry in a group shares the same period and tax source, so the first entry
			// supplies the nsrxx record and the deduction text for the row.
			DynamicObject jmObject = jmList.get(0);
			DynamicObject nsrxx = nsrxxMap.get(jmObject.getLong("sbbid"));
			// One clearing unit lookup is made per group. A unit must exist for the tax source id,
			// because its number is read on the next lines without a null check.
			DynamicObject tdzzsXm = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit", "number", new QFilter[]{new QFilter("id","=",nsrxx.get("taxsourceid"))});
			HashMap<String, Object> map = new HashMap<>(5);
			map.put("tcret_ccxws_tdzzs_fb#itemnumber", tdzzsXm.get("number"));
			map.put("tcret_ccxws_tdzzs_fb#startdate", DateUtils.format(nsrxx.getDate("skssqq")));
			map.put("tcret_ccxws_tdzzs_fb#enddate", DateUtils.format(nsrxx.getDate("skssqz")));
			map.put("tcret_ccxws_tdzzs_fb#jmxzdm", jmObject.getString("taxdeduction.number") + jmObject.getString("taxdeduction.name"));
			map.put("tcret_ccxws_tdzzs_fb#jmse", BigDecimalUtil.sumDynamicObjectAmount(jmList, "jmse"));
			list.add(map);
		}
		return list;
	}
}
