/*
 * Combines the fetch results of the registered tax-type services into one list of rows for the
 * declaration. The service instances live in one static list, built once when the class loads and
 * shared by all plugin instances. query passes the same parameters to each service in turn and
 * concatenates what they return. Nothing is queried unless the extend parameters carry an sbbid.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.CcsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.FcsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.HbsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.QsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.SzysFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssQSFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssYjFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssZrjfFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.YhsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.ZysFetchDataService;

/**
 * 合并各税种取数结果
 */
public class CcxwsZbHbFetchDataPlugin extends AbstractDynamicListBasePlugin {
	/**
	 * The order of registration below is the order in which each service's rows appear in the
	 * combined result.
	 */
	private static List<IZbFetchDataService> services = new ArrayList<>();
	static {
		services.add(new FcsFetchDataService());
		services.add(new YhsFetchDataService());
		services.add(new HbsFetchDataService());
		services.add(new CcsFetchDataService());
		services.add(new QsFetchDataService());
		services.add(new TdzssFetchDataService());
		services.add(new TdzssYjFetchDataService());
		services.add(new TdzssQSFetchDataService());
		services.add(new TdzssZrjfFetchDataService());
		services.add(new ZysFetchDataService());
		services.add(new SzysFetchDataService());
	};
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		List<Map<String, Object>> maps = new ArrayList<>();
		Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
		// Without an sbbid the method returns an empty list and calls no service.
		if (sbbid != null) {
			for (IZbFetchDataService service : services) {
				// If any service throws, the exception leaves this method, so no partial list is
				// returned.
				maps.addAll(service.query(bussinessParamsVo));
			}
		}
		return maps;
	}
}
