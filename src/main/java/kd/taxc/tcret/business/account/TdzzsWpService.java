/*
 * Reads land value-added tax projects, room revenue rows and approved clearing-report rows for a
 * work-paper account, and stores adjustment records for that account. queryProjectOnlyOne,
 * queryTdzzsProject and the two filterProjectRooms methods select projects and their rooms, and
 * queryRoomRevenue pulls room income rows. queryDwcbBySwyt and querySflBySwyt both start from
 * queryClearReport and then read fixed rows of the report detail table. recordValue builds change
 * maps in memory, saveAdjRecord collapses them per row type and field into records made by
 * buildDbObj, and deleteAdjRecord removes records tied to given account ids. All methods are
 * static and share no state beyond the constants.
 */
package kd.taxc.tcret.business.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 土地增值税账表查询与调整记录服务类
 */
public class TdzzsWpService {

    /**********version**********/
    public static final long SJ_VERSIO = 1910963443364622336L ;

    public static final String TDM_TDZZS_CLEARING_UNIT = "tdm_tdzzs_clearing_unit";        //土地增值税项目
    public static final String TDM_ROOM_REVENUE = "tdm_room_revenue";                     //项目房间收入表
    public static final String TCRET_TDZZS_QSSY_TAX = "tcret_tdzzs_qssy_tax";
    public static final String TCRET_TDZZSSY_LIST = "tcret_tdzzssy_list";
    /**
     * Entity holding adjustment records: saveAdjRecord writes to it and deleteAdjRecord deletes
     * from it.
     */
    public static final String TCRET_TZ_ADJ_RECORD = "tcret_tz_adj_record";
    /**
     * Account entity; it is also the biztable value buildDbObj stamps on every record, and
     * deleteAdjRecord matches the same text as a literal.
     */
    public static final String TCRET_TDZZS_WP_ACCOUNT = "tcret_tdzzs_wp_account";

    /**
     * 根据项目组织id查询土地项目
     * @param orgid
     * @return
     */
    public static DynamicObject queryProjectOnlyOne(Long orgid) {
        // Only projects of the given tax org with status C qualify; when several match, the first
        // row of the result is returned, and null when none match.
        DynamicObjectCollection query = QueryServiceHelper.query(TDM_TDZZS_CLEARING_UNIT, "id,paymentdeadline,tdxsytsftscl",
                new QFilter[]{new QFilter("taxorg", QCP.equals, orgid).and("status",QCP.equals,"C")});
        if(query.size()>0){
            return query.get(0);
        }
        return null;
    }

