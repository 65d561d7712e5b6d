/*
 * Collects, in one interface, the string keys of accrual bill header fields, entry fields,
 * operation codes, draft types, entity names and period values. It also holds a few BigDecimal and
 * int tolerances and limits. Fields in an interface are implicitly public static final, so any
 * class can read them, or implement the interface to use the names unqualified. Several values
 * repeat under other names, here or in the other constant classes, so equal strings can come from
 * different constants.
 */
package kd.taxc.tcret.common.constant;

import java.math.BigDecimal;

/**
 * 各税种主表的常量类
 */
public interface TcretAccrualConstant {

    /*************************模型字段***********************/


    //主键
    String ID = "id";

    //主表字段-单据主键
    String PK_ID = "pkid";

    //主表字段-单据号
    String BILLNO = "billno";

    //主表字段-税种类型 (如"资源税", "城镇土地使用税", "契税", "印花税", "房产税", "环保税" "土地增值税")
    String TAXTYPE = "taxtype";

    //主表字段-组织 （税源组织）
    String ORG = "org";

    //主表字段-核算组织
    String ACCOUNTORG = "accountorg";

    //主表字段-申报方式
    String ACCORG = "accorg";

    //主表字段-业务维度类型，区分合同、强调资源、不动产等
    String BIZDIMENSIONTYPE = "bizdimensiontype";

    //主表字段-业务维度名称
    String BIZDIMENSIONNAME = "bizdimensionname";

    //主表字段-业务维度ID
    String BIZDIMENSIONID = "bizdimensionid";

    //主表字段-计提方案
    String ACCRUALPLAN = "accrualplan";

    //主表字段-计提日期
    String ACCRUALDATE = "accrualdate";

    //主表字段-税款所属开始日期 (计提周期)
    String SKSSQQ = "skssqq";

    //主表字段-税款所属结束日期 (计提周期)
    String SKSSQZ = "skssqz";

    // 涉税事项时间前后变更：0为时间变更前；1为时间变更后
    String IS_SAME_PERIODCHANGE = "is_same_periodchange";

    // 征收方式（按年）
    String FREQUENCY = "frequency";

    //单据状态
    String BILLSTATUS = "billstatus";
    //计提应纳税额合计
    String JTYNSESUM = "jtynsesum";

    //凭证回传
    String PZHC = "pzhc";


    /**********************隐藏的草稿单类型**********************/
    String ACCRUALDRAFTTYPE = "drafttype";

    /**
     * These are the hidden draft entity names: five of them against six draft type codes below,
     * and none is named for cztdsys.
     */
    String FCS_ACCRUAL_DRAFT = "tcret_fcs_accrual_draft";
    /**
     * The triple C is part of the value, and lookups use this exact string.
     */
    String TCRET_YHS_ACCCRUAL = "tcret_yhs_acccrual";
    String TCRET_HBS_ACCRUAL_DRAFT = "tcret_hbs_accrual_draft";
    /**
     * The draft entities follow tcret_<code>_accrual_draft, except the YHS one, which ends in
     * acccrual.
     */
    String TCRET_CCS_ACCRUAL_DRAFT = "tcret_ccs_accrual_draft";
    //水资源税草稿单
    String TCRET_SZYS_ACCRUAL_DRAFT = "tcret_szys_accrual_draft";


    /**
     * 草稿单类型：
     * -房产税
     * -城镇土地使用税
     * -印花税
     * -环保税
     * -车船税
     * -水资源税
     */
    String DRAFT_TYPE_FCS = "fcs";
    /**
     * Same text as TcretConstant.TAXTYPE_FCS_TDS, so a draft type and a tax type can compare
     * equal.
     */
    String DRAFT_TYPE_CZTDSYS = "cztdsys";
    /**
     * Same value, "yhs", as the YHS entry-field key further down.
     */
    String DRAFT_TYPE_YHS = "yhs";
    /**
     * The draft type code is hjbhs, while the draft entity above uses hbs, so the two share no
     * text.
     */
    String DRAFT_TYPE_HJBHS = "hjbhs";
    String DRAFT_TYPE_CCS = "ccs";
    //草稿单类型-水资源税
    String DRAFT_TYPE_SZYS = "szys";



    /****************************操作*****************************/

    //重算
    String RECAL = "recal";

    //保存
    String SAVE = "save";

    //提交(填报界面)
    String BAR_SUBMIT = "bar_submit";

    //撤销提交(填报界面)
    String BAR_UNSUBMIT = "bar_unsubmit";

    //确认(填报界面)
    String BAR_AUDIT = "bar_audit";

    //取消确认(填报界面)
    String BAR_UNAUDIT = "bar_unaudit";

    //提交(列表界面)
    String SUBMIT = "submit";

    //撤销提交(列表界面)
    String UNSUBMIT = "unsubmit";

    //确认(列表界面)
    String AUDIT = "audit";

