/*
 * Query helpers over the latest org group table, tctb_org_group_latest, plus the tax main and
 * permission services. They resolve group membership, collector orgs and tax main data for an org
 * and a period. Each method builds QFilter arrays and runs one or a few read-only queries. No
 * state is kept between calls, so the methods can be called in any order. Group lookups share
 * filters on tax type, a status, and a date filter from OrgUtils.getQFilter, and several also
 * require bill status "C". Results come back as raw DynamicObject rows or ids, or as "0" or null
 * when nothing is found.
 */
package kd.taxc.tcret.business.org;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
  * @describe: 企业所得税、水资源税使用的组织集团相关方法集合
  */
public class OrgGroupService {
	private static final Log logger = LogFactory.getLog(OrgGroupService.class);

	/**
	 * @描述: 组织是否为企业所得税集团中的非顶级成员
	 * @param: [subOrgId, endDate]
	 * @return: java.lang.Boolean
	 */
	public static Boolean exists(Long subOrgId,Date endDate) {
		QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, subOrgId);
		QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, "qysds");
		QFilter statusFilter = new QFilter("status", QCP.equals, "2");
		// Together these give true only when the org has a row at a level other than 1 in a qysds
		// group that is valid at endDate; a top-level row does not count.
		QFilter levelFilter = new QFilter("orgrow.level", QCP.not_equals, 1);
		DynamicObject object= QueryServiceHelper.queryOne("tctb_org_group_latest",
				"effectdate,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.parentid as parentid,orgrow.orgname as orgname",
				new QFilter[]{taxtypeFilter,orgFilter,statusFilter,levelFilter,OrgUtils.getQFilter(endDate)});
		// Always returns a non-null Boolean; the selected fields are not read, only whether a row
		// came back.
		return object!=null;
	}

	/**
	 * @描述: 按组织编码判断组织是否为企业所得税集团中的非顶级成员
	 * @param: [orgNumber, endDate]
	 * @return: java.lang.Boolean
	 */
	public static Boolean exists(String orgNumber, Date endDate) {
		// 拿到组织id
		Long orgId = (Long)TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
		// A zero id is treated as no such org and answered false without querying any groups.
		if (orgId.longValue() ==0L) {
			return Boolean.FALSE;
		} else {
			return OrgGroupService.exists(orgId, endDate);
		}
	}
	/**
	 * @描述: 不会携带本级组织去查他的子
	 * @param: [orgid, skssqz, taxtype, status] orgid 应该是收集方组织
	 * @return: kd.bos.dataentity.entity.DynamicObjectCollection
	 */
	public static DynamicObjectCollection getOrgGroupDynamicObjects(String orgid, String skssqz, String taxtype,
			String status) {
		// The filter is on orgrow.collectorg rather than orgrow.orgid, so the rows are those whose
		// collector is orgid; skssqz is parsed by DateUtils for the date filter.
		QFilter orgFilter = new QFilter("orgrow.collectorg", QCP.equals, orgid);
	    QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, taxtype);
	    QFilter statusFilter = new QFilter("status", QCP.equals, status);
	    QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
		// Rows come back in orgrow.seq order, so callers get the group's entries in their stored
		// sequence.
		DynamicObjectCollection orgGroup = QueryServiceHelper.query("tctb_org_group_latest",
				"orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx,orgrow.levelname as levelname,participation",
				new QFilter[] { taxtypeFilter, orgFilter, statusFilter, billstatusFilter,
						OrgUtils.getQFilter(DateUtils.stringToDate(skssqz)) },
				"orgrow.seq asc");
		return orgGroup;
	}

	/**
	 * @Description 获取组织树
	 */
	public static DynamicObjectCollection getOrgGroup(String orgid, String endDate, String taxtype, String status) {
		// Unlike the method above, this matches the org's own row by orgrow.orgid; Long.valueOf
		// throws NumberFormatException on a non-numeric orgid, and no sort order is set.
		QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, Long.valueOf(orgid));
		QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, taxtype);
		QFilter statusFilter = new QFilter("status", QCP.equals, status);
		QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
		DynamicObjectCollection orgGroup = QueryServiceHelper.query("tctb_org_group_latest",
				"orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx",
				new QFilter[] { taxtypeFilter, orgFilter, statusFilter, billstatusFilter,
						OrgUtils.getQFilter(DateUtils.stringToDate(endDate)) });
		return orgGroup;
	}
	/**
	 * @描述: 水资源税查询税务基础信息
	 * @param: [orgId]
	 * @return: kd.bos.dataentity.entity.DynamicObject
	 */
	public static DynamicObject loadTaxMainByOrgId(String orgId) {
		logger.info("水资源税纳税主体信息查询参数orgId:{}", orgId);
		// 查询主数据
		TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper
				.queryTaxcMainSzysByOrgId(Collections.singletonList(Long.parseLong(orgId)));
		List<DynamicObject> list = taxResult.getData();
		// Only the first tax main record is used; an empty list gives null.
		if (EmptyCheckUtils.isNotEmpty(list)) {
			return list.get(0);
		}
		return null;
	}

	public static List<Long> getOrgIds(Long orgid, Date startDate, Date endDate) {
		List<Long> result = new ArrayList<>();
		QFilter orgFilter = new QFilter("orgrow.collectorg", QCP.equals, orgid != null ? orgid.toString() : "0");
	    QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, "qysds");
	    QFilter statusFilter = new QFilter("status", QCP.equals, "2");
	    DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest",
				"orgrow.id,orgrow.pid,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx",
				new QFilter[] { taxtypeFilter, orgFilter, statusFilter, OrgUtils.getQFilter(endDate) });
	    // With no collected members, the org itself is the only result: org 10 with no rows gives
	    // [10], and a null orgid, which the filter matches as "0", gives a list holding null.
	    if(CollectionUtils.isEmpty(objects)){
	    	result.add(orgid);
		}else{
			// Otherwise the result holds only member ids, so rows for orgs 11 and 12 give [11,
			// 12]; orgid itself is included only if it has its own row.
			result = objects.stream().map(s->s.getLong("orgid")).collect(Collectors.toList());
		}
	    return result;
	}


	/**
	 * @Description 根据汇总方组织ID查询被汇总组织的申报信息
	 * @Param type 税种
	 * @Param orgid 汇总方组织id
	 * @Param enddate 所属期止
	 * @return {@link DynamicObjectCollection}
	 **/
	public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String type, String orgid, String enddate) {
		// Returns members collected by orgid whose declaration is "3" and whose shareid is true,
		// sorted by declaration.
		String fields = "orgrow.orgid as orgid, orgrow.declaration as declaration,orgrow.levelname as levelname";
        QFilter statusFilter = new QFilter("status", QCP.equals, "2");
        QFilter typeFilter = new QFilter("taxtype", QCP.equals, type);
        QFilter collectorgFilter = new QFilter("orgrow.collectorg", QCP.equals, orgid);
        QFilter declarationFilter = new QFilter("orgrow.declaration", QCP.equals, "3");
        QFilter shareidFilter = new QFilter("orgrow.shareid", QCP.equals, true);
        // Validity is checked on the last day of enddate's month: effectdate must be on or before
        // that day, and invaliddate on or after it.
        QFilter q = new QFilter("effectdate", QCP.less_equals, DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate))).and("invaliddate", QCP.large_equals, DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate)));
        // The two branches are OR-ed, giving (effective and not yet invalid) or (effective with no
        // invalid date); this whole q is then ANDed with the other filters as a single array
        // entry.
        q = q.or(new QFilter("effectdate", QCP.less_equals, DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate))).and(QFilter.isNull("invaliddate")));
        QFilter[] filters = {statusFilter, typeFilter, collectorgFilter, declarationFilter,shareidFilter,q};
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_org_group_latest", fields, filters,"orgrow.declaration asc");
        return collection;
	}


	/**
	 * @描述: 根据集团成员查询集团主机构
	 * @param: [type, shareid, orgid, startdate, enddate]
	 * @return: java.lang.String
	 */
	public static String queryzjgOrgIdForAggregator(String type, String shareid, String orgid, Date startdate,Date enddate) {
		QFilter statusFilter = new QFilter("status", QCP.equals, "2");
		QFilter typeFilter = new QFilter("taxtype", QCP.equals, type);
		QFilter shareFilter = new QFilter("orgrow.shareid", QCP.equals, shareid);
		QFilter ziorgidFilter = new QFilter("orgrow.orgid", QCP.equals, Long.parseLong(orgid));
		QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");

		QFilter[] filters = {statusFilter,billstatusFilter, typeFilter, shareFilter, ziorgidFilter, OrgUtils.getQFilter(enddate)};
		// Rows sort by orgrow.orgid and only the first collectorg is used, so with several
		// matching groups the pick follows that order; no match gives null.
		DynamicObjectCollection object = QueryServiceHelper.query("tctb_org_group_latest",
				"orgrow.collectorg as collectorg", filters, "orgrow.orgid");
		if (null != object && object.size() > 0){
			return object.get(0).getString("collectorg");
		}
		return null;
	}


	/**
	 * Asks the permission service for the current request user's permitted orgs for this app,
	 * entity and permission item; a failed call or empty data both yield a new empty list, never
	 * null.
	 */
	public static List<Long> getAllPermOrgs(String appId, String entityId, String permItemId) {
		TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
				appId, entityId, permItemId);
		if (permOrgs.isSuccess() && !ObjectUtils.isEmpty(permOrgs.getData())) {
			return permOrgs.getData();
		}
		return new ArrayList<Long>();
	}

	/**
	 * @描述: 获取税务归还归属地
	 * @param: [orgId, startdate, enddate]
	 * @return: java.lang.String
	 */
	public static String getRegisteraddressId(String orgId, String startdate, String enddate) {
		// 获取集团主机构id
		String zjgOrgId = OrgGroupService.queryzjgOrgIdForAggregator("qysds", "1", orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
		// "0" is returned when no collector org is found, when the tax main lookup fails, when
		// that record has no taxoffice, or when the office's registered division is not found.
		if (EmptyCheckUtils.isNotEmpty(zjgOrgId)) {
			// The collector org was looked up with taxtype qysds and shareid "1", so only shared
			// members of qysds groups get this far.
			TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(zjgOrgId));
			if (taxResult.isSuccess()) {
				DynamicObject taxoffice = taxResult.getData().getDynamicObject("taxoffice");
				if (taxoffice == null) {
					return "0";
				}
				// Loads the tax office's address field, then the admin division that field points
				// to.
				DynamicObject o = BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "taxorganaddress", new QFilter[]{new QFilter("id", QCP.equals, taxoffice.get("id"))});
				long registeraddressId = o.getLong("taxorganaddress");
				DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(registeraddressId, "bd_admindivision");
				if (admindivision == null) {
					return "0";
				}
				String longnumber = admindivision.getString("longnumber");
				// longnumber is a dot-separated path of division numbers, and split takes a regex,
				// hence the escaped dot; for a path A.B.C the root number is A and the
				// second-level number is B.
				String[] split = longnumber.split("\\.");
				String rootNumber = split[0];
				String level2Number = null;
				if (split.length>1){
					level2Number = split[1];
					// The second-level division is looked up by its number alone, not under its
					// parent.
					DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,number,name,simplespell", new QFilter[]{new QFilter("number", QCP.equals, level2Number)});
					// 指定的二级行政区划直接返回二级区划id，其余返回根区划id
					if (level2!=null && Lists.newArrayList("00407","002232","002530","003547","00194").contains(level2.getString("number"))){
						return  level2.getString("id");
					}

				}
				// Reached when the path has one segment or the second-level number is outside the
				// fixed list, so the root division's id is returned.
				DynamicObject root = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("number", QCP.equals, rootNumber)});
				return root.getString("id");
			}
		}
		return "0";
	}

	/**
	 * @描述: 获取水资源卡片
	 * @param: [taxMain]
	 * @return: kd.bos.dataentity.entity.DynamicObject
	 */
	public static DynamicObject getSzysCard(DynamicObject taxMain) {
		//查找水资源税卡片
		if (taxMain!=null){
			// Takes the first category entry whose taxtype equals TAXTYPE_SZYS, or null when no
			// entry matches.
			return taxMain.getDynamicObjectCollection("categoryentryentity").stream().filter(a -> TaxcMainConstant.TAXTYPE_SZYS.equals(a.getString("taxtype"))).findFirst().orElseGet(() -> null);
		}
		return null;
	}
}
