/*
 * Fills the "entryentity" grid of a pollution tax-source form for one of six tabs, chosen by the
 * "fromno" custom parameter, and keeps the relief code in step with the concentration values. On
 * new data, a "temporarystorage" open reloads staged rows from tdm_pollute_airwater_tp for the
 * parent view's org and taxmonth, and falls back to newData when there are none. A "batchnew" open
 * goes straight to newData. newData reads enabled pollution base data valid that month, drops
 * entries that already have a tax source this month, and fills the new rows from last month's tax
 * sources and from tpo_hbs_bizdef detail values. propertyChanged and beforeF7Select then react to
 * edits and to opening the jmxzdmhxmmc selector.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.constant.HbsConstant;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * Works on the child form's own model and reads org and taxmonth from the parent view's model in
 * every data path, so it must be shown as a child of a view whose model has those two fields. It
 * listens for F7 selection on itself.
 */
public class HbsFirstTaxAirFormPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    /**
     * Maps each tab key passed as "fromno" to the templatefrom value stored on staged records. A
     * key that is not in the map gives null as the template filter value.
     */
    private static final Map<Object, String> FROMNUMBER= new HashMap<>();


    static{
        //页签标识与暂存数据模板来源的对应关系
        FROMNUMBER.put("first","1");
        FROMNUMBER.put("second","2");
        FROMNUMBER.put("third","3");
        FROMNUMBER.put("fourth","4");
        // Keys must equal the fromno strings exactly, so the fifth tab is "five", not "fifth"; the
        // switch and filter branches below use the same spellings.
        FROMNUMBER.put("five","5");
        FROMNUMBER.put("six","6");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only this field gets the selection hook, so beforeF7Select runs for jmxzdmhxmmc alone,
        // although it still checks the field name.
        BasedataEdit jmxzdmhxmmc = getControl("jmxzdmhxmmc");
        jmxzdmhxmmc.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Relief-code auto-fill applies only on the "first" tab; every other tab returns before
        // the change set is read.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object fromno = customParams.get("fromno");
        if(!Objects.equals("first",fromno)){
            return;
        }
        String key = e.getProperty().getName();
        // Only the first changed row is handled, so a change that touches several rows at once
        // updates just the first of them.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if("zgndz".equals(key) || "bzndz".equals(key) || "ydndz".equals(key)) {
            // A null value here means the concentration has not been entered yet; the check below
            // treats it like a non-positive value.
            BigDecimal zgndz = (BigDecimal) getModel().getValue("zgndz", rowIndex);
            BigDecimal bzndz = (BigDecimal) getModel().getValue("bzndz", rowIndex);
            BigDecimal ydndz = (BigDecimal) getModel().getValue("ydndz", rowIndex);
            DynamicObject jmxzdmhxmmc = (DynamicObject) getModel().getValue("jmxzdmhxmmc", rowIndex);

            //浓度值不全为正数时，清除自动带出的减免性质代码
            if (zgndz == null || bzndz == null || ydndz == null || BigDecimal.ZERO.compareTo(zgndz) >= 0
                    || BigDecimal.ZERO.compareTo(bzndz) >= 0 || BigDecimal.ZERO.compareTo(ydndz) >= 0) {
                // Reached when any of the three values is missing or not above zero. For example,
                // zgndz = 0 makes ZERO.compareTo(0) return 0, which is >= 0. Only a code numbered
                // 16064006 or 16064007 is cleared, so a code the user picked by hand survives.
                if(jmxzdmhxmmc != null && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
                    getModel().setValue("jmxzdmhxmmc", null,rowIndex);
                }
                return;
            }
            // The 16064006 test runs first, so it wins when both HbsUtils checks accept the same
            // values. Setting jmxzdmhxmmc does not loop back into this branch, because that key is
            // not one of the three concentration fields.
            if(HbsUtils.isJmzcdm_16064006(zgndz, bzndz, ydndz)) {
                getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006,rowIndex);
            }
            else if(HbsUtils.isJmzcdm_16064007(zgndz, bzndz, ydndz)) {
                getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064007,rowIndex);
            } else {
                // All three values are positive but match neither rule, so an earlier auto-set
                // code is removed and any other code is kept.
                if(jmxzdmhxmmc != null && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
                    getModel().setValue("jmxzdmhxmmc", null,rowIndex);
                }
            }
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //自动加载明细
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        if (status != null && "batchnew".equals(status)) {
            // newData returns true when it stops early. Either result ends this method, because
            // nothing follows the branch.
            if(newData(customParams,"batchnew")){
                return;
            }
        } else if (status != null && "temporarystorage".equals(status)) {
            Object fromno = customParams.get("fromno");
            IDataModel parentModel = this.getView().getParentView().getModel();
            DynamicObject orgid = (DynamicObject) parentModel.getValue("org");
            Date taxmonth = (Date) parentModel.getValue("taxmonth");
            if (orgid == null || taxmonth == null) {
                return;
            } else {
                QFilter orgFilter = new QFilter("org", "=", orgid.getLong("id"));
                QFilter taxPeriodFilter = new QFilter("month", "=", taxmonth);
                // Restricts the load to records staged from this tab, through the FROMNUMBER code
                // for fromno.
                QFilter templateFilter = new QFilter("templatefrom", "=", HbsFirstTaxAirFormPlugin.FROMNUMBER.get(fromno));
                String selectProperties = "id,pfksszgswjg,number,number1,pfknum,name,wrwlb,"
                        +"swrzl,wrwname,wrwmc,zszm,wrwpfljsff,startdate,enddate,execstandard,"
                        +"bzndz,emissions,scndz,yjndz,zgndz,wrwdw,jsjcdw,syxs,cwxs,pwxs,hsz,"
                        +"sdcbbs,qcwrwdw,qcpwxs,tzl,wrwpfl,wrwdlz,wrwdls,dwse,ynse,jmxzdmhxmmc,"
                        +"jmbl,jmse,bqyjse,bqybtse,testreport,attachmentfield,constructionarea,"
                        +"dustgenerationcoefficie,reductioncoefficient,characteristiccoefficien";
                // Loads full objects rather than a flat query because the attachmentfield
                // collection is read from each record below.
                DynamicObject[] needAddCollection = BusinessDataServiceHelper.load("tdm_pollute_airwater_tp",
                    selectProperties, new QFilter[]{orgFilter, taxPeriodFilter, templateFilter});

                IDataModel model = getModel();

                if (needAddCollection.length > 0) {
                    // Bulk writes are bracketed by beginInit and endInit, and the grid is
                    // refreshed once with updateView afterwards.
                    model.beginInit();
                    // All rows are created first; rowIndex then walks them 0..n-1 in the same
                    // order as the loaded array.
                    model.batchCreateNewEntryRow("entryentity", needAddCollection.length);
                    int rowIndex = 0;
                    for (DynamicObject dynamicObject : needAddCollection) {
                        // The attachment field holds a collection of links; each link's
                        // fbasedataId id is gathered and written back as an array of ids.
                        DynamicObjectCollection attachment = (DynamicObjectCollection) dynamicObject.get("attachmentfield");
                        List<Long> attchIdSet = new ArrayList<>();
                        attachment.forEach(attach->{
                            attchIdSet.add(attach.getDynamicObject("fbasedataId").getLong("id"));
                        });
                        // After HbsUtils.entryToObject4 fills the row, the switch copies the
                        // fields that depend on the tab.
                        HbsUtils.entryToObject4(model, dynamicObject, rowIndex);
                        model.setValue("attachmentfield", attchIdSet.toArray(),rowIndex);
                        // fromno must be present here, because toString is called on it.
                        switch (fromno.toString()){
                            case "first":
                                model.setValue("execstandard", dynamicObject.get("execstandard"), rowIndex);
                                model.setValue("bzndz", dynamicObject.get("bzndz"), rowIndex);
                                // Field names differ between the staged entity and this form:
                                // staged "emissions" goes to "fqfspfl", and later "yjndz" goes to
                                // "ydndz".
                                model.setValue("fqfspfl", dynamicObject.get("emissions"), rowIndex);
                                model.setValue("scndz", dynamicObject.get("scndz"), rowIndex);
                                model.setValue("ydndz", dynamicObject.get("yjndz"), rowIndex);
                                model.setValue("zgndz", dynamicObject.get("zgndz"), rowIndex);
                                break;
                            case "second":
                                model.setValue("execstandard", dynamicObject.get("execstandard"), rowIndex);
                                model.setValue("bzndz", dynamicObject.get("bzndz"), rowIndex);
                                model.setValue("wrwdw", dynamicObject.get("wrwdw"), rowIndex);
                                model.setValue("jsjcdw", dynamicObject.get("jsjcdw"), rowIndex);
                                model.setValue("syxs", dynamicObject.get("syxs"), rowIndex);
                                model.setValue("cwxs", dynamicObject.get("cwxs"), rowIndex);
                                model.setValue("pwxs", dynamicObject.get("pwxs"), rowIndex);
                                model.setValue("hsz", dynamicObject.get("hsz"), rowIndex);
                                break;
                            case "third":
                                model.setValue("execstandard", dynamicObject.get("execstandard"), rowIndex);
                                model.setValue("bzndz", dynamicObject.get("bzndz"), rowIndex);
                                break;
                            case "fourth":
                                model.setValue("execstandard", dynamicObject.get("execstandard"), rowIndex);
                                model.setValue("bzndz", dynamicObject.get("bzndz"), rowIndex);
                                model.setValue("fqfspfl", dynamicObject.get("emissions"), rowIndex);
                                model.setValue("sdcbbs", dynamicObject.get("sdcbbs"), rowIndex);
                                break;
                            case "five":
                                model.setValue("qcwrwdw", dynamicObject.get("qcwrwdw"), rowIndex);
                                model.setValue("qcpwxs", dynamicObject.get("qcpwxs"), rowIndex);
                                model.setValue("tzl", dynamicObject.get("tzl"), rowIndex);
                                break;
                            case "six":
                                model.setValue("constructionarea", dynamicObject.get("constructionarea"), rowIndex);
                                model.setValue("dustgenerationcoefficie", dynamicObject.get("dustgenerationcoefficie"), rowIndex);
                                model.setValue("reductioncoefficient", dynamicObject.get("reductioncoefficient"), rowIndex);
                                model.setValue("characteristiccoefficien", dynamicObject.get("characteristiccoefficien"), rowIndex);
                                break;
                            // A tab key not listed copies no tab-specific fields.
                            default:
                                break;
                        }
                        rowIndex++;
                    }
                    getModel().endInit();
                    this.getView().updateView("entryentity");
                }else{
                    // No staged rows for this tab, so rows are built from base data instead; the
                    // early-stop result is not needed here.
                    newData(customParams,"temporarystorage");
                }
            }
        }
    }


    /**
     * Builds entry rows from pollution base data for the parent's org and taxmonth. Returns true
     * only when it stops without building: org or month missing, or a "batchnew" call that finds
     * staged data. It returns false otherwise, even when nothing was added. operationKey decides
     * whether existing staged data blocks the build.
     */
    private boolean newData(Map<String, Object> customParams,String operationKey){
        Object fromno = customParams.get("fromno");
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject orgid = (DynamicObject) parentModel.getValue("org");
        Date taxmonth = (Date) parentModel.getValue("taxmonth");
        if (orgid == null || taxmonth == null) {
            return true;
        } else {
            //基础数据过滤条件
            QFilter orgFilter = new QFilter("org", "=", orgid.getLong("id"));
            QFilter taxPeriodFilter = new QFilter("month", "=", taxmonth);
            //本期已有暂存数据时，批量新增只清空分录
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_pollute_airwater_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
            if (dynamicObjectCollection.size() != 0 && "batchnew".equals(operationKey)) {
                this.getModel().deleteEntryData("entryentity");
                return true;
            }
            //过滤启用状态
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 基础数据区间范围内日期判断
            QFilter timeFilter = new QFilter("startdate", "<=", taxmonth)
                    .and(new QFilter("enddate", ">=", taxmonth));
            //不同的页面带不同的过滤参数
            DynamicObjectCollection dynamicObjects;
            // Default category filter: one category id, or a second category limited to two
            // sub-type ids. The first three tabs use it as is. fourth, five and the final branch
            // replace it.
            QFilter wrwlbFilter = new QFilter("entryentity.wrwlb", "=", 1215008151309769729L).or(new QFilter("entryentity.wrwlb", "=", 1215008151309769728L).and(new QFilter("entryentity.swrwzl", "in", Lists.newArrayList(1215009637242625025L, 1215009637242625026L))));
            // Every branch selects the same columns; they differ in the category and
            // calculation-method (wrwpfljsff) filters.
            if(Objects.equals("first",fromno)){
                QFilter wrwpfljsffFilter = new QFilter( "entryentity.wrwpfljsff", "in", Lists.newArrayList(1215009051147361281L, 1215009051147361282L));
                dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                        "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,ent" +
                                "ryentity.dwse,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate", new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});
            }else if(Objects.equals("second",fromno)){
                QFilter wrwpfljsffFilter = new QFilter( "entryentity.wrwpfljsff", "=", 1215009051147361283L);
                dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                        "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,ent" +
                                "ryentity.dwse,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate", new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});
            }else if(Objects.equals("third",fromno)){
                QFilter wrwpfljsffFilter = new QFilter( "entryentity.wrwpfljsff", "=", 1215009051147361284L);
                dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                        "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,ent" +
                                "ryentity.dwse,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate", new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});
            }else if(Objects.equals("fourth",fromno)){
                wrwlbFilter = new QFilter("entryentity.wrwlb", "=", 1215008151309769728L).and(new QFilter("entryentity.swrwzl", "=", 1215009637242625027L));
                // fourth excludes the one method id that five and the final branch require.
                QFilter wrwpfljsffFilter = new QFilter( "entryentity.wrwpfljsff", "!=", 1215009051147361285L);
                dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                        "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,ent" +
                                "ryentity.dwse,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate", new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});
            }else if(Objects.equals("five",fromno)){
                wrwlbFilter = new QFilter("entryentity.wrwlb", "=", 1215008151309769728L).and(new QFilter("entryentity.swrwzl", "=", 1215009637242625028L));
                QFilter wrwpfljsffFilter = new QFilter( "entryentity.wrwpfljsff", "=", 1215009051147361285L);
                dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                        "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,ent" +
                                "ryentity.dwse,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate", new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});
            }else{
                // Covers "six" and any other fromno, null included. It also pins the pollutant
                // name to one fixed id.
                wrwlbFilter = new QFilter("entryentity.wrwlb", "=", 1215008151309769729L);
                QFilter wrwmcfFilter = new QFilter("entryentity.wrwmc", "=", 1215010325099995148L);
                QFilter wrwpfljsffFilter = new QFilter( "entryentity.wrwpfljsff", "=", 1215009051147361285L);
                dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                        "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,ent" +
                                "ryentity.dwse,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate", new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwmcfFilter, wrwpfljsffFilter});
            }
            // Collects the base-data entries that have no tax source yet for the current month.
            DynamicObjectCollection needAddCollection = new DynamicObjectCollection();

            List<Object> numberList = new ArrayList<>(16);
            List<Object> wrwmcList = new ArrayList<>(16);
            List<Object> wrwlbList = new ArrayList<>(16);
            List<Object> zszmList = new ArrayList<>(16);
            List<Object> swrzlList = new ArrayList<>(16);

            // Each result row is one flattened base-data entry. The lists may repeat values, which
            // does not change an "in" filter.
            for (DynamicObject dynamicObject : dynamicObjects) {
                numberList.add(dynamicObject.getString("number"));
                wrwmcList.add(dynamicObject.getLong("entryentity.wrwmc"));
                wrwlbList.add(dynamicObject.get("entryentity.wrwlb"));
                swrzlList.add(dynamicObject.get("entryentity.swrwzl"));
                zszmList.add(dynamicObject.get("entryentity.zszm"));
            }
            // These separate "in" filters only narrow the query. Base rows (A,x) and (B,y) also
            // let a stored (A,y) through, so the exact per-row match is left to findOne.
            QFilter taxNumberFilter = new QFilter("number", "in", numberList);

            QFilter wrwmcnameFilter = new QFilter("wrwmc", "in", wrwmcList);
            QFilter wrwlb2Filter = new QFilter("wrwlb", "in", wrwlbList);
            QFilter zszmFilter = new QFilter("wrwzszm", "in", zszmList);
            QFilter swrwzlFilter = new QFilter("swrzl", "in", swrzlList);

            List<Map<String, Object>> list = new ArrayList<>(16);
            //当前月份税源的过滤条件,用于过滤本期已存在的数据,防止无故加进去
            try
                    (DataSet ds =
                             QueryServiceHelper.queryDataSet(HbsFirstTaxAirFormPlugin.class.getName(),
                                     "tdm_pollution_air_water",
                                     "number,wrwmc,wrwlb,swrzl,wrwzszm",
                                     new QFilter[]{orgFilter, taxPeriodFilter, taxNumberFilter, wrwmcnameFilter, wrwlb2Filter, swrwzlFilter, zszmFilter}, null)) {
                // A base entry is kept only when no current-month record matches it on all five
                // keys.
                list = dataSetToList(ds);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, Object> row = findOne(dynamicObject, list);
                    if (null == row) {
                        needAddCollection.add(dynamicObject);
                    }
                }
            }
            //查询上月对应的税源数据
            numberList = new ArrayList<>(16);
            wrwmcList = new ArrayList<>(16);
            wrwlbList = new ArrayList<>(16);
            zszmList = new ArrayList<>(16);
            swrzlList = new ArrayList<>(16);
            List<Object> monthList = new ArrayList<>(16);
            Set<Long> detailIdList = new HashSet<>(16);

            for (DynamicObject dynamicObject : needAddCollection) {
                // The same date, one month before taxmonth, is added once per entry.
                monthList.add(DateUtils.addMonth(taxmonth, -1));
                numberList.add(dynamicObject.getString("number"));
                wrwmcList.add(dynamicObject.getLong("entryentity.wrwmc"));
                wrwlbList.add(dynamicObject.get("entryentity.wrwlb"));
                swrzlList.add(dynamicObject.get("entryentity.swrwzl"));
                zszmList.add(dynamicObject.get("entryentity.zszm"));
                // The detail id is the collection sub-item (zszm) when it is set and non-zero, and
                // otherwise the pollutant name. The wrwdlz step below makes the same choice.
                if (dynamicObject.get("entryentity.zszm") == null || dynamicObject.getLong("entryentity.zszm") == 0) {
                    detailIdList.add(dynamicObject.getLong("entryentity.wrwmc"));
                } else {
                    detailIdList.add(dynamicObject.getLong("entryentity.zszm"));
                }
            }
            taxNumberFilter = new QFilter("number", "in", numberList);
            wrwmcnameFilter = new QFilter("wrwmc", "in", wrwmcList);
            wrwlb2Filter = new QFilter("wrwlb", "in", wrwlbList);
            zszmFilter = new QFilter("wrwzszm", "in", zszmList);
            swrwzlFilter = new QFilter("swrzl", "in", swrzlList);

            // The month filter now targets the previous month, and the other filters are rebuilt
            // from the entries being added only.
            taxPeriodFilter = new QFilter("month", "in", monthList);
            try (DataSet ds = QueryServiceHelper.queryDataSet(HbsFirstTaxAirFormPlugin.class.getName(),
                    "tdm_pollution_air_water",
                    "number,wrwmc,wrwlb,swrzl,wrwzszm,execstandard,bzndz,dwse,wrwdw,jsjcdw,syxs,cwxs,pwxs,hsz,qcpwxs,constructionarea,dustgenerationcoefficie,reductioncoefficient,characteristiccoefficien,wrwpfl,wrwdls,ynse,qcwrwdw",
                    new QFilter[]{orgFilter, taxPeriodFilter, taxNumberFilter, wrwmcnameFilter, wrwlb2Filter, swrwzlFilter, zszmFilter}, null)) {
                // list now holds last month's rows and replaces the current-month list used above.
                list = dataSetToList(ds);
            }
            QFilter detailIdFilter = new QFilter("entry_detail.id", "in", detailIdList);
            try (DataSet detailIdDs =
                     QueryServiceHelper.queryDataSet(HbsFirstTaxAirFormPlugin.class.getName(),
                             "tpo_hbs_bizdef",
                             "entry_detail.id,entry_detail.value",
                             new QFilter[]{detailIdFilter}, null)) {
                List<Map<String, Object>> list1 = dataSetToList(detailIdDs);

                IDataModel model = getModel();
                // With nothing to add, the grid is left untouched and the method still returns
                // false.
                if (needAddCollection.size() > 0) {
                    model.beginInit();
                    //分录中是否存在dwse字段
                    boolean containsDwse = getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties().containsKey("dwse");
                    model.batchCreateNewEntryRow("entryentity", needAddCollection.size());
                    int rowIndex = 0;
                    for (DynamicObject dynamicObject : needAddCollection) {
                        HbsUtils.entryToObject2(model, dynamicObject, rowIndex);
                        // fourth, five and six do not take bzndz from base data.
                        if (Objects.equals("five", fromno) || Objects.equals("fourth",fromno) || Objects.equals("six",fromno)) {

                        } else {
                            model.setValue("bzndz", dynamicObject.getBigDecimal("entryentity.bzndz"), rowIndex);
                        }
                        // True only when the base-data dwse is above zero. For example, 0.5 gives
                        // compareTo = -1 and is taken; 0 gives 0 and is not.
                        boolean pwkDwse = BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("entryentity.dwse")) < 0;
                        //基础数据的dwse大于0时才带入
                        if (containsDwse && pwkDwse) {
                            model.setValue("dwse", dynamicObject.get("entryentity.dwse"), rowIndex);
                        }

                        //带入上月对应税源数据
                        Map<String, Object> row = findOne(dynamicObject, list);
                        if (row != null) {
                            if(Objects.equals("second",fromno)){
                                model.setValue("wrwdw", row.get("wrwdw"), rowIndex);
                                model.setValue("jsjcdw", row.get("jsjcdw"), rowIndex);
                                model.setValue("jsjcdw", row.get("jsjcdw"), rowIndex);
                                model.setValue("syxs", row.get("syxs"), rowIndex);
                                model.setValue("cwxs", row.get("cwxs"), rowIndex);
                                model.setValue("pwxs", row.get("pwxs"), rowIndex);
                                model.setValue("hsz", row.get("hsz"), rowIndex);
                            }
                            // The base value was not positive, so last month's dwse is used when
                            // it is positive. For example, -1 or 0 becomes 0, and 2.4 stays 2.4.
                            if (!pwkDwse && containsDwse) {
                                if (BigDecimal.ZERO.compareTo((BigDecimal) row.get("dwse")) < 0) {
                                    model.setValue("dwse", row.get("dwse"), rowIndex);
                                } else {
                                    model.setValue("dwse", BigDecimal.ZERO, rowIndex);
                                }
                            }
                            // five copies its own coefficients, six copies nothing here, and every
                            // other tab carries execstandard forward.
                            if (Objects.equals("five", fromno)) {
                                model.setValue("qcpwxs", row.get("qcpwxs"), rowIndex);
                                model.setValue("qcwrwdw", row.get("qcwrwdw"), rowIndex);
                            }else if (!Objects.equals("six", fromno)) {
                                model.setValue("execstandard", row.get("execstandard"), rowIndex);
                            }
                        }
                        //处理颗粒物的计算方法
                        if (Objects.equals("six", fromno)) {
                            // Matches on number, pollutant name and sub-item only. The candidates
                            // still passed the five "in" filters of the previous-month query.
                            Map<String, Object> rowSix = findSix(dynamicObject, list);
                            if (rowSix != null) {
                                model.setValue("constructionarea", rowSix.get("constructionarea"), rowIndex);
                                model.setValue("dustgenerationcoefficie", rowSix.get("dustgenerationcoefficie"), rowIndex);
                                model.setValue("reductioncoefficient", rowSix.get("reductioncoefficient"), rowIndex);
                                model.setValue("characteristiccoefficien", rowSix.get("characteristiccoefficien"), rowIndex);
                                model.setValue("wrwpfl", rowSix.get("wrwpfl"), rowIndex);
                                model.setValue("wrwdls", rowSix.get("wrwdls"), rowIndex);
                                model.setValue("ynse", rowSix.get("ynse"), rowIndex);
                                // The amount due this period starts as last month's computed tax.
                                model.setValue("bqybtse", rowSix.get("ynse"), rowIndex);
                            }
                        }

                        //按征收子目，没有时按污染物名称，带入wrwdlz
                        if (dynamicObject.get("entryentity.zszm") != null && dynamicObject.getLong("entryentity.zszm") != 0) {
                            for (Map<String, Object> detailRow : list1) {
                                // The Long from the map is unboxed and compared by value with the
                                // long id.
                                if ((Long) detailRow.get("entry_detail.id") == dynamicObject.getLong("entryentity.zszm")) {
                                    model.setValue("wrwdlz", detailRow.get("entry_detail.value"), rowIndex);
                                }
                            }
                        } else {
                            for (Map<String, Object> detailRow : list1) {
                                if ((Long) detailRow.get("entry_detail.id") == dynamicObject.getLong("entryentity.wrwmc")) {
                                    model.setValue("wrwdlz", detailRow.get("entry_detail.value"), rowIndex);
                                }
                            }
                        }
                        rowIndex++;
                    }
                    getModel().endInit();
                    this.getView().updateView("entryentity");
                }
            }
        }
        // Rows were built, or none were needed; the caller carries on.
        return false;
    }

    /**
     * Returns the first map whose number, pollutant name and sub-item equal the entry's, compared
     * as strings, or null when none do. It ignores category and sub-type, unlike findOne.
     */
    private  Map<String,Object> findSix(DynamicObject dynamicObject, List<Map<String, Object>> list) {
        for(Map<String,Object> map:list){
            if(this.getProValue(dynamicObject,"number").equals(this.getProValueToDataSet(map,"number"))
                    &&this.getProValue(dynamicObject,"entryentity.wrwmc").equals(this.getProValueToDataSet(map,"wrwmc"))
                    &&this.getProValue(dynamicObject,"entryentity.zszm").equals(this.getProValueToDataSet(map,"wrwzszm"))
            ){
                return map;
            }
        }
        return null;
    }

    /**
     * Returns the first map matching the entry on five keys, or null when none does. The entry's
     * nested keys pair with differently named columns, for example entryentity.zszm with wrwzszm
     * and entryentity.swrwzl with swrzl.
     */
    private   Map<String,Object> findOne(DynamicObject dynamicObject, List<Map<String, Object>> list){
        for(Map<String,Object> map:list){
            if(this.getProValue(dynamicObject,"number").equals(this.getProValueToDataSet(map,"number"))
                    &&this.getProValue(dynamicObject,"entryentity.wrwmc").equals(this.getProValueToDataSet(map,"wrwmc"))
                    &&this.getProValue(dynamicObject,"entryentity.wrwlb").equals(this.getProValueToDataSet(map,"wrwlb"))
                    &&this.getProValue(dynamicObject,"entryentity.zszm").equals(this.getProValueToDataSet(map,"wrwzszm"))
                    &&this.getProValue(dynamicObject,"entryentity.swrwzl").equals(this.getProValueToDataSet(map,"swrzl"))){
                return map;
            }
        }
        return null;
    }

    /**
     * Turns null into "", so a missing value on one side equals a missing value on the other.
     * Values are compared through toString, so a Long id matches the same id read from a DataSet.
     */
    private String getProValue(DynamicObject dynamicObject,String propertyName){
        return dynamicObject.get(propertyName) != null ? dynamicObject.get(propertyName).toString() : "" ;
    }
    private String getProValueToDataSet(Map<String,Object> map,String propertyName){
        return map.get(propertyName) != null ? map.get(propertyName).toString() : "" ;
    }

    /**
     * Reads the whole DataSet into maps keyed by its column names. The DataSet is consumed;
     * closing it is left to the caller's try-with-resources.
     */
    private List<Map<String, Object>> dataSetToList(DataSet dataSet) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> rowMap = dataSet.getRowMeta().toMap(row);
            result.add(rowMap);
        }
        return result;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fromno =  customParams.get("fromno");
        IDataModel parentModel = this.getView().getParentView().getModel();
        Object org = parentModel.getValue("org");
        // 初始化固定查询条件
        QFilter numberFliter = new QFilter("number", "!=", "16064003");
        // Only jmxzdmhxmmc on the "six" tab is filtered. The exclusion applies when org is missing
        // or the tax-subject check returns true; otherwise the selector keeps its default list.
        if ("jmxzdmhxmmc".equals(fieldKey) && Objects.equals("six", fromno)) {
            if(Objects.isNull(org)){
                evt.setCustomQFilters(Collections.singletonList(numberFliter));
            }else{
                Long orgId = ((DynamicObject) org).getLong("id");
                if(isCxwsjzclcsOrshljjzclcs(orgId)){
                    evt.setCustomQFilters(Collections.singletonList(numberFliter));
                }
            }
        }
    }

    /**
     * Returns false only when the first entry of the first result has hjbhs_cxwsjzclcs or
     * hjbhs_shljjzclcs set. A failed lookup, an empty result or an empty hjbhsentity returns true,
     * which keeps 16064003 out of the selector.
     */
    private static boolean isCxwsjzclcsOrshljjzclcs(Long orgId){
        //查询纳税主体的环保税信息
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if(!taxResult.isSuccess() || CollectionUtils.isEmpty(taxResult.getData())){
            return true;
        }
        // Only the first result is checked, and later below only its first hjbhsentity row.
        DynamicObject taxMain = taxResult.getData().get(0);

        if(CollectionUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))){
            return true;
        }

        DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);

        if(hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") || hjbhsentity.getBoolean("hjbhs_shljjzclcs")){
            return false;
        }
        return true;
    }

}