    //取消确认(列表界面)
    String UNAUDIT = "unaudit";

    //新建计提单
    String NEWJTD = "newjtd";

    //查看计提单
    String CHECKJTD = "checkjtd";

    //删除计提单
    String DELETEJTD = "deletejtd";

    //更新财务账簿
    String UPDACO = "updaco";

    //超链接单击
    String HYPER_LINK_CLICK = "hyperLinkClick";



    /***********************分录字段***********************/


    //计提明细分录字段-征收品目、税目
    String ITEMNO = "itemno";

    //计提明细分录字段-组织名称
    String BOSORG = "bosorg";

    //计提明细分录字段-税种
    String TAXITEM = "taxitem";

    //计提明细分录字段-子税种
    String SUBTAXITEM = "subtaxitem";

    //计提明细分录字段-计算口径
    String CALSOURCE = "calsource";

    //计提明细分录字段-计税基础
    String JSJE = "jsje";


    //计提明细分录字段-核定比例
    String HDBL = "hdbl";

    //计提明细分录字段-应纳税额
    String YNSE = "ynse";

    //计提明细分录字段-本期减免税额
    String JMSE = "jmse";

    //计提明细分录字段-计提应纳税额
    String JTYNSE = "jtynse";

    //计提明细分录字段-印花税
    String YHS = "yhs";

    /********************印花税分录字段*******************/

    // 纳税主体
    String NAME = "name";

    // 应税合同凭证
    String YSHTPZ = "yshtpz";

    // 产权转移书据
    String CQZYSJ = "cqzysj";

    // 增减征比
    String ZJZB = "zjzb";

    // 是否小型微利企业
    String ISXXWLQY = "isxxwlqy";

    // 所属月份
    String TAXMONTH = "taxmonth";

    /********************环保税模版分录字段************************/

    // 环保税税率
    String HBSSL = "hbssl";



    /*****************值表、值字段****************/
    String ITP_PROVISTON_ITEM = "itp_proviston_item";

    /**
     * Value table key; the PROVISTON spelling is part of the string.
     */
    String ITP_PROVISTON_PLAN = "itp_proviston_plan";

    String TAXSYSTEM = "taxsystem";


    /*****************版本管理 值表；值字段****************/
    /**
     * 属于期间
     */
    String CYCLE = "cycle";
    /**
     * 根据期间判断
     */
    String YEAR = "year";
    /**
     * Same string as HALF_YEAR further down, so either constant matches a stored halfyear value.
     */
    String HALFYEAR = "halfyear";
    String SEASON = "season";
    /**
     * Period value. With HALF_YEAR_VALUE set to 6 further down, a half year counts as six months.
     */
    String MONTH = "month";
    /**
     * 是否启用
     */
    String ENABLE = "enable";

    /**
     * 组织
     */
    String ORGID = "orgid";

    /**
     * 源数据-税收完税证
     */
    String SZSSWJ = "SZSSWJ";

    /**
     * Short generic field keys; this interface does not fix which entity they belong to.
     */
    String TYPE= "type";

    String RULEID= "ruleid";

    String AMOUNT = "amount";

    String DEDUCTIONCODE = "deductioncode";

    /**
     * Field whose values are the 减免类型 codes "1", "2" and "6" declared at the end of this
     * interface, held as strings rather than ints.
     */
    String DEDUCTIONTYPE = "deductiontype";

    String BUSINESSMAP = "businessmap";

    /*****************实体**********************/

    // 印花税合同凭证
    String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";

    // 产权转移书据
    String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";

    // 税种规则明细
    String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";

    // 增减征比
    String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";

    // 印花税实际计提明细
    String TCRET_YHS_SJJT_DETAIL = "tcret_yhs_sjjt_detail";

    //印花税计提调整
    String TCRET_YHSJT_ADJUST = "tcret_yhsjt_adjust";

    /**
     * The value carries a tpo_ prefix, unlike the tcsd_ and tcret_ entities around it.
     */
    String TPO_TAX_ITEM_RATE_ENTITY = "tpo_tcret_taxrate";


    /**
     * A different key from SourceEntityConstant.ENTITY_HOUSE_RENTAL_INFO, which names the rental
     * info entity.
     */
    String TDM_HOUSE_RENTAL_EDIT = "tdm_house_rental_edit";


    //印花税税源信息
    String TCRET_YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";

    //分摊方案
    String TCSD_SHARINGPLAN = "tcsd_sharingplan";

    /******************计稅期限************************/

    /**
     * 应纳税限期
     */
    String TAX_PAY_LIMIT = "taxpaylimit";

     /**
      * 计提限期
      */
     String TDS_TAX_LIMIT = "taxtimelimit";

    /**
     * 半年
     */
    String HALF_YEAR = "halfyear";

    /**
     * 默认的计提限期
     */
    String DEFAULT_TAX_LIMIT = "false";

