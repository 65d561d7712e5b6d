/*
 * Builds the water resource tax source detail for one declaration id. It finds the source rows
 * linked to the id and turns them into cell-key/value maps through SzysTaxDetailService. Any value
 * whose key ends with sybh is treated as a water-source number, and those numbers drive the
 * base-information lookup stored under szys_tax_source_detail. Each cell map is then reduced to
 * column-member keys, with deduction details added, under szys_jmmx_detail.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DeclareCellKeyService;
import kd.taxc.bdtaxr.common.vo.DeclareCellKeyVo;
import kd.taxc.tcret.business.declare.fetchdata.SzysTaxDetailService;

public class SzysTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {
    private static final Log logger = LogFactory.getLog(SzysTaxSourceDetailServiceImpl.class);
    private static final String SZYJCXX = "tcret_water_source";
    private static final String SZYSBJMMXBZB = "tpo_declare_main_tsd";
    /**
     * Lists the keys copied into each base-information map. Each name must match a column or alias
     * in the setJcxxData select, or getString finds nothing for it.
     */
    List<String> JCXXFIELDS = Arrays.asList("sybh", "sylx", "hlshl", "qyshy", "tsyslb", "syse", "qsxkzblqk", "qsxkzbh", "qskszdxzqhjdxz", "njhqsl", "wblqsxkabzslbsjs", "nxkqsl", "qsxkfzjg", "qsxkfzjgxzjb", "qsxkyxqq", "qsxkyxqz", "sfsyszyyzdqhczdq", "sysedc", "syxxbgsxrq", "syxxzxrq");

    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> taxSourceDetails = new HashMap<>(16);
        return querSzysTaxSourceDetail(sbbId,taxSourceDetails);
    }

    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {
    }
    /**
     * 查询水资源税税源明细数据
     * @param sbbId
     * @param taxSourceDetails
     * @return
     */
    private Map<String, List<Map<String, Object>>> querSzysTaxSourceDetail(Long sbbId, Map<String, List<Map<String, Object>>> taxSourceDetails) {
        // The linked source ids come from SourceOperateHelper for this entity and declaration.
        // Their period start and end dates are read along with the ids.
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(SZYSBJMMXBZB, sbbId);
        DynamicObjectCollection mainCollection = QueryServiceHelper.query(SZYSBJMMXBZB, "id,skssqq,skssqz", new QFilter[]{new QFilter("id", QCP.in, taxSourceIds)});
        // With no linked rows, the method returns an empty map, with neither result key added.
        if (CollectionUtils.isEmpty(mainCollection)) {
            return taxSourceDetails;
        }
        List<Map<String, String>> szysbjmmxData = SzysTaxDetailService.getSzysList(mainCollection);
        List<String> sybhs = new ArrayList<>(16);
        // Any cell whose key ends with sybh contributes its value, so repeated numbers are also
        // collected more than once.
        for (Map<String, String> map : szysbjmmxData) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey().endsWith("sybh")) {
                    sybhs.add(entry.getValue());
                }
            }
        }
        // Always adds szys_tax_source_detail once linked rows exist, even when the list is empty.
        setJcxxData(taxSourceDetails, sybhs);
        List<Map<String, Object>> jmmxData = new ArrayList<>(16);
        for (Map<String, String> map : szysbjmmxData) {
            Map<String, Object> jmmxMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String cellKey = entry.getKey();
                String value = entry.getValue();
                // 减免性质代码免税减免项目名称处理
                if (cellKey.endsWith("#jmzcdmjmc")){
                    DynamicObject jmxzdmObject = getJmzcdmjmc(value);
                    if (jmxzdmObject != null){
                        jmmxMap.put("jmxzdm",jmxzdmObject.getString("number"));
                        jmmxMap.put("jmxzshowdata",jmxzdmObject.getString("name"));
                        jmmxMap.put("swsxdm",jmxzdmObject.getString("secondcode"));
                        jmmxMap.put("policyname",jmxzdmObject.getString("policyname"));
                        jmmxMap.put("policycaluse",jmxzdmObject.getString("policycaluse"));
                    }
                }
                // Only keys containing "#" are kept, each reduced to its column member. When two
                // keys in one row give the same member, the later entry in the map's iteration
                // order wins.
                if (cellKey.contains("#")) {
                    DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
                    jmmxMap.put(cellKeyVo.getColMember(), entry.getValue());
                }
            }
            jmmxData.add(jmmxMap);
        }
        taxSourceDetails.put("szys_jmmx_detail", jmmxData);
        return taxSourceDetails;
    }
    /**
     * 组装水源基础信息
     * @param taxSourceDetails
     * @param sybhs
     */
    private void setJcxxData(Map<String, List<Map<String, Object>>> taxSourceDetails, List<String> sybhs) {
        // Base records are matched by number against the collected sybh values. Reference fields
        // are flattened to their project names under the original field names.
        DynamicObjectCollection waterSourceCollection = QueryServiceHelper.query(SZYJCXX, "number as sybh,sylx,hlshl,qyshy.projectname as qyshy,tsyslb.projectname as tsyslb,syse,qsxkzblqk,qsxkzbh,qskszdxzqhjdxz,njhqsl,wblqsxkabzslbsjs,nxkqsl,qsxkfzjg,qsxkfzjgxzjb,qsxkyxqq,qsxkyxqz,sfsyszyyzdqhczdq,sysedc.projectname as sysedc,syxxbgsxrq,syxxzxrq", new QFilter[]{new QFilter("number", QCP.in, sybhs)});
        List<Map<String, Object>> jcxxData = new ArrayList<>(8);
        for (DynamicObject obj : waterSourceCollection) {
            Map<String, Object> jcxxMap = new HashMap<>(16);
            for (String field : JCXXFIELDS) {
                // The stored value is an administrative-division id. It is replaced by that
                // division's name, or by null when no division matches, with one query for each
                // water-source row.
                if ("qskszdxzqhjdxz".equals(field)) {
                    DynamicObject qskszdxzqhjdxz = QueryServiceHelper.queryOne("bd_admindivision", "id,name", new QFilter[]{new QFilter("id", QCP.equals, obj.getLong("qskszdxzqhjdxz"))});
                    jcxxMap.put(field, qskszdxzqhjdxz == null ? null : qskszdxzqhjdxz.getString("name"));
                    continue;
                }
                jcxxMap.put(field, obj.getString(field));
            }
            jcxxData.add(jcxxMap);
        }
        taxSourceDetails.put("szys_tax_source_detail", jcxxData);
    }
    /**
     * 减免性质代码免税减免项目名称处理
     * @param jmzcdmId
     * @return
     */
    private DynamicObject getJmzcdmjmc(String jmzcdmId) {
        // A blank value means no deduction was chosen, so no lookup is made. A non-blank value
        // that is not numeric makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isBlank(jmzcdmId)){
            return null;
        }
        DynamicObject object = QueryServiceHelper.queryOne("tpo_taxdeduction", "number,name,secondcode,policyname,policycaluse", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(jmzcdmId))});
        return object;
    }
}
