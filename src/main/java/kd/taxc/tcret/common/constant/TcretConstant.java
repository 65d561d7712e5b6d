/*
 * Defines the tax-type codes, as short lowercase strings, that tell each tax and its variants
 * apart by period or object; the class holds only constants.
 */
package kd.taxc.tcret.common.constant;

public class TcretConstant {
    /**
     * 房产税-从价
     */
    public static final String TAXTYPE_FCS_PRICE = "fcscj";
    /**
     * 房产税-从租
     */
    public static final String TAXTYPE_FCS_HIRE = "fcscz";
    /**
     * 城镇土地使用税
     */
    public static final String TAXTYPE_FCS_TDS = "cztdsys";
    /**
     * 印花税-税种-按次
     */
    public static final String TAXTYPE_YHS_AC = "yhsac";
    /**
     * 印花税-税种-按期（季）
     */
    public static final String TAXTYPE_YHS_AQ = "yhsaq";
    /**
     * 环保税-税种-按期
     */
    public static final String TAXTYPE_HBS_AQ = "hbsaq";
    /**
     * 环保税-固体废物-按期
     */
    public static final String TAXTYPE_HBSGT_AQ = "hbsgtaq";
    /**
     * 环保税-噪声-按期
     */
    public static final String TAXTYPE_HBSZS_AQ = "hbszsaq";

    /**
     * 土地增值税-预缴
     */
    public static final String TAXTYPE_TDZZSYJ = "tdzzsyj";

    /**
     * 土地增值税-税种=清算
     */
    public static final String TAXTYPE_TDZZSQS = "tdzzsqs";

    /**
     * 土地增值税-转让旧房
     */
    public static final String TAXTYPE_TDZZS_ZRJF = "tdzzszrjf";

    /**
     * Plain "tdzzs" is a prefix of the three land-value codes above, so only an exact equals tells
     * it apart; startsWith would match all four.
     */
    public static final String TAXTYPE_TDZZS = "tdzzs";
    /**
     * 契税
     */
    public static final String TAXTYPE_QS = "qs";
    /**
     * 车船税-车辆
     */
    public static final String TAXTYPE_CCS_CL = "ccscl";

    /**
     * 车船税-船舶
     */
    public static final String TAXTYPE_CCS_CB = "ccscb";

    /**
     * 资源税-按季
     */
    public static final String TAXTYPE_ZYS_AJ = "zysaj";

    /**
     * 资源税-按月
     */
    public static final String TAXTYPE_ZYS_AY = "zysay";

    /**
     * 资源税-按次
     */
    public static final String TAXTYPE_ZYS_AC = "zysac";

    //水资源税
    public static final String TAXTYPE_SZYS_AJ = "szysaj";
    /**
     * Like the resource-tax codes, each code ends in the aj or ay suffix. The szys stem equals
     * DRAFT_TYPE_SZYS in TcretAccrualConstant.
     */
    public static final String TAXTYPE_SZYS_AY = "szysay";
    /**
     * Third water-resource variant; the "an" suffix appears in no other code here.
     */
    public static final String TAXTYPE_SZYS_AN = "szysan";
}
