/*
 * Names, as string keys, the source data entities a screen can pick from; the class holds only
 * constants and no behaviour.
 */
package kd.taxc.tcret.common.constant;

/**
 * 界面选择的来源数据实体
 */
public class SourceEntityConstant {

    /**
     * 房产税、城镇土地使用税汇总实体
     */
    public static final String ENTITY_FCS_PRICE = "tcret_pbt_fcs_price_sum";
    /**
     * The hire and land-use summaries use the same tcret_pbt_ prefix and _sum suffix as the price
     * summary above.
     */
    public static final String ENTITY_FCS_HIRE = "tcret_pbt_fcs_hire_sum";
    public static final String ENTITY_FCS_TDS = "tcret_pbt_tds_sum";

    public static final String ENTITY_CCS = "tcret_pbt_ccs_sum";

    public static final String ENTITY_FCS_BASIC_INFO = "tdm_fcs_basic_info";
    /**
     * 房屋出租相关信息
     */
    public static final String ENTITY_HOUSE_RENTAL_INFO = "tdm_house_rental_info";

    /**
     * 城镇土地使用税基础信息
     */
    public static final String ENTITY_TDS_BASIC_INFO = "tdm_tds_basic_info";


    /**
     * Same string as TCRET_YHS_TAX_SOURCE_INFO in TcretAccrualConstant, so either constant names
     * the same entity.
     */
    public static final String ENTITY_YHS_INFO = "tcret_yhs_tax_source_info";

    public static final String ENTITY_CAR_TAX_FUND_INFO = "tdm_car_tax_fund_info";
    public static final String ENTITY_SHIP_TAX_FUND_INFO = "tdm_ship_tax_fund_info";

    public static final String ENTITY_QS = "tdm_qishui_dj";

    public static final String ENTITY_TDZZSSY_INFO = "tcret_tdzzssy_list";

    /**
     * 环保税中的税源
     **/
    public static final String ENTITY_HBS_SDQ = "tdm_pollution_air_water";
    /**
     * Together with ENTITY_HBS_SDQ, three distinct entity names cover the sources under this
     * heading.
     */
    public static final String ENTITY_HBS_GTFW = "tdm_solid_waste_info";
    public static final String ENTITY_HBS_ZS = "tdm_noise_info";

    /**
     * 资源税信息
     */
    public static final String ENTITY_ZYS = "tcret_zys_collect";

    /**
     * 印花税台账
     */
    public static final String ENTITY_YHS_ACCOUNT = "tcret_yhs_tax_account";




}