    /**
     * Entry entity key, also written into ENTITY_TAX_RATE as the entryentity. prefix of its first
     * two paths.
     */
    String ENTRY_ENTITY = "entryentity";

    /**
     * 计提比例
     */
    String TAX_RATIO = "taxratio";

    /**
     * Field key for the current payable amount, kept beside TAX_RATIO and CURRENT_JMAMOUNT.
     */
    String CURRENT_PAYABLE = "currentpayable";

    /**
     * 当期减免税额
     */
    String CURRENT_JMAMOUNT = "currentjmamount";

    /**
     * 房屋出租计算出的房产税限期
     */
    String FCS_BY_HIRE_LIMIT = "fcsbyhirelimit";



    /*****************************税源info实体、房屋出租信息相关************************************/
    /**
     * 计税依据
     */
    String TAX_BASIS = "taxbasis";

    /**
     * 税源id，用于标记税源信息中的税源
     */
    String SOURCE_ID = "sourceid";

    /**
     * 计税期限
     */
    String TAX_LIMIT = "taxlimit";

    /**
     * 计税比例
     */
    String TAX_RATE = "taxrate";

    /**
     * 租金
     */
    String RENTAL_VALUE = "rentalvalue";

    /**
     * 资产原值
     */
    String ASSERT_VALUE = "assertvalue";

    /**
     * 产权变动日期
     */
    String CHANGE_DATE = "changedate";

    /**
     * 产权变动类型
     */
    String CHANGE_TYPE = "changetype";

    /**
     * 土地等级
     */
    String LAND_LEVEL = "landlevel";

    /*****************************其他字段************************************/
    /**
     * 当期
     */
    String CURRENTAL = "currental";

    /**
     * 占用土地面积
     */
    String LAND_AREA = "occupylandarea";

    /**
     * 征收标准
     */
    String TAX_STANDARD = "taxstandard";

    /**
     * 租金收入
     */
    String RENT_INCOME = "rentincome";

    /**
     * 出租分录
     */
    String RENT_ENTRY_ENTITY = "rententryentity";

    /*****************************征收品目信息相关************************************/
    String FCS_BASIC_INFO = "fcsbasicinfo";

    /**
     * 根据code关联实体信息
     */
    String NUMBER = "number";

    /*****************************房屋出租信息相关************************************/
    /**
     * 租赁资产原值
     */
    String HIRE_ASSERT_VALUE = "hireassertvalue";

    /*****************************土地面积相关************************************/
    /**
     * 土地面积
     */
    String LAND_AREA_INFO = "landarea";

    //计提依据
    String MERGE_CODE= "mergecode";

    //百分比
    String PERCENT = "%";

    /**
     * 生效日期
     */
    String START_DATE= "startdate";

    /**
     * 失效日期
     */
    String END_DATE= "enddate";

    /**
     * 单一计税
     */
    String SINGLE = "single";

    /**
     * 房产税从价/从租计提依据编码
     */
    String FCS_PRICE_MERGE_CODE = "01";
    /**
     * From-rent counterpart of "01". Both are MERGE_CODE values, kept as strings so the leading
     * zero survives.
     */
    String FCS_HIRE_MERGE_CODE = "02";

    /**
     * Kept as a string, so the leading zeros are preserved and comparison is by text.
     */
    String FCS_CODE = "007";

    /**
     * Comma-separated field list for a query: two entry paths, entryentity.mergecode and
     * entryentity.taxrate, then the header fields startdate and enddate. It is a literal, so
     * renaming ENTRY_ENTITY, MERGE_CODE, TAX_RATE, START_DATE or END_DATE does not change it.
     */
    String ENTITY_TAX_RATE = "entryentity.mergecode,entryentity.taxrate,startdate,enddate";

    /**
     * 登记方式-登记全部
     */
    String REGIST_ALL = "1";

    /**
     * 登记方式-登记比例
     */
    String REGIST_RATIO  = "2";


    /**
     * 判断不等于0时可以用
     */
    BigDecimal MAX_EPSILON = new BigDecimal("0.001");

    /**
     * 判断不等于0时可以用
     */
    BigDecimal MIN_EPSILON = new BigDecimal("-0.001");

    /**
     * 0 的值
     */
    int DEFAULT_ZERO = 0;

    /**
     * 计提限期-半年的时间 6
     */
    int HALF_YEAR_VALUE = 6;

    /**
     * valueOf(double) goes through Double.toString and gives 0.5 with scale 1. equals against new
     * BigDecimal("0.50") is false while compareTo returns 0, so compare with compareTo.
     */
    BigDecimal RATE = BigDecimal.valueOf(0.5);

    /**
     * 减免类型 - 免税；
     */
    String DEDUCTIONTYPE_MS = "1";

    /**
     * 减免类型 - 减征；
     */
    String DEDUCTIONTYPE_JZ = "2";

    /**
     * 减免类型 - 其他；
     */
    String DEDUCTIONTYPE_OTHER = "6";

}