    /**
     * 根据房间查询项目收入表数据
     *      只取指定版本、签约日期落在开始日期至结束日期所在月月末之间的数据
     * @param rooms     房间id
     * @param start     开始
     * @param end       结束
     * @return
     */
    public static DynamicObjectCollection queryRoomRevenue(List<Long> rooms, Date start, Date end) {
        QFilter filter_version = new QFilter("version",QCP.equals,SJ_VERSIO);
        // The upper bound is exclusive: the first day of the month after end's month. An
        // end on the 31st of March gives the 1st of April, so every March signing is kept.
        Date first = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(end), 1);
        // start is an inclusive bound used with its time part as given, while the bound computed
        // above is exclusive.
        QFilter filter_qyrq = new QFilter("qyrq",QCP.large_equals,start).and("qyrq",QCP.less_than ,first);
        return QueryServiceHelper.query(TDM_ROOM_REVENUE, "room,version,fxsyt,kszc,jzmj,hz,qyrq,qybhsze,scmj",
                new QFilter[]{
                        new QFilter("room",QCP.in,rooms),
                        filter_version,
                        filter_qyrq
                });
    }

    /**
     * 根据参数查询各税务用途的单位成本
     * @param projectId
     * @param start
     * @param end
     */
    public static Map<String, BigDecimal> queryDwcbBySwyt(long projectId, Date start, Date end) {
        // All three tax-use keys start at zero, so callers get a full map even when no report or
        // row exists.
        Map<String,BigDecimal> map = new HashMap<>(8);
        map.put("normal_house", BigDecimal.ZERO);
        map.put("un_normal_house", BigDecimal.ZERO);
        map.put("un_house", BigDecimal.ZERO);
        //先通过项目id取到申报表列表数据的申报表id
        DynamicObject queryBill = queryClearReport(projectId, start, end);
        //空则直接返回零
        if(queryBill != null){
            //再查询该申报表下的行数据
            QFilter sbbidFilter = new QFilter("sbbid",QCP.equals,queryBill.getString("id"));
            // Only detail row 31 is read; its ptzz, fptzz and qtlxfc columns become the values for
            // normal_house, un_normal_house and un_house.
            QFilter ewblxhFilter = new QFilter("ewblxh",QCP.equals,"31");
            DynamicObject rowData = QueryServiceHelper.queryOne(TCRET_TDZZS_QSSY_TAX, "id,sbbid,ewblxh,ewblname,ptzz,fptzz,qtlxfc",
                    new QFilter[]{sbbidFilter, ewblxhFilter});

            // With no row 31 the zero defaults set above stay in the map.
            if(rowData != null){
                map.put("normal_house", rowData.getBigDecimal("ptzz"));
                map.put("un_normal_house", rowData.getBigDecimal("fptzz"));
                map.put("un_house", rowData.getBigDecimal("qtlxfc"));
            }
        }
        return map;
    }

    /**
     * 根据查询条件-清算税负率
     * @param projectId   土地增值税项目id
     * @param start       申报期起
     * @param end         申报期止
     * @return
     */
    public static Map<String, BigDecimal> querySflBySwyt(long projectId, Date start, Date end) {
        Map<String,BigDecimal> map = new HashMap<>(8);
        // Only the un_calc_state key is filled, and it stays zero when no approved clearing report
        // exists.
        map.put("un_calc_state", BigDecimal.ZERO);
        //先通过项目id取到申报表列表数据的申报表id
        DynamicObject queryBill = queryClearReport(projectId, start, end);
        //空则直接返回零
        if(queryBill != null){
            //再查询该申报表下第1行与第27行数据
            QFilter sbbidFilter = new QFilter("sbbid",QCP.equals,queryBill.getString("id"));
            QFilter ewblxhFilter = new QFilter("ewblxh",QCP.in, Arrays.asList("1", "27"));
            DynamicObjectCollection rowDatas = QueryServiceHelper.query(TCRET_TDZZS_QSSY_TAX, "id,sbbid,ewblxh,ewblname,ptzz,fptzz,qtlxfc,hj",
                    new QFilter[]{sbbidFilter, ewblxhFilter});
            // A missing row leaves its total at zero; if a row number appears twice, the later one
            // in the result wins.
            BigDecimal hj1 = BigDecimal.ZERO;
            BigDecimal hj27 = BigDecimal.ZERO;
            for (DynamicObject rowData : rowDatas) {
                String ewblxh = rowData.getString("ewblxh");
                if("1".equals(ewblxh)){
                    hj1 = rowData.getBigDecimal("hj");
                }else if("27".equals(ewblxh)){
                    hj27 = rowData.getBigDecimal("hj");
                }
            }
            // The rate is the row 27 total over the row 1 total, rounded half up to two places:
            // hj27 = 150 and hj1 = 1000 give 0.15. A zero row 1 total yields zero instead of
            // letting divide throw ArithmeticException.
            map.put("un_calc_state", hj1.compareTo(BigDecimal.ZERO)==0 ? BigDecimal.ZERO : hj27.divide(hj1,2,RoundingMode.HALF_UP));
        }
        return map;
    }

    /**
     * 查询项目已审核的清算申报表数据
     * @param projectId  项目id
     * @param start      开始
     * @param end        结束
     * @return
     */
    private static DynamicObject queryClearReport(long projectId, Date start, Date end) {
        // The report header must belong to the project, have type latqs and billstatus C; both
        // callers treat a null result as no report and keep their zero defaults.
        QFilter taxsourceFilter = new QFilter("taxsourceid", QCP.equals,projectId);
        QFilter typeFilter = new QFilter("type", QCP.equals, "latqs");

        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        return QueryServiceHelper.queryOne(TCRET_TDZZSSY_LIST, 
                "id,sbbid",
                new QFilter[]{taxsourceFilter,typeFilter, billstatusFilter});
    }

    /**
     * 记录调整前后数据，用于生成调整记录
     * @param biztable      业务表单标识
     * @param bizid         业务表单主键数据
     * @param bizfield      调整的字段
     * @param bizrowtype    业务行标识
     * @param beforevalue   调整前的字段值
     * @param aftervalue    调整后的字段值
     */
    public static Map<String,Object> recordValue(String biztable, Long bizid, String bizfield, String bizrowtype, String beforevalue, String aftervalue) {
        // The current user and the current time are taken when the change is captured, so
        // saveAdjRecord can later keep the first before value and the last after value of each
        // cell.
        Map<String, Object> object = new HashMap<>(16);
        object.put("biztable", biztable);
        object.put("bizid", bizid);
        object.put("bizfield", bizfield);
        object.put("bizrowtype", bizrowtype);
        object.put("beforevalue", beforevalue);
        object.put("aftervalue", aftervalue);
        object.put("updateor", RequestContext.get().getUserId());
        object.put("updatetime",new Date());
        return object;
    }

    /**
     * 根据账表id集合删除调整记录
     * @param pkids
     * @return 删除的条数
     */
    public static int deleteAdjRecord(List<Object> pkids){
        // Limited to records whose biztable is the account entity, so records of other tables with
        // the same bizid stay; the count returned is the delete helper's.
        QFilter bizidsFilter = new QFilter("bizid", QCP.in, pkids);
        QFilter biztableFilter = new QFilter("biztable", QCP.equals, "tcret_tdzzs_wp_account");
        return DeleteServiceHelper.delete(TCRET_TZ_ADJ_RECORD, new QFilter[]{bizidsFilter, biztableFilter});
    }

    /**
     * 保存调整记录
     * @param adjRecords  map:bizid-表单主键
     *                         bizrowtype-表单行标识
     *                         bizfield-业务字段
     *                         beforevalue-调整前值
     *                         aftervalue-调整后值
     */
    public static void saveAdjRecord(List<Map<String,Object>> adjRecords){
        // Records are collected first so the whole batch goes to a single save call at the end.
        DynamicObjectCollection records = new DynamicObjectCollection();
        //根据业务行标识,业务字段进行分组
        Map<Object, List<Map<String, Object>>> group = adjRecords.stream().collect(Collectors.groupingBy(a -> a.get("bizrowtype") + "" + a.get("bizfield")));
        for (Map.Entry<Object, List<Map<String, Object>>> objectListEntry : group.entrySet()) {
            List<Map<String, Object>> value = objectListEntry.getValue();
            // Several edits of one cell collapse to one record: the before value comes from the
            // first edit, the after value and time from the last, so edits 100 to 120 and then 120
            // to 90 give 100 to 90. A before value whose key is absent defaults to 0.00.
            Map<String, Object> first = value.get(0);
            Map<String, Object> last = value.get(value.size()-1);
            records.add(buildDbObj(Long.parseLong((String) first.get("bizid")),
                    (String) first.get("bizfield"),
                    (String) first.get("bizrowtype"),
                    (String) first.getOrDefault("beforevalue", "0.00"),
                    (String) last.get("aftervalue"),
                    (String) last.get("updatetime")));
        }
        // An empty input list leads to saving an empty array.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * Creates a new adjustment record and stamps the account entity as biztable and the current
     * user as updater. An empty updatetime falls back to now; otherwise the text is parsed with
     * the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static DynamicObject buildDbObj(long bizid, String bizfield, String bizrowtype, String beforevalue, String aftervalue,String updatetime) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(TCRET_TZ_ADJ_RECORD);
        object.set("biztable", TCRET_TDZZS_WP_ACCOUNT);
        object.set("bizid", bizid);
        object.set("bizfield", bizfield);
        object.set("bizrowtype", bizrowtype);
        object.set("beforevalue", beforevalue);
        object.set("aftervalue", aftervalue);
        object.set("updateor", RequestContext.get().getUserId());
        object.set("updatetime",EmptyCheckUtils.isEmpty(updatetime) ? new Date() : DateUtils.stringToDate2(updatetime,"yyyy-MM-dd HH:mm:ss"));
        return object;
    }

    /**
     * 业务字段与名称的转换
     * @param key
     * @return
     */
    public static String getFieldName(String key){
        // Unknown keys fall through and return the key itself; qyje and qyje1 share the same
        // resource key and text.
        String name = key ;
        switch(key){
            case "qyje":
                name = ResManager.loadKDString("签约金额（不含税）","TdzzsWpService_0","taxc-tcret", new Object[0]);
                break;
            case "dwcb":
                name = ResManager.loadKDString("单位成本","TdzzsWpService_1","taxc-tcret", new Object[0]);
                break;
            case "scmj":
                name = ResManager.loadKDString("实测面积（平方米）","TdzzsWpService_2","taxc-tcret", new Object[0]);
                break;
            case "qyje1":
                name = ResManager.loadKDString("签约金额（不含税）","TdzzsWpService_0","taxc-tcret", new Object[0]);
                break;
            case "xmqssfl":
                name = ResManager.loadKDString("项目清算税负率","TdzzsWpService_3","taxc-tcret", new Object[0]);
                break;
            default:break;
        }
        return name;
    }

    /**
     * 过滤项目房间：申报进度为wsb/ywpsb、税务用途为普通住宅/非普通住宅/非住宅，且在本次账表房间中
     * @param entryentity   项目编辑时房号信息数据集
     * @param roomMap       本次查询账表以房间id为分组的数据map集合
     * @return
     */
    public static List<DynamicObject> filterProjectRoomsNormal(DynamicObjectCollection entryentity, Map<Long, List<DynamicObject>> roomMap){
        // Allowed tax-use codes for the normal filter; rooms with un_calc_state are picked by
        // filterProjectRoomsSpecial instead.
        List<String> swyts = Lists.newArrayList("normal_house","un_normal_house","un_house");
        return entryentity.stream().filter(s->{
            boolean a = "wsb".equals(s.getString("sbjd")) || "ywpsb".equals(s.getString("sbjd"));
            boolean b = swyts.contains(s.getString("swyt"));
            // The null check comes before the comparison with 0, so a null id is never unboxed; a
            // room must also be a key of roomMap to be kept.
            Long roombasedata = s.getLong("roombasedata_id");
            return a
                    && b
                    && roombasedata != null
                    && roombasedata != 0
                    && roomMap.containsKey(roombasedata);
        }).collect(Collectors.toList());
    }

    /**
     * 过滤项目房间：申报进度为wsb/ywpsb、税务用途为un_calc_state且sftdyt为yes，且在本次账表房间中
     * @param entryentity   项目编辑时房号信息数据集
     * @param roomMap       本次查询账表以房间id为分组的数据map集合
     * @return
     */
    public static List<DynamicObject> filterProjectRoomsSpecial(DynamicObjectCollection entryentity, Map<Long, List<DynamicObject>> roomMap){
        return entryentity.stream().filter(s->{
            boolean a = "wsb".equals(s.getString("sbjd")) || "ywpsb".equals(s.getString("sbjd"));
            boolean b = "un_calc_state".equals(s.getString("swyt"));
            boolean c = "yes".equals(s.getString("sftdyt"));
            // Same room id guards as the normal filter, which also keep null or zero ids out of
            // the roomMap lookup.
            Long roombasedata = s.getLong("roombasedata_id");
            return a
                    && b
                    && c
                    && roombasedata != null
                    && roombasedata != 0
                    && roomMap.containsKey(roombasedata);
        }).collect(Collectors.toList());
    }

    /**
     * 查询对应的账表数据
     * @param projectids  项目ids
     * @param startdate   开始
     * @param enddate   结束
     * @return
     */
    public static DynamicObjectCollection queryAccount(Set<Long> projectids, String startdate, String enddate) {
        QFilter projectidsFilter = new QFilter("tdzzsproject", QCP.in, projectids);
        // Both dates are parsed from strings and matched exactly, so an account is returned only
        // when its period start and end equal the requested ones.
        QFilter dateFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate2(startdate)).and("enddate",QCP.equals,DateUtils.stringToDate2(enddate));
        return QueryServiceHelper.query(TCRET_TDZZS_WP_ACCOUNT, "org,tdzzsproject,startdate,enddate",
                new QFilter[]{projectidsFilter,dateFilter});
    }

    /**
     * 根据房间id查询当前单据以外已存在的账表数据
     * @param roomIds   房间
     * @param currentBillNo   当前单据编号
     * @return
     */
    public static DynamicObjectCollection queryAccountByRoomId(List<Long> roomIds,String currentBillNo){
        // The room condition covers both entry collections, entryentity and entryentity1, and the
        // bill-number filter is a separate array element applied alongside it.
        QFilter filter1 = new QFilter("entryentity.roombasedata.id", QCP.in, roomIds);
        filter1.or(new QFilter("entryentity1.roombasedata1.id", QCP.in, roomIds));
        QFilter billNoFilter = new QFilter("billno", QCP.not_equals, currentBillNo);
        return QueryServiceHelper.query(TCRET_TDZZS_WP_ACCOUNT, "id,billno,entryentity.roombasedata.id,entryentity.roombasedata.number,entryentity1.roombasedata1.id,entryentity1.roombasedata1.number",
                new QFilter[]{filter1, billNoFilter});
    }

    /**
     * 查询土地增值税项目数据
     * @param pkids
     * @return
     */
    public static DynamicObjectCollection queryTdzzsProject(List<Long> pkids) {
        // Returns rows carrying each project's entry-level room and sbjd columns for the given
        // ids.
        QFilter id = new QFilter("id", QCP.in, pkids);
        return QueryServiceHelper.query(TDM_TDZZS_CLEARING_UNIT,
                "id,entryentity.roombasedata,entryentity.sbjd", new QFilter[]{id});
    }

}
