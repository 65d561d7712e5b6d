/*
 * Holds the entity name, business definition codes and item numbers that the pollution source
 * plugin and validator use to limit their F7 fields.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 污染源基础信息（tcret_pollution_basedata）的常量。
 * Implemented by PollutionBaseDataBillPlugin and PollutionBaseDataSaveValidator, so every name here
 * is visible in both classes.
 */
public interface PollutionBaseDataConstant {

    /**
     * 需要注册F7过滤的基础资料字段：污染物类别、水污染物种类、污染物排放量计算方法、污染物名称、征收子目、排污许可证编号
     */
    List<String> pops = Collections.unmodifiableList(Arrays.asList("wrwlb", "swrwzl", "wrwpfljsff", "wrwmc", "zszm", "pwxkznum"));

    /**
     * 环保税业务定义（表头 number 区分类别，分录 entry_detail 为各项目：subnumber、projectname、value）
     */
    String HBS_BIZDEF_ENTITY = "tpo_hbs_bizdef";

    /**
     * 业务定义编码：污染物类别（101水、102大气、103噪声、104固体废物）
     */
    String BIZDEF_WRWZL = "WRWZL";

    /**
     * 业务定义编码：水污染物种类（301第一类、302第二类、303PH值等、304禽畜养殖业等）
     */
    String BIZDEF_SWRWZL = "SWRWZL";

    /**
     * 业务定义编码：污染物排放量计算方法（201…206）
     */
    String BIZDEF_WRWPFLJSFF = "WRWPFLJSFF";

    /**
     * 业务定义编码：不适用项（408）
     */
    String BIZDEF_NOTMATCH = "NOTMATCH";

    /**
     * 噪声类别编码及其唯一的污染物名称编码
     */
    String NOISE_WRWLB_NUMBER = "103";
    /**
     * NOTMATCH_NUMBER is the only item of BIZDEF_NOTMATCH that PollutionBaseDataUtils.getNumber
     * offers for the noise category.
     */
    String NOTMATCH_NUMBER = "408";

    /**
     * 水污染物类别编码及其四个种类编码
     */
    String WATER_WRWLB_NUMBER = "101";
    /**
     * getNumber accepts a water kind only if it is in this list. It then reads the definition
     * whose number is that kind.
     */
    List<String> WATER_SWRWZL_NUMBERS = Collections.unmodifiableList(Arrays.asList("301", "302", "303", "304"));
}
