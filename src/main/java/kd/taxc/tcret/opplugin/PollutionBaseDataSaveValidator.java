/*
 * Validates pollution tax-source base data before it is saved, adding error messages to the entity
 * rather than stopping at the first problem. For each entity, an organisation that fails the
 * tax-main check gets one error and is skipped. Otherwise header checks run first: coordinates,
 * period dates, and the permit number against the organisation's tax cards. Then every entry row
 * is checked for its category, water-pollutant kind, name, calculation method and collection
 * sub-item, followed by a noise rule across rows. swrlValid may write a default category into a
 * row, which the later row checks then read.
 */
package kd.taxc.tcret.opplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.formplugin.taxsource.hbs.PollutionBaseDataConstant;
import kd.taxc.tcret.formplugin.taxsource.hbs.PollutionBaseDataUtils;

/**
 *@description:保存校验器
 */
public class PollutionBaseDataSaveValidator extends AbstractValidator implements PollutionBaseDataConstant {

    /**
     * Only locationValid uses this logger, to record the submitted seconds values.
     */
    private static Log LOGGER = LogFactory.getLog(PollutionBaseDataSaveValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            DynamicObject org = currentObj.getDynamicObject("org");
            // The org check runs only when an org is set; rows of an entity whose org fails are
            // not checked at all.
            if(org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前“税务组织”未审核或不可用，无法执行当前操作。", "PollutionBaseDataSaveValidator_0", "taxc-tcret"));
                // Skip the remaining checks for this entity and move on to the next one.
                continue;
            }
            // Each header check adds its own messages on its own, so one entity can collect
            // several errors.
            locationValid(dataEntity);
            timeValid(dataEntity);
            pwxkzbhValid(dataEntity);
            DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // hasBasicValid runs before swrlValid fills in a default category, so it sees the row
            // as entered; wrwlbValid and the later checks read the row after that default is set.
            for(DynamicObject object : entryentity){
                // 判断税种卡片是否包含该“污染物类别”
                hasBasicValid(object, dataEntity);
                // 水污染物种类校验
                swrlValid(object, dataEntity);
                // 污染物类别校验
                wrwlbValid(object, dataEntity);
                // 计算方法
                jsffValid(object,dataEntity);
                // 征收子目
                zszmValid(object,dataEntity);
                // Checks that the chosen sub-item belongs to the chosen pollutant name.
                zszmToWrwmcValid(object,dataEntity);
            }
            // 噪声的污染物类别，不能与其他污染物共用一个排污口，且一个排污口只能登记一条
            if (!CollectionUtils.isEmpty(entryentity) && entryentity.size() > 1) {
                // Reached only for two or more rows; any row with category 103 adds one error,
                // e.g. rows with categories 101 and 103 fail, while a single 103 row passes.
                if (entryentity.stream().filter(s -> s.getDynamicObject("wrwlb")!=null&&"103".equals(s.getDynamicObject("wrwlb").getString("number"))).count() > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当 “污染物类别”为“噪声”时，不能与其他污染物共用一个排污口，且一个排污口只能登记一条“噪声”污染物信息。", "PollutionBaseDataSaveValidator_1", "taxc-tcret"));
                }
            }
        }
    }

    private void zszmValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        // 污染物名称为PH值（水）时必须选择征收子目
        String wrwmcNumber = getF7FieldNum(currentObj, "wrwmc");
        // The message names code 101212301 as pH value of water; only that name makes the sub-item
        // mandatory.
        if("101212301".equals(wrwmcNumber) && currentObj.getDynamicObject("zszm") == null){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“污染物名称”为“PH值（水）”时，“征收子目”不能为空。","PollutionBaseDataSaveValidator_2", "taxc-tcret"));
        }
    }

    private void zszmToWrwmcValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        DynamicObject zszmObj = currentObj.getDynamicObject("zszm");
        String wrwmcNumber = getF7FieldNum(currentObj, "wrwmc");
        // 当前选择的污染物名称没有对应的征收子目
        if(zszmObj!=null&&!Objects.equals(wrwmcNumber,zszmObj.getString("parent.number"))){
            // Runs only when a sub-item is set and its parent number differs from the row's name
            // number; an unset name gives "", which never equals a real parent number.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“污染物名称”和“征收子目”的对应关系错误。","PollutionBaseDataSaveValidator_3", "taxc-tcret"));
        }
    }

    private void locationValid(ExtendedDataEntity dataEntity) {
        DynamicObject currentObj = dataEntity.getDataEntity();
        int jingdu = currentObj.getInt("jingdu");
        int jingdufen = currentObj.getInt("jingdufen");
        BigDecimal jingdumiao = currentObj.getBigDecimal("jingdumiao");
        int weidu = currentObj.getInt("weidu");
        int weidufen = currentObj.getInt("weidufen");
        BigDecimal weidumiao = currentObj.getBigDecimal("weidumiao");
        // Degree bounds are inclusive, so 0 and 180 for longitude, and 0 and 90 for latitude, are
        // accepted.
        if(jingdu<0 || jingdu>180){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("经度-度请录入[0-180]内的整数。","PollutionBaseDataSaveValidator_4", "taxc-tcret"));
        }
        if(weidu<0 || weidu>90){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("纬度-度请录入[0-90]内的整数。","PollutionBaseDataSaveValidator_5", "taxc-tcret"));
        }
        // One shared message covers both minute fields; 60 itself passes, 61 fails.
        if(jingdufen<0 || jingdufen>60|| weidufen<0 || weidufen>60){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("经度-分or纬度-分请录入[0-60]内的整数。","PollutionBaseDataSaveValidator_6", "taxc-tcret"));
        }
        // A null seconds value is skipped; otherwise both ends are inclusive, e.g. 60.0 passes and
        // 60.5 sets the flag.
        boolean b1 = jingdumiao != null && (jingdumiao.doubleValue() < 0 || jingdumiao.doubleValue() > 60);
        boolean b2 = weidumiao != null && (weidumiao.doubleValue() < 0 || weidumiao.doubleValue() > 60);
        // Logged for every entity before the seconds decision is made.
        LOGGER.info(ResManager.loadKDString("经纬度数据，id:{},jingdumiao:{},weidumiao:{}","PollutionBaseDataSaveValidator_7", "taxc-tcret"),currentObj.get("id"),jingdumiao,weidumiao);
        if (b1 || b2) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("经度-秒or纬度-秒请录入[0.0-60.0]内的小数，保留1位小数。","PollutionBaseDataSaveValidator_8", "taxc-tcret"));
        }
    }

    private void jsffValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        String wrwpfljsffNumber = getF7FieldNum(currentObj, "wrwpfljsff");
        // Method 206 is allowed only with category 104; wrwlbValid checks the reverse, that
        // category 104 uses 206.
        if ("206".equals(wrwpfljsffNumber) && !"104".equals(wrwlbNumber)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("只有104固体废物的污染物排放量计算方法编码为206。","PollutionBaseDataSaveValidator_9", "taxc-tcret"));
        }
    }

    private void pwxkzbhValid(ExtendedDataEntity dataEntity) {

        DynamicObject currentObj = dataEntity.getDataEntity();
        DynamicObject org = currentObj.getDynamicObject("org");
        String pwxkznumNumber = getF7FieldNum(currentObj, "pwxkznum");
        // No permit number means nothing to match, so the check is skipped.
        if (StringUtil.isEmpty(pwxkznumNumber)) {
            return;
        }
        DynamicObjectCollection hbsEntity = PollutionBaseDataUtils.getHbsEntity(org.getLong("id"));
        // 当前组织的税种卡片没有该“排污许可证编号”
        if (CollectionUtils.isEmpty(hbsEntity) || hbsEntity.stream().noneMatch(s -> pwxkznumNumber.equals(s.getString("hjbhs_number")))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前组织的税种卡片没有该“排污许可证编号”。", "PollutionBaseDataSaveValidator_10", "taxc-tcret"));
        }
    }

    private void wrwlbValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String swrwzlNumber = getF7FieldNum(currentObj, "swrwzl");
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        String wrwmcNumber = getF7FieldNum(currentObj, "wrwmc");
        String wrwpfljsffNumber = getF7FieldNum(currentObj, "wrwpfljsff");
        //污染物类别101水
        if ("101".equals(wrwlbNumber)) {
            // For water, the allowed names depend on both category and kind; a kind outside
            // 301–304 gets no name check here, since swrlValid reports that kind.
            List<String> numbers = PollutionBaseDataUtils.getNumber(wrwlbNumber, swrwzlNumber);
            if ("301".equals(swrwzlNumber) && !numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前填列的“污染物名称”不属于“第一类水污染物”。","PollutionBaseDataSaveValidator_11", "taxc-tcret"));
            }
            if ("302".equals(swrwzlNumber) && !numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前填列的“污染物名称”不属于“第二类水污染物”。","PollutionBaseDataSaveValidator_12", "taxc-tcret"));
            }
            if ("303".equals(swrwzlNumber) && !numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前填列的污染物名称不属于“PH值、色度、大肠菌群数、余氯量水污染物”。","PollutionBaseDataSaveValidator_13", "taxc-tcret"));
            }
            if ("304".equals(swrwzlNumber) && !numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前选择的污染物名称不属于禽畜养殖业、小型企业和第三产业。","PollutionBaseDataSaveValidator_14", "taxc-tcret"));
            }
            // Kind 304 also fixes the method to 205, so such a row can collect both the name and
            // the method error.
            if("304".equals(swrwzlNumber) && !"205".equals(wrwpfljsffNumber)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前“污染物种类”仅适用“抽样测算计算”方法，请确定录入信息。","PollutionBaseDataSaveValidator_15", "taxc-tcret"));
            }
        }
        //污染物类别102大气
        if ("102".equals(wrwlbNumber)) {
            // Air and solid waste look up allowed names by category alone, passing an empty kind.
            List<String> numbers = PollutionBaseDataUtils.getNumber(wrwlbNumber, "");
            if (!numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前选择的“污染物名称”不属于“大气污染物”。","PollutionBaseDataSaveValidator_16", "taxc-tcret"));
            }
        }
        //污染物类别103噪声
        if ("103".equals(wrwlbNumber)) {
            //污染物名称编码判断408
            if (!"408".equals(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("噪声污染物的污染物名称编码为408。","PollutionBaseDataSaveValidator_17", "taxc-tcret"));
            }
            //判断计算方法只能为“自动监测”或“监测机构监测”
            if(!Lists.newArrayList("201","202").contains(wrwpfljsffNumber)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("噪声仅适用“自动监测”或“监测机构监测”，请确定录入信息。","PollutionBaseDataSaveValidator_18", "taxc-tcret"));
            }
        }
        //污染物类别104固体废物
        if ("104".equals(wrwlbNumber)) {
            List<String> numbers = PollutionBaseDataUtils.getNumber(wrwlbNumber, "");
            if (!numbers.contains(wrwmcNumber)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前选择的“污染物名称”不属于“固体废物”。","PollutionBaseDataSaveValidator_19", "taxc-tcret"));
            }
            if(!"206".equals(wrwpfljsffNumber)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("固体废物的污染物排放量计算方法编码为206。","PollutionBaseDataSaveValidator_20", "taxc-tcret"));
            }
        }
        //污染物名称编码判断408
        if ("408".equals(wrwmcNumber) && !"103".equals(wrwlbNumber)) {
            // Name 408 is reserved for noise, e.g. category 102 with name 408 raises this error.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("只有噪声污染物的污染物名称编码为408。","PollutionBaseDataSaveValidator_21", "taxc-tcret"));
        }

    }

    private void swrlValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String swrwzlNumber = getF7FieldNum(currentObj, "swrwzl");
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        //污染物类别为空时设置默认的污染物类别
        if(!"101".equals(wrwlbNumber)&&StringUtils.isEmpty(wrwlbNumber)){
            // The local wrwlbNumber keeps the empty value, so the kind check below still treats
            // the row as non-water.
            currentObj.set("wrwlb",1221067502579091456L);
        }
        //若非水污染物“污染物类别：101”，“污染物种类”不为空则只适用408
        if (!StringUtil.isEmpty(swrwzlNumber) && (("101".equals(wrwlbNumber)
                && !Lists.newArrayList("301", "302", "303", "304").contains(swrwzlNumber))
                || (!"101".equals(wrwlbNumber) && !"408".equals(swrwzlNumber)))) {
            // Kind is checked only when set: with category 101 it must be one of 301–304, and with
            // any other category, including empty, it must be 408; e.g. category 102 with kind 301
            // reports 301.
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("非法的水污染物种类编码：%s。","PollutionBaseDataSaveValidator_22", "taxc-tcret"), swrwzlNumber));
        }
    }

    private String getF7FieldNum(DynamicObject currentObj, String field) {
        DynamicObject dynamicObject = currentObj.getDynamicObject(field);
        // Returns "" for an unset reference, so callers can compare codes with equals without null
        // checks, and "" matches none of the codes.
        return dynamicObject != null ? dynamicObject.getString("number") : "";
    }

    private void hasBasicValid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
        String wrwlbNumber = getF7FieldNum(currentObj, "wrwlb");
        QFilter orgFilter = new QFilter("org.number", "=", getF7FieldNum(dataEntity.getDataEntity(), "org"));
        // The tax org is found by organisation number; its id is used below to read the tax-card
        // entries.
        DynamicObject org = QueryServiceHelper.queryOne("bastax_taxorg", "org.id as id,org.number as number", new QFilter[]{orgFilter});
        QFilter q3 = new QFilter("number", "in", Lists.newArrayList("WRWZL"));
        QFilter q4 = new QFilter("entry_detail.subnumber", "=", wrwlbNumber);
        // Looks up the category's display name in the WRWZL definition; a category missing there
        // is treated as illegal even if it is 101–104.
        DynamicObject wrwlbObj = QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.id,entry_detail.subnumber,entry_detail.projectname", new QFilter[]{q3, q4});
        if (Lists.newArrayList("101", "102", "103", "104").contains(wrwlbNumber) && wrwlbObj != null) {
            // hjbhs_pollutanttype holds a comma-separated list, e.g. "101,102" matches category
            // 102.
            Predicate<DynamicObject> predicate = s -> Arrays.stream(s.getString("hjbhs_pollutanttype").split(",")).collect(Collectors.toList()).contains(wrwlbNumber);
            if (!PollutionBaseDataUtils.validHbsEntityBaseData(org.getLong("id"), predicate)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税种卡片未包含“%s”。","PollutionBaseDataSaveValidator_23", "taxc-tcret"), wrwlbObj.getString("entry_detail.projectname")));
            }
        } else {
            // Also hit for an empty category, which is reported with an empty code.
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("非法的污染物类别（编码：%s）。","PollutionBaseDataSaveValidator_24", "taxc-tcret"), wrwlbNumber));
        }
    }

    private void timeValid(ExtendedDataEntity dataEntity) {
        DynamicObject currentObj = dataEntity.getDataEntity();
        Date startdate = currentObj.getDate("startdate");
        Date enddate = currentObj.getDate("enddate");
        // The period is checked only when both dates are present.
        if(startdate == null || enddate == null ){
            return;
        }
        int dayOfDate = DateUtils.getDayOfDate(startdate);
        if(dayOfDate != 1){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“税款所属期起”必须是月初。","PollutionBaseDataSaveValidator_25", "taxc-tcret"));
        }
        // The end date must fall on the last day of its own month, e.g. the 30th of a 31-day month
        // fails.
        int dayOfDate1 = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
        int dayOfDate2 = DateUtils.getDayOfDate(enddate);
        if(dayOfDate1 != dayOfDate2){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“税款所属期止”必须是月末。","PollutionBaseDataSaveValidator_26", "taxc-tcret"));
        }
        // Equal dates pass; only a start after the end is rejected.
        if( startdate.after(enddate)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("“税源有效期止”的时间应晚于“税源有效期起”的时间。","PollutionBaseDataSaveValidator_27", "taxc-tcret"));
        }
    }


}
