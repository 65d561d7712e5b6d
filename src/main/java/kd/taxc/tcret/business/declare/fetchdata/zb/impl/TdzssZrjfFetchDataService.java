/*
 * Fetches land value-added tax figures for transfer declarations. For each declaration it reads
 * the detail lines and builds one source object per declaration. Objects that share an item name,
 * period and rate are then merged by summing their amounts, and the result is sorted. The parent
 * class calls getTdzzsData with the declarations. It also uses getTaxType and getTemplateType to
 * identify this variant.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.fetchdata.TdzzsDynmicSourceObj;

/**
 * 土地增值税取数实现类
 */
public class TdzssZrjfFetchDataService extends AbstractTdzssFetchDataService {

    @Override
    protected List<TdzzsDynmicSourceObj> getTdzzsData(DynamicObjectCollection nsrxxList) {
        // The declaration ids are used as the sbbid filter, so detail lines are matched back to
        // declarations by their id text.
        List<String> ids = nsrxxList.stream().map(s -> s.getString("id")).collect(Collectors.toList());
        QFilter sbbidFilter = new QFilter("sbbid","in",ids);
        // Lines come back ordered by line code. They are then grouped by the sbbid text, which is
        // the same form as the declaration id read below.
        DynamicObjectCollection mxList = QueryServiceHelper.query("tcret_tdzzs_zrjf_tax","sbbid,ewblxh,amount",new QFilter[]{sbbidFilter},"ewblxh");
        Map<String, List<DynamicObject>> mxMap = mxList.stream().collect(Collectors.groupingBy(d -> d.getString("sbbid")));
        return getTdzzsZrjfData(nsrxxList,mxMap);
    }

    /**
     * 获取应交数据，按税目、所属期和税率汇总
     */
    private List<TdzzsDynmicSourceObj> getTdzzsZrjfData(DynamicObjectCollection nsrxxList,Map<String, List<DynamicObject>> mxMap) {
        List<TdzzsDynmicSourceObj> dynmicSourceObjs = Lists.newArrayList();
        for (DynamicObject tdmTdzzsWpxsswTp : nsrxxList) {
            // A declaration without detail rows keeps every amount at zero.
            List<DynamicObject> mxList = mxMap.getOrDefault(tdmTdzzsWpxsswTp.getString("id"), Collections.emptyList());
            BigDecimal jsyj = BigDecimal.ZERO;
            BigDecimal sl = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            BigDecimal jmse = BigDecimal.ZERO;
            BigDecimal yjse = BigDecimal.ZERO;
            for (DynamicObject mx : mxList) {
                // Line codes pick the fields: 20 is the taxable base, 22 the rate, 24 payable, 25
                // relief and 26 already paid. A later line with the same code replaces an earlier
                // one. The comparison matches only when the stored code is a String.
                if("20".equals(mx.get("ewblxh"))) {
                    jsyj = mx.getBigDecimal("amount");
                }
                if("22".equals(mx.get("ewblxh"))) {
                    sl = mx.getBigDecimal("amount");
                }
                if("24".equals(mx.get("ewblxh"))) {
                    ynse = mx.getBigDecimal("amount");
                }
                if("25".equals(mx.get("ewblxh"))) {
                    jmse = mx.getBigDecimal("amount");
                }
                if("26".equals(mx.get("ewblxh"))) {
                    yjse = mx.getBigDecimal("amount");
                }
            }
            TdzzsDynmicSourceObj dynmicSourceObj = new TdzzsDynmicSourceObj();
            String xm = tdmTdzzsWpxsswTp.getString("projrctnumber");
            // The project number is mapped to a localized item name. With no mapping, the item
            // name stays unset and sorts first below.
            MultiLangEnumBridge xmmc = TDZ_SMS.get(xm);
            if (xmmc != null) {
                dynmicSourceObj.setSm(xmmc.getDescription());
            }
            dynmicSourceObj.setStartdate(DateUtils.format(tdmTdzzsWpxsswTp.getDate("skssqq")));
            dynmicSourceObj.setEnddate(DateUtils.format(tdmTdzzsWpxsswTp.getDate("skssqz")));
            dynmicSourceObj.setJsyj(jsyj);
            dynmicSourceObj.setSl(sl);
            dynmicSourceObj.setYnse(ynse);
            dynmicSourceObj.setJmse(jmse);
            dynmicSourceObj.setYjse(yjse);
            dynmicSourceObjs.add(dynmicSourceObj);
        }

        // The merge key joins item name, start date, end date and the rate's text. A null item
        // name adds "null", and rates such as 0.3 and 0.30 produce different keys. The merge
        // function appends the later list to the first.
        Map<String, List<TdzzsDynmicSourceObj>> collect = dynmicSourceObjs.stream()
                .collect(Collectors.toMap(e ->
                         e.getSm() + e.getStartdate() + e.getEnddate() + e.getSl(),
                        obj -> Lists.newArrayList(obj),(k1,k2)->{k1.addAll(k2);return k1;}));
        List<TdzzsDynmicSourceObj> dynmicResults = Lists.newArrayList();
        collect.forEach((k,v) -> {
            TdzzsDynmicSourceObj dynmicResult = new TdzzsDynmicSourceObj();
            // The first object in each group is kept as the result. It keeps its own rate and
            // receives the group totals.
            TdzzsDynmicSourceObj vobj = v.get(0);
            dynmicResult.setSm(vobj.getSm());
            dynmicResult.setStartdate(vobj.getStartdate());
            dynmicResult.setEnddate(vobj.getEnddate());
            BigDecimal jsyj1 = BigDecimal.ZERO;
            BigDecimal ynse1 = BigDecimal.ZERO;
            BigDecimal jmse1 = BigDecimal.ZERO;
            BigDecimal yjse1 = BigDecimal.ZERO;
            // Worked example: two declarations with payable 100 and 50 on the same key produce one
            // object with payable 150. The other amounts add up the same way.
            for (TdzzsDynmicSourceObj tdzzsDynmicSourceObj : v) {
                jsyj1 = jsyj1.add(tdzzsDynmicSourceObj.getJsyj());
                ynse1 = ynse1.add(tdzzsDynmicSourceObj.getYnse());
                jmse1 = jmse1.add(tdzzsDynmicSourceObj.getJmse());
                yjse1 = yjse1.add(tdzzsDynmicSourceObj.getYjse());
            }
            vobj.setJsyj(jsyj1);
            vobj.setYnse(ynse1);
            vobj.setJmse(jmse1);
            vobj.setYjse(yjse1);
            dynmicResults.add(vobj);
        });
        // The grouped map has no defined order, so results are sorted by start date, compared as
        // formatted strings, then by item name, a missing item name first.
        dynmicResults.sort((a, b) -> a.getStartdate().equals(b.getStartdate()) ?
                Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(a.getSm(), b.getSm()) : a.getStartdate().compareTo(b.getStartdate()));
        return dynmicResults;
    }

    /**
     * Tax-type code that identifies this variant to the parent class.
     */
    @Override
    protected String getTaxType() {
        return "tdzzszrjf";
    }

    /**
     * Template type that identifies this variant to the parent class.
     */
    @Override
    protected String getTemplateType() {
        return "latzrjf";
    }
}
