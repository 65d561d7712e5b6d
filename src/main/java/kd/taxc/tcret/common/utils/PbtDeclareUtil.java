/*
 * Shared helpers for the property-and-behaviour tax declaration wizard. They pick the default
 * organisation, drive step and button visibility, and create or update the declaration main record
 * with one entry per tax type and period. runEngine and runDraftEngine first delete the staged
 * source data for a declaration id. They then either run the engine registered for each item's tax
 * type or copy draft source details, and finally rewrite the main record's entries through
 * updateDeclareMain. isSubmitOrAudit writes the bill status to the page cache under
 * cache_billstatus, and setButtonVisible reads that entry, so the first call must come before the
 * second. The small-profit flag isxxwlqy is worked out in getXxwlqy and falls back to previously
 * declared records when it cannot be decided.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsHireEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsPriceEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsTdsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.HbsAqEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.QsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TcwatEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsQsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsYjEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsZrjfEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.YhsacEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.YhsaqEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.ZysAqEngineServiceImpl;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.enums.TcretTypeEnum;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 财产和行为税申报公共方法
 */
public class PbtDeclareUtil {
    private static final Log LOGGER = LogFactory.getLog(PbtDeclareUtil.class);

    /**
     * Focus value handed to DeclareStepsUtils.resetSteps in getOrgId when the user has no
     * permitted organisation, sending the wizard back to its first page.
     */
    private static final String PAGE_0 = "0";

    /**
     * Field key read from the parent view's model to find the organisation already chosen there.
     */
    protected static final String ORGID_KEY="org";


    private static final String ID = "id";

    // 界面参数
    /**
     * 焦点页签
     */
    protected static final String FOCUS_PAGE = "focuspage";

    /**
     * Toolbar keys that setButtonVisible shows or hides; together with TAX_SOURCE they form the
     * whole set it switches for each step.
     */
    protected static final String NEXT_KEY="next";

    protected static final String FORWARD_KEY="forward";

    protected static final String EDIT_KEY="edit";

    protected static final String SAVE_KEY="save";

    protected static final String CANCEL_KEY="cancel";

    protected static final String SUBMIT_KEY="submit";

    protected static final String TAX_SOURCE="taxsource";

    /**
     * Page-cache key shared by isSubmitOrAudit, which writes the bill status, and
     * setButtonVisible, which reads it; a value of "A" or a blank value counts as still editable.
     */
    protected static final String BILL_STATUS="cache_billstatus";

    /**
     * Main declaration entity. Create and update map it through EntityMappingUtils for EDIT
     * status, while the history lookups and isSubmitOrAudit query it by this name directly.
     */
    private static final String STATUS_ENTITY="tcret_declare_main";


    /**
     * Tax-limit values that getDateMap switches on; each one pairs with a before or after time
     * point below.
     */
    public static final String MONTH="month";
    public static final String SEASON="season";
    public static final String YEAR="year";
    public static final String HALF_YEAR="halfyear";

    /**
     * Time points for getDateMap: the before variant takes the period that contains the given
     * date, and the after variant takes the period just before it.
     */
    public static final String MONTHBEFORE="monthbefore";
    public static final String MONTHAFTER="monthafter";

    public static final String SEASONBEFORE="seasonbefore";
    public static final String SEASONAFTER="seasonafter";

    public static final String HALFYEARBEFORE="halfyearbefore";
    public static final String HALFYEARAFTER="halfyearafter";

    public static final String YEARBEFORE="yearbefore";
    public static final String YEARAFTER="yearafter";

    /**
     * Register-type numbers that getXxwlqy leaves out of the "1"/"0" to "true"/"false" conversion
     * for general taxpayers.
     */
    private static final Set<String> GTGSH =
            new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));//个体工商户的企业类型

    /**
     * Short-name overrides used by updateDeclareMain for the six-character water-resource types,
     * which the five-character substring rule would not cover.
     */
    private static final Map<String, String> TAX_TYPE_MAP =
            new HashMap<String, String>(){
                {
                    put("szysaj","szys");
                    put("szysay","szys");
                    put("szysan","szys");
                }
            };

    /**
     * One engine instance per tax-type code, kept for the life of the class and shared by all
     * callers; a single engine class can serve several codes, such as the three resource-tax
     * codes.
     */
    private final static Map<String, EngineService> engineServiceMap =
            new HashMap<String, EngineService>() {
                {
                    put("fcscj", new FcsPriceEngineServiceImpl());
                    put("fcscz", new FcsHireEngineServiceImpl());
                    put("cztdsys", new FcsTdsEngineServiceImpl());
                    put("yhsac", new YhsacEngineServiceImpl());
                    put("yhsaq", new YhsaqEngineServiceImpl());
                    put("hbsaq", new HbsAqEngineServiceImpl());
                    put("ccscl", new CcsEngineServiceImpl());
                    put("ccscb", new CcsEngineServiceImpl());
                    put("qs", new QsEngineServiceImpl());
                    put("tdzzs", new TdzzsEngineServiceImpl());
                    put("tdzzsyj", new TdzzsYjEngineServiceImpl());
                    put("tdzzsqs", new TdzzsQsEngineServiceImpl());
                    put("tdzzszrjf", new TdzzsZrjfEngineServiceImpl());
                    put("zysaj", new ZysAqEngineServiceImpl());
                    put("zysay", new ZysAqEngineServiceImpl());
                    put("zysac", new ZysAqEngineServiceImpl());
                    put("szysaj", new TcwatEngineServiceImpl());
                    put("szysay", new TcwatEngineServiceImpl());
                    put("szysan", new TcwatEngineServiceImpl());
                }
            };

    /**
     * Hands out the map itself, so a caller that changes it also changes what getEngineService
     * returns.
     */
    public static Map<String, EngineService> getEngineServiceMap() {
        return engineServiceMap;
    }

    /**
     * Returns null for a code that is not registered; runEngine calls the result directly, so
     * every item's tax type must be a key of the map.
     */
    public static EngineService getEngineService(String  taxType) {
        return engineServiceMap.get(taxType);
    }

    /**
     * 获取默认组织
     */
    public static String getOrgId(IFormView view){
        // Organisation tree nodes the user is permitted to see for this app and form; the default
        // must be picked from these.
        List<TreeNode> nodeList = OrgUtils.getAllPermNodes(view.getFormShowParameter().getAppId(), view.getEntityId(), "fcscztdsys");
        // Starts from the request's current organisation, which is replaced by the parent form's
        // org field when that field can be read.
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());

        DynamicObject org = null;
        // A missing parent view or an empty org field raises an exception here; it is logged and
        // the request organisation is kept.
        try {
            org = (DynamicObject) view.getParentView().getModel().getValue(ORGID_KEY);
            currOrgId = org.getString(ID);
        }catch (Exception ee){
            LOGGER.error("获取组织失败",ee);
        }
        TreeNode defaultOrg = null;
        // Uses the chosen organisation only if it is among the permitted nodes; otherwise the
        // first root of the permitted tree is returned.
        for (TreeNode node : nodeList) {
            if(currOrgId.equals(node.getId())){
                defaultOrg = node;
                break;
            }
        }
        if (!nodeList.isEmpty()) {
            if (defaultOrg == null) {
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                if (EmptyCheckUtils.isNotEmpty(roots)) {
                    defaultOrg = roots.get(0);
                }
            }
            if (defaultOrg != null) {
                return defaultOrg.getId();
            } else {
                return null;
            }
        }else{
            //无权限下恢复到选择申报所属期页面
            DeclareStepsUtils.resetSteps(TaxStepsConstant.getPbt().size(), "-1", PAGE_0, view);
            return null;
        }
    }
    /**
     * 查询税务机关
     * @param orgid
     * @return
     */
    public static String queryTaxOffice(String orgid){
        // The organisation id must be numeric, because Long.valueOf throws on anything else.
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid));
        // A failed lookup or empty tax-main data yields the string "0" rather than null, so
        // callers always get a parseable id.
        if(!taxResult.isSuccess()||EmptyCheckUtils.isEmpty(taxResult.getData())){
            return "0";
        }
        return taxResult.getData().getString("taxoffice.id");
    }

    /**
     * Writes the date both to the model and, as yyyy-MM-dd text, to the page cache so that later
     * reads from either source agree.
     */
    public static Date initDeclareMonth(Date date, IDataModel model, IPageCache pageCache){
        model.setValue("declaremonth",date);
        pageCache.put("declaremonth", DateUtils.format(date,"yyyy-MM-dd"));
        return date;
    }

    public static FormShowParameter createShowParameter(Map<String, DeclarePageType> declarePageMap, String focuspage
            , OperationStatus operationStatus) {
        // The focus page must be a key of the map, or the getEntity call fails; the form shown is
        // that page's entity, opened in the given status.
        DeclarePageType declarePageType = declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setStatus(operationStatus);

        return param;
    }

    /**
     * Order of work: redraw the step bar, then set the toolbar for the new step, then record the
     * focus page in the cache for later handlers.
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap,String focuspage,String status
            ,IFormView view,IPageCache pageCache ) {
        // 刷新步骤条
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, view);
        // 设置按钮可见性
        setButtonVisible(focuspage, view, pageCache,declarePageMap);
        // 记录页签信息
        pageCache.put(PbtDeclareUtil.FOCUS_PAGE, focuspage);

    }

    /**
     * 设置按钮可见性
     *
     * @param focuspage
     * @param view
     * @param pageCache
     */
    protected static void setButtonVisible(String focuspage, IFormView view, IPageCache pageCache
            ,Map<String, DeclarePageType> declarePageMap) {
        // 焦点在第一个步骤，显示下一步
        if ("1".equals(focuspage)) {
            // The first step can only move forward, so every other action is hidden.
            view.setVisible(Boolean.FALSE, FORWARD_KEY, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
            view.setVisible(Boolean.TRUE, NEXT_KEY);
        } else if (focuspage.equals(String.valueOf(declarePageMap.size()))) {
            // 鼠标激活为最后一个步骤，显示转发
            view.setVisible(Boolean.TRUE, FORWARD_KEY);
            // Submit and edit stay available only while the cached bill status is "A" or has not
            // been set yet.
            if ("A".equals(pageCache.get(BILL_STATUS)) || StringUtils.isBlank(pageCache.get(BILL_STATUS))) {
                view.setVisible(Boolean.TRUE, SUBMIT_KEY,EDIT_KEY);
            } else {
                view.setVisible(Boolean.FALSE, SUBMIT_KEY,EDIT_KEY);
            }
            view.setVisible(Boolean.FALSE, NEXT_KEY, SAVE_KEY, CANCEL_KEY,TAX_SOURCE);
        } else {
            // 其余步骤，显示下一步+转发
            view.setVisible(Boolean.TRUE, FORWARD_KEY, NEXT_KEY,TAX_SOURCE);
            view.setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
        }
    }

    /***
     * 核对工商登记日期
     * @param orgId 纳税人id
     */
    public static boolean verifyRegistertime(String orgId,String enddate) {
        // Defaults to true, so a missing organisation or date, or a failed tax-main lookup, never
        // blocks the caller.
        boolean isSuss=true;
        if(EmptyCheckUtils.isNotEmpty(orgId)&&EmptyCheckUtils.isNotEmpty(enddate)){
            TaxResult<DynamicObject> taxResult= TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId));
            if(!taxResult.isSuccess()||EmptyCheckUtils.isEmpty(taxResult.getData())){
                return isSuss;
            }
            DynamicObject dynamicObject = taxResult.getData();
            Date fregistertime = dynamicObject.getDate("registertime");
            // Fails only when a registration date is recorded and falls strictly after the given
            // end date; the same day passes.
            if(Objects.nonNull(fregistertime)&&fregistertime.after(DateUtils.stringToDate(enddate))){
                isSuss = false;
            }
        }
        return isSuss;
    }

    /**
     * 创建纳税申报单头以及分录信息
     *
     * @param declaredate 申报时间
     * @param taxauthority 税务机关
     * @param status 申报单状态
     */
    public static DynamicObject createTcretDeclareMain(String declaredate, String taxauthority,
                                                  List<DynamicObject> declareItems, String orgid, String status) {
        // Builds the main record in memory, fills in the header and one entry per declaration
        // item, then saves it in a single call before returning it.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, STATUS_ENTITY);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        String billno = DeclareServiceHelper.generateSBBNo(entityName, dynamicObject, orgid);
        // 纳税申报单id
        Long sbbId = DeclareServiceHelper.generateSBBId("tcvat_nsrxx");
        long maindataid = DBServiceHelper.genLongIds(entityName, 1)[0];
        // Earliest start and latest end across all items; this period drives the small-profit
        // check.
        Map<String, String> skssqzMap = getSkssqzMap(declareItems);
        //是否小型微利企业
        String isXxwlqy = getXxwlqy(orgid, skssqzMap,declareItems);

        // A null item list gives an empty type list, so no cross-region result can match and the
        // flag becomes "false".
        List<String> taxtypeList = declareItems!=null?
                declareItems.stream().map(s-> s.getString("taxtype")).collect(Collectors.toList()):new ArrayList<>();
        // 是否跨区域申报
        Map<String, Object> customParams=new HashMap<>();
        customParams.put("orgid", orgid);
        customParams.put("taxoffice", taxauthority);
        customParams.put("declaremonth", declaredate);
        Map<String, List<String>> transregionalMap= TdsTaxSourceServiceHelper.queryFcsTdsTransregional(customParams);
        List<String> transregionalList =new ArrayList<>();
        // Collects cross-region answers only for tax types that are being declared; one "true"
        // among them marks the whole declaration as cross-region.
        for (Map.Entry<String, List<String>> entry : transregionalMap.entrySet()) {
            if(!taxtypeList.contains(entry.getKey())||entry.getValue()==null){
                continue;
            }
            transregionalList.addAll(entry.getValue());
        }
        if (transregionalList.contains("true")) {
            dynamicObject.set("transregional", "true");
        } else {
            dynamicObject.set("transregional", "false");
        }
        dynamicObject.set("id", maindataid);
        dynamicObject.set("billno", billno);
        dynamicObject.set("declaredate", DateUtils.stringToDate(declaredate));
        dynamicObject.set("org", Long.valueOf(orgid));
        dynamicObject.set("taxauthority", taxauthority);
        dynamicObject.set("status", status);
        dynamicObject.set("billstatus", "A");
        dynamicObject.set("datatype", "1");
        dynamicObject.set("sbbid", sbbId);
        dynamicObject.set("isxxwlqy", isXxwlqy);
        Boolean detaildeclare = TcretSystemParamUtil.getDetailDeclare(Long.parseLong(orgid));
        dynamicObject.set("detaildeclare", detaildeclare);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if(declareItems!=null) {   //添加分录
            declareItems.forEach(c -> {
                DynamicObject entryObject = entryentity.addNew();
                entryObject.set("taxtype", c.getString("taxtype"));
                // Five-character tax types are shortened to their first three characters, e.g.
                // "yhsac" becomes "yhs"; longer or shorter codes are kept whole.
                if (StringUtils.isNotEmpty(c.getString("taxtype")) && c.getString("taxtype").length() == 5) {
                    entryObject.set("taxtypebrief", c.getString("taxtype").substring(0, 3));
                } else {
                    entryObject.set("taxtypebrief", c.getString("taxtype"));
                }
                entryObject.set("skssqq", c.getDate("skssqq"));
                entryObject.set("skssqz", c.getDate("skssqz"));
                entryObject.set("taxlimit", c.getString("taxlimit"));
                // Every new entry starts in status "A"; getCcxwsPreXxwlqy later looks only for
                // entries in status "C".
                entryObject.set("taxstatus", "A");
            });
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * Returns "true", "false" or, when neither branch can decide, the value found by
     * findPreIsXxwlqy. With no declaration items the map is empty and the result is "false"
     * without any lookup.
     */
    private static String getXxwlqy(String orgid, Map<String, String> skssqzMap, List<DynamicObject> declareItems) {
        String xxwlqy = "false";
        if(skssqzMap.isEmpty()){
            xxwlqy = "false";// if there is no tax declaration data
        }else{
            Date skssqq = DateUtils.stringToDate(skssqzMap.get("skssqq"));
            Date skssqz = DateUtils.stringToDate(skssqzMap.get("skssqz"));
            // A non-null result means the organisation is a branch as of the period end, so its
            // head organisation's income-tax data decides the flag.
            DynamicObject fzjgObj = TaxBaseDataUtils.queryZjgIdWithFzjgFilter(Long.valueOf(orgid), skssqz);
            if(fzjgObj!=null){//分支机构，走主机构的企业所得税信息
                String zjgOrgId = fzjgObj.getString("orgrow.collectorg");
                xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(zjgOrgId), skssqz);
                // Codes "1" and "0" become "true" and "false", and any other value becomes empty,
                // which triggers the fallback further down.
                if("1".equals(xxwlqy)){
                    xxwlqy = "true";
                }else if("0".equals(xxwlqy)){
                    xxwlqy = "false";
                }else {
                    xxwlqy = "";
                }
            }else {//非分支机构，根据组织变更记录及税务主体信息判断
                // With no change record for the period the flag stays "false"; the fallback is
                // reached only through an empty value.
                DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgid, skssqq, skssqz);
                if (dynamicObject != null) {
                    String taxpayertype = dynamicObject.getString("taxpayertype");
                    String registertype = "";
                    TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid));
                    // If the tax-main lookup fails, xxwlqy stays "false" and registertype stays
                    // empty. A general taxpayer then falls into the else branch below, gets "" and
                    // so uses the previous-period fallback.
                    if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                        DynamicObject taxMainInfo = taxResult.getData();
                        registertype = taxMainInfo.getString("registertype.number");
                        xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgid), skssqq,skssqz,dynamicObject,taxMainInfo);
                    }
                    // The conversion applies only to general taxpayers whose register type is
                    // outside GTGSH; in every other case the raw value returned by the lookup is
                    // kept.
                    if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                        if("1".equals(xxwlqy)){
                            xxwlqy = "true";
                        }else if("0".equals(xxwlqy)){
                            xxwlqy = "false";
                        }else {
                            xxwlqy = "";
                        }
                    }
                }
            }
        }

        if(StringUtil.isEmpty(xxwlqy)){
            //无法确定时取上期已申报的结果
            xxwlqy = findPreIsXxwlqy(declareItems,orgid);
        }
        return xxwlqy;
    }

    /**
     * Only stamp, property, land-use and resource tax items count. For each of them the previous
     * declared flag is looked up, and a value is returned only when all of them agree.
     */
    public static String findPreIsXxwlqy(List<DynamicObject> declareQueryCollection,String orgId) {
        List<String> taxtypeRange = Arrays.asList("yhsaq", "yhsac", "fcscj", "fcscz", "cztdsys", "zysaj", "zysay", "zysac");
        // Items with the same tax type are reduced to the first one seen, so each type is looked
        // up once.
        Map<String,DynamicObject> typeMap = declareQueryCollection.stream().filter(a->taxtypeRange.contains(a.getString("taxtype")))
                .collect(Collectors.toMap(a->a.getString("taxtype"),b->b,(m,n)->m));
        HashMap<String, String> xxwlqyMap = new HashMap<>(16);
        typeMap.forEach((k,v)->{
            String preXxwlqy = getCcxwsPreXxwlqy(orgId,k, v.getDate("skssqq"), v.getDate("skssqz"),v.getString("taxlimit"));
            // Keys are normalised by removing "aq" and "ac", so "yhsaq" and "yhsac" share the key
            // "yhs" and one overwrites the other.
            xxwlqyMap.put(
                    k.replace("aq", "").replace("ac", ""), preXxwlqy);
        });
        Set<String> collect = xxwlqyMap.values().stream().collect(Collectors.toSet());
        // One distinct value, e.g. every type gave "true", returns that value; differing values,
        // or no matching items, return an empty string.
        if (collect.size() == 1) {
            String s = collect.stream().findFirst().get();

            return s;
        }
        return "";
    }

    public static String getCcxwsPreXxwlqy(String orgId,String taxType, Date skssqq, Date skssqz, String taxlimit) {
        // A period whose start month is 7 returns empty at once, without querying history.
        int monthOfDate = DateUtils.getMonthOfDate(skssqq);
        if (monthOfDate == 7) {
            return "";
        }
        QFilter q0 = new QFilter("org","=",Long.parseLong(orgId));
        QFilter q1 = new QFilter("entryentity.taxtype", "=", taxType);
        //查询上一期
        QFilter q2 = new QFilter("entryentity.skssqq", "<", skssqq);
        // Only entries already in status "C" are searched, and only those starting before the
        // current period.
        QFilter q4 = new QFilter("entryentity.taxstatus", "=", "C");//申报状态为已申报

        // The annual stamp-tax type also accepts an earlier quarterly stamp-tax entry; the latest
        // start date wins and only one row is read.
        if ("yhsac".equals(taxType)) {
            q1 = new QFilter("entryentity.taxtype", "in", Arrays.asList("yhsaq", "yhsac"));
            DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(STATUS_ENTITY,
                    "id,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz,isxxwlqy",
                    new QFilter[]{q0,q4,q1, q2}, "entryentity.skssqq desc", 1);
            if (declareQueryCollection.size() > 0) {
                return declareQueryCollection.get(0).getString("isxxwlqy");
            }
        } else if ("zysac".equals(taxType)) {
            // The annual resource-tax type likewise accepts any of the three resource-tax codes,
            // and the newest earlier entry is used.
            q1 = new QFilter("entryentity.taxtype", "in", Arrays.asList("zysaj", "zysay", "zysac"));
            DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(STATUS_ENTITY,
                    "id,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz,isxxwlqy",
                    new QFilter[]{q0,q4,q1, q2}, "entryentity.skssqq desc", 1);
            if (declareQueryCollection.size() > 0) {
                return declareQueryCollection.get(0).getString("isxxwlqy");
            }
        } else {
            // Other types need an exact match on the previous period of the same length: the
            // current period shifted back by its length in months. The end is snapped to month end
            // so a shorter month still matches the stored end date.
            int diff = DateUtils.getMonthDiff(skssqz,skssqq) + 1;
            // Example: Apr 1 to Jun 30 gives a diff of 3, so preStart is Jan 1, and Jun 30 shifted
            // back 3 months is Mar 30, which is snapped to Mar 31.
            Date preStart=DateUtils.addMonth(skssqq, -diff);
            Date preEnd=DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz, -diff));
            QFilter q5 = new QFilter("entryentity.skssqq", "=",preStart).and("entryentity.skssqz", "=",preEnd);
            DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(STATUS_ENTITY,
                    "id,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz,isxxwlqy",
                    new QFilter[]{q0,q4,q1, q2,q5}, "entryentity.skssqq desc", 1);
            if (declareQueryCollection.size() > 0) {
                return declareQueryCollection.get(0).getString("isxxwlqy");
            }
        }

        return "";
    }

    /**
     * 更新纳税申报单头以及分录信息
     *
     * @param sbbid 申报单id
     * @param collection 申报表单分录
     */
    public static void updateDeclareMain(Long sbbid, DynamicObjectCollection collection,String orgid,Map<String, Object> customParams) {
        // Looks up the main record by declaration-form id; when none exists the call does nothing.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, STATUS_ENTITY);
        DynamicObject tcretMain = QueryServiceHelper.queryOne(entityName, ID, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if (tcretMain == null) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(tcretMain.getLong("id"), entityName);
        object.set("status", customParams.get("status"));
        object.set("declarestatus", "editing");
        object.set("paystatus", "unpaid");
        object.set("modifier", RequestContext.get().getUserId());
        object.set("datatype", "1");
        object.set("isxxwlqy", customParams.get("isxxwlqy"));
        // Empty detail-declare or cross-region values are stored as "false" rather than left
        // unset.
        object.set("detaildeclare", EmptyCheckUtils.isEmpty(customParams.get("detaildeclare"))?"false":customParams.get("detaildeclare"));
        object.set("transregional", EmptyCheckUtils.isEmpty(customParams.get("transregional"))?"false":customParams.get("transregional"));
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        // All existing entries are dropped and rebuilt from the given collection, so entries not
        // passed in are lost and every rebuilt entry returns to status "A".
        entryentity.clear();
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();
        collection.forEach(c->{//添加分录 或更新分录
            DynamicObject entryObject =entryentity.addNew();
            String taxtype = c.getString("taxtype");
            entryObject.set("taxtype", taxtype);
            // Short-name rules in order: the override map first, then the first three characters
            // of a five-character code, then the whole code. A blank tax type gets no short name.
            if (StringUtils.isNotBlank(taxtype)) {
                if (TAX_TYPE_MAP.containsKey(taxtype)) {
                    entryObject.set("taxtypebrief", TAX_TYPE_MAP.get(taxtype));
                } else if(taxtype.length() == 5) {
                    entryObject.set("taxtypebrief", c.getString("taxtype").substring(0, 3));
                } else {
                    entryObject.set("taxtypebrief", c.getString("taxtype"));
                }
            }
            entryObject.set("skssqq", c.getDate("skssqq"));
            entryObject.set("skssqz", c.getDate("skssqz"));
            entryObject.set("taxlimit", c.getString("taxlimit"));
            entryObject.set("taxstatus", "A");
            entryCollection.add(entryObject);
        });
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 查询所有的申报记录
     * @param operationStatus 草稿/提交
     * @param orgid 组织id
     * @param declaremonth  申报期
     * @param taxoffice 税务机关
     * @return
     */
    public static DynamicObjectCollection queryAllRecord(OperationStatus operationStatus,String orgid,
                                                         String declaremonth,String taxoffice){
        // A blank organisation id filters on 0; the tax office id must be numeric.
        QFilter orgFilter = new QFilter("org", "=", StringUtils.isBlank(orgid) ? 0L : Long.parseLong(orgid));
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        // Matches records whose declare date falls anywhere in the calendar month of declaremonth,
        // from the start of its first day to the end of its last day.
        Date declareDate = DateUtils.stringToDate(declaremonth);
        Date startDate = DateUtils.getFirstDateOfMonth(declareDate);
        Date endDate = DateUtils.getLastDateOfMonth(declareDate);
        QFilter declareMonthFilter = new QFilter("declaredate", ">=", DateUtils.getDayFirst(startDate))
                .and(new QFilter("declaredate", "<=", DateUtils.getDayLast(endDate)));
        // The entity name depends on the operation status, so draft and submitted records are read
        // from different entities; entry fields are selected through aliases.
        return QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, STATUS_ENTITY),
                "id,sbbid,declaredate,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq," +
                        " entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit," +
                        " entryentity.taxstatus as taxstatus,billstatus, status"
                , new QFilter[]{orgFilter, taxofficeFilter, declareMonthFilter});
    }

    /**
     * 引用明细超链接
     * @param selectedRow
     * @param view
     * @param plugin
     */
    public static void taxSourceHyperLink(DynamicObject selectedRow, IFormView view, IFormPlugin plugin) {
        String taxType = selectedRow.getString("taxType");
        // Writes into the current view's own custom-parameter map, which is then passed on to the
        // page being opened.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        params.put("skssqq", selectedRow.getDate("skssqq"));
        params.put("skssqz", selectedRow.getDate("skssqz"));
        params.put("taxlimit",selectedRow.getString("taxlimit"));
        params.put("taxType",taxType);
        String sourceEntity = TcretTaxTypeEnum.getSourceEntity(taxType);
        if(EmptyCheckUtils.isNotEmpty(sourceEntity)){
            // Land-value-tax sources also get a fixed list of four tax types under the lower-case
            // "taxtype" key, together with their template type.
            TdzzsSourceEnum tdzzsSourceEnum = TdzzsSourceEnum.valueOfTaxType(taxType);
            if(tdzzsSourceEnum!=null) {
                params.put("taxtype","latyj,latqs,latwp,latzrjf");
                params.put("querytype",tdzzsSourceEnum.getTemplateType());
            }
            String formId="bos_list";
            String title="";
            // The water-resource relief list is opened in a tree list with its own title; every
            // other source uses the standard bill list with no title.
            if("tcret_szys_sbjmmx_list".equals(sourceEntity)){  //水资源税减免明细使用树形列表
                formId="bdtaxr_common_treelist";
                title=ResManager.loadKDString("水资源税申报减免明细表列表","PbtDeclareUtil_4","taxc-tcret",new Object[0]);
            }
            PageShowCommon.showBillList(formId,ShowType.MainNewTabPage, sourceEntity, view, params, title);
        }else{//找不到源数据的页面，展示提示界面即可
            // Tax types without a source entity open a modal information dialog instead of a list.
            PageShowCommon.showForm(ShowType.Modal, "hbs_source_info_dialog", view, params, plugin);
        }
    }

    public static void declareReportHyperLink(String orgId, Long taxofficeId, Date declareDate, String taxType,
                                              IFormView view) {
        // Passes the organisation, tax office, declare date and tax type as strings into the
        // current view's parameters before opening the report list in a new main tab.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        params.put("orgId", orgId);
        params.put("taxofficeId", String.valueOf(taxofficeId));
        params.put("declareDate", DateUtils.format(declareDate));
        params.put("taxType", taxType);
        PageShowCommon.showBillList(ShowType.MainNewTabPage, "tcret_query_report", view, params);
    }

    public static boolean isSubmitOrAudit(IPageCache pageCache,IFormView view){
        //是否可提交状态
        String billstatus = "A";
        // "A" is cached first, so any status left over from earlier is cleared even when no form
        // record is found.
        pageCache.put(BILL_STATUS, billstatus);
        String sbbid = pageCache.get("sbbid");
        // 从非草稿数据进入，需要放入缓存中 cache_billstatus
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus",
                new QFilter[]{new QFilter("id", "=", EmptyCheckUtils.isNotEmpty(sbbid) ? Long.parseLong(sbbid) : 0L)});
        if(nsrxx!=null){
            billstatus=nsrxx.getString("billstatus");
            pageCache.put(BILL_STATUS, billstatus);


            // 同时缓存申报单状态
            DynamicObject declareObject = QueryServiceHelper.queryOne(STATUS_ENTITY, "status",
                    new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))});
            if (declareObject != null) {
                pageCache.put("status", declareObject.getString("status"));
            }
        }
        boolean result=false;
        // Any non-blank status other than "A" blocks editing: the method shows a five-second tip,
        // worded as audited for "C" and as submitted otherwise, and returns true.
        if(StringUtils.isNotBlank(billstatus)&&!"A".equals(billstatus)){
            result=true;
            DynamicObject org=(DynamicObject) view.getModel().getValue("orgid");
            String statusName=ResManager.loadKDString("提交", "PbtDeclareUtil_1","taxc-tcret",new Object[0]);
            if("C".equals(billstatus)){
                statusName=ResManager.loadKDString("审核", "PbtDeclareUtil_2","taxc-tcret",new Object[0]);
            }
            String msg=String.format(ResManager.loadKDString("该财产和行为税申报表单“已%s”，不支持修改。", "PbtDeclareUtil_3","taxc-tcret",new Object[0]),statusName);
            view.showTipNotification(msg, 5000);
        }
        return result;
    }

    /**
     * 获取年、季、月等的申报起始时间
     *
     * @param date 所属期起
     * @param taxTimePoint 征期时间等分
     * @param taxLimit 税款所属期 年、半年、季度、月度
     * @return Map<String,Date>包括其中的起始时间和结束时间
     */
    public static Map<String, Date> getDateMap(Date date, String taxLimit, String taxTimePoint,int endmonth) {
        // The start date is always put into the map, possibly as null, but the end date is added
        // only when it was found. Callers must therefore cope with a missing end key when the
        // limit or time point does not match.
        Map<String, Date> dateMap = new HashMap<>();
        Date skssqq=null;
        Date skssqz=null;
        // The tax limit must not be null, since switching on a null string throws.
        switch (taxLimit) {
            case MONTH:
                // Example: for Mar 15 the before point gives Mar 1 to Mar 31, and the after point
                // gives the whole of February.
                if(MONTHBEFORE.equals(taxTimePoint)){
                    skssqq = DateUtils.getFirstDateOfMonth(date);
                    skssqz = DateUtils.getLastDateOfMonth(date);
                }else if(MONTHAFTER.equals(taxTimePoint)){
                    Date lastMonth = DateUtils.addMonth(date, -1);
                    skssqq = DateUtils.getFirstDateOfMonth(lastMonth);
                    skssqz = DateUtils.getLastDateOfMonth(lastMonth);
                }
                break;
            case SEASON:
                if(SEASONBEFORE.equals(taxTimePoint)){
                    skssqq = DateUtils.getFirstDateOfSeason(date);
                    skssqz = DateUtils.getLastDateOfSeason(date);
                }else if(SEASONAFTER.equals(taxTimePoint)){
                    // The after variant steps back one full period (3 months, 6 months or 1 year)
                    // and takes the period containing that date.
                    Date lastSeason = DateUtils.addMonth(date, -3);
                    skssqq = DateUtils.getFirstDateOfSeason(lastSeason);
                    skssqz = DateUtils.getLastDateOfSeason(lastSeason);
                }
                break;
            case HALF_YEAR:
                if(HALFYEARBEFORE.equals(taxTimePoint)){
                    skssqq = DateUtils.getFirstDateOfHalfYear(date);
                    skssqz = DateUtils.getLastDateOfHalfYear(date);
                }else if(HALFYEARAFTER.equals(taxTimePoint)){
                    Date lastHalfYear = DateUtils.addMonth(date, -6);
                    skssqq = DateUtils.getFirstDateOfHalfYear(lastHalfYear);
                    skssqz = DateUtils.getLastDateOfHalfYear(lastHalfYear);
                }
                break;
            case YEAR:
                if(YEARBEFORE.equals(taxTimePoint)){
                    // For the before point a yearly period is returned only in the last endmonth
                    // months of the year; e.g. with endmonth 2 only November and December qualify,
                    // and other months leave both dates null.
                    if (DateUtils.getMonthOfDate(date) > 12-endmonth) {
                        skssqq = DateUtils.getFirstDateOfYear(date);
                        skssqz = DateUtils.getLastDateOfYear(date);
                    }
                }else if(YEARAFTER.equals(taxTimePoint)){
                    Date lastYear = DateUtils.addYear(date, -1);
                    skssqq = DateUtils.getFirstDateOfYear(lastYear);
                    skssqz = DateUtils.getLastDateOfYear(lastYear);
                }
                break;
            default:
                break;
        }
        dateMap.put("skssqq", skssqq);
        if (skssqz != null) {
            // The end date goes through getDayFirst, the same helper queryAllRecord uses for its
            // start-of-day bound.
            dateMap.put("skssqz", DateUtils.getDayFirst(skssqz));
        }
        return dateMap;
    }

    /**
     * 设置按钮可见性
     * @param view
     * @param btnMap
     * @param focuspage
     * @param operationStatus
     */
    public static void setBtnVisible(IFormView view, Map<String, List<String>> btnMap
            ,String focuspage,OperationStatus operationStatus) {
        //只显示当前步骤的按钮
        Set<String> totalBtns = new HashSet<>();
        // The union of all buttons is built so that buttons belonging to other steps are hidden as
        // well.
        btnMap.forEach((key,value)->totalBtns.addAll(value));
        // Keys take the form page-status, e.g. "2-EDIT"; the map must hold the current pair, or
        // the contains call below fails.
        List<String> stepBtns = btnMap.get(focuspage + "-" + operationStatus.name());
        for (String btn : totalBtns) {
            view.setVisible(stepBtns.contains(btn), btn);
        }
    }


    /**
     * 更新纳税申报表单明细
     *
     * @param collection 申报表单分录
     * @param customParams 自定义参数
     */
    public static Map<String, List<Long>> runDraftEngine(List<DynamicObject> collection,Map<String, Object> customParams) {
        // Returns the draft ids copied for each tax type; an empty item list returns an empty map
        // after only the delete step.
        Map<String, List<Long>> draftIdMap = new HashMap<>(8);
        String orgid= (String)customParams.get("orgid");
        long sbbid= Long.parseLong((String) customParams.get("sbbid"));
        EngineModel deleteModel = new EngineModel(orgid, null, null);
        deleteModel.addCustom("sbbid",sbbid);
        deleteModel.addCustom("OperationStatus", OperationStatus.EDIT);
        // Staged source rows of this declaration are deleted before copying, so repeating the run
        // does not pile up duplicates.
        SourceOperateHelper.deleteSourceTpEntity("ccxws",sbbid, "tcret_declare_main_tp");
        if(CollectionUtils.isNotEmpty(collection)){
            DynamicObjectCollection objects=new DynamicObjectCollection();
            for (DynamicObject declareItem : collection) {
                Date skssqq = declareItem.getDate("skssqq");
                Date skssqz = declareItem.getDate("skssqz");
                String taxlimit = declareItem.getString("taxlimit");
                // Copies the draft source details before the entry row for this item is built;
                // draftIdMap gathers ids across all items.
                mappingDraftSourceDetail(customParams, (String) declareItem.get("taxtype"), skssqq, skssqz,draftIdMap);
                EntityType entityType = (EntityType) EntityMetadataCache.getDataEntityType("tcret_declare_main_tp").getAllEntities().get("entryentity");
                DynamicObject object = new DynamicObject(entityType);
                object.set("taxtype",declareItem.get("taxtype"));
                object.set("skssqq",  skssqq);
                object.set("skssqz",skssqz);
                object.set("taxlimit",taxlimit);
                objects.add(object);
            }
            Map<String, Object> custom=new HashMap<>();
            custom.put("status","2");
            custom.put("isxxwlqy",customParams.get("isxxwlqy"));
            custom.put("detaildeclare",customParams.get("detaildeclare"));
            custom.put("transregional",customParams.get("transregional"));
            // The header is set to status "2" and its entries are rebuilt from the items, with the
            // flags taken from the caller's parameters.
            updateDeclareMain(sbbid,objects,orgid,custom);
        }
        return draftIdMap;
    }

    private static void mappingDraftSourceDetail(Map<String, Object> customParams, String taxtype, Date skssqq,
                                                 Date skssqz,Map<String, List<Long>> draftIdMap) {
        String orgid = (String)customParams.get("orgid");
        // Tax office and declaration id arrive as strings and must parse as longs.
        Long taxoffice = Long.parseLong((String) customParams.get("taxoffice"));
        String declaremonth = (String) customParams.get("declaremonth");
        long sbbid= Long.parseLong((String) customParams.get("sbbid"));
        List<QFilter> filters=new ArrayList<>();
        QFilter q1=new QFilter("org","=",Long.parseLong(orgid));
        QFilter q2=new QFilter("taxoffice","=",taxoffice);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(declaremonth));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(declaremonth));
        // Drafts are matched by organisation, tax office and a collection date within the declare
        // month.
        QFilter q3=new QFilter("collectiondate",">=",firstDateOfMonth)
                .and(new QFilter("collectiondate","<=",lastDateOfMonth));
        filters.add(q1);
        filters.add(q2);
        filters.add(q3);
        String selectFiled="id,entryentity.sourcedetailid,entryentity.xgmsourcedetailid";
        // Vehicle and vessel tax types also filter on source type and have only one source-detail
        // column; other types take both the general and the small-scale detail ids.
        if(taxtype.startsWith("ccs")) {
            QFilter q4=new QFilter("sourcetype","=",taxtype);
            filters.add(q4);
            selectFiled="id,entryentity.sourcedetailid";
        }
        // Tax types with no draft entity registered are skipped, and nothing is copied or recorded
        // for them.
        if(StringUtil.isNotBlank(TcretTypeEnum.getDraftByType(taxtype))){
            DynamicObjectCollection draftList = QueryServiceHelper.query(TcretTypeEnum.getDraftByType(taxtype),
                    selectFiled,filters.toArray(new QFilter[0]));
            if(CollectionUtils.isNotEmpty(draftList)){
                List<DynamicObject> newSourceObjList=new ArrayList<>(8);
                List<Long> ids=new ArrayList<>(8);
                for (DynamicObject draft : draftList) {
                    List<Long> draftIds = draftIdMap.get(taxtype);
                    if(draftIds==null){
                        draftIds = new ArrayList<>(6);
                        draftIds.add(draft.getLong(ID));
                        draftIdMap.put(taxtype,draftIds);
                    }else{
                        draftIds.add(draft.getLong(ID));
                        draftIdMap.put(taxtype,draftIds);
                    }

                    long sourcedetailid = draft.getLong("entryentity.sourcedetailid");
                    ids.add(sourcedetailid);
                    if (!taxtype.startsWith("ccs")) {
                        long xgmsourcedetailid = draft.getLong("entryentity.xgmsourcedetailid");
                        ids.add(xgmsourcedetailid);
                    }

                }
                // The collected detail ids are loaded from the type's staging entity, re-pointed
                // to this declaration and saved as copies with new ids and a draft id of 0.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(TcretTypeEnum.getEntityNameTpByType(taxtype));
                DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
                for (DynamicObject object : load) {
                    DynamicObject nrxxObj = BusinessDataServiceHelper.newDynamicObject("bdtaxr_nsrxx");
                    nrxxObj.set(ID, sbbid);
                    // The reference is set through a new object holding only the declaration id.
                    object.set("sbbid",nrxxObj);
                    DynamicObject newScource = BeanCopyUtils.copyDataExcludePKId(object);
                    newScource.set("draftid",0L);
                    newSourceObjList.add(newScource);
                }
                SaveServiceHelper.save(newSourceObjList.toArray(new DynamicObject[0]));
            }
        }

    }


    /**
     * 更新纳税申报表单明细
     *
     * @param collection 申报表单分录
     * @param customParams 自定义参数
     */
    public static void runEngine(List<DynamicObject> collection, Map<String, Object> customParams) {
        String orgid= (String)customParams.get("orgid");
        // The declaration id must be a numeric string, or parseLong throws before anything is
        // deleted.
        long sbbid= Long.parseLong((String) customParams.get("sbbid"));
        EngineModel deleteModel = new EngineModel(orgid, null, null);
        deleteModel.addCustom("sbbid",sbbid);
        deleteModel.addCustom("OperationStatus", OperationStatus.EDIT);
        SourceOperateHelper.deleteSourceTpEntity("ccxws",sbbid, "tcret_declare_main_tp");
        if(CollectionUtils.isNotEmpty(collection)){
            Map<String, String> skssqzMap = getSkssqzMap(collection);
            // The relief policy is computed once over the combined span of all items, from the
            // earliest start to the latest end, and shared by every engine run.
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(
                    Long.parseLong(orgid), DateUtils.stringToDate(skssqzMap.get("skssqq")), DateUtils.stringToDate(skssqzMap.get("skssqz")),true);

            Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(Long.parseLong(orgid));
            DynamicObjectCollection objects=new DynamicObjectCollection();
            collection.forEach(c -> {
                Date skssqq = c.getDate("skssqq");
                Date skssqz = c.getDate("skssqz");
                String taxlimit = c.getString("taxlimit");
                EngineModel engineModel = new EngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz));
                engineModel.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
                engineModel.addCustom("taxlimit",taxlimit);
                engineModel.addCustom("sbbid",sbbid);
                engineModel.addCustom("declaremonth",DateUtils.stringToDate((String) customParams.get("declaremonth")));
                engineModel.addCustom("taxoffice",customParams.get("taxoffice"));
                engineModel.addCustom("declarestatus",customParams.get("declarestatus"));
                engineModel.addCustom("sbbbillstatus",customParams.get("sbbbillstatus"));
                engineModel.addCustom("sbbbillno",customParams.get("declarenumber"));
                engineModel.addCustom("taxtype",c.get("taxtype"));
                engineModel.addCustom("skssqz",c.get("skssqz"));
                // An explicit "true" forces the small-profit policy. "false" or empty removes it
                // when the computed policy is that same policy, and in any other case the computed
                // policy is passed through.
                if("true".equals(customParams.get("isxxwlqy"))){
                    engineModel.addCustom("reliefPolicy", "xxwlqy");
                }else if(("false".equals(customParams.get("isxxwlqy"))||"".equals(customParams.get("isxxwlqy")))
                        && "xxwlqy".equals(reliefPolicyType)){
                    engineModel.addCustom("reliefPolicy", "");
                }else{
                    engineModel.addCustom("reliefPolicy", reliefPolicyType);
                }
                // A tax type missing from engineServiceMap gives a null engine and the call fails.
                EngineService engineService = getEngineService(c.getString("taxtype"));
                engineService.runEngine(engineModel);
                EntityType entityType = (EntityType) EntityMetadataCache.getDataEntityType("tcret_declare_main_tp").getAllEntities().get("entryentity");
                DynamicObject object = new DynamicObject(entityType);
                object.set("taxtype",c.get("taxtype"));
                object.set("skssqq", skssqq);
                object.set("skssqz",skssqz);
                object.set("taxlimit",taxlimit);
                objects.add(object);
            });
            Map<String, Object> custom=new HashMap<>();
            custom.put("status","2");
            custom.put("isxxwlqy",customParams.get("isxxwlqy"));
            custom.put("detaildeclare",customParams.get("detaildeclare"));
            custom.put("transregional",customParams.get("transregional"));
            // After all engines have run, the header is rebuilt the same way as in runDraftEngine.
            updateDeclareMain(sbbid,objects,orgid,custom);
        }
    }

    /**
     * Returns the earliest start and latest end as formatted strings; e.g. Jan 1 to Mar 31 and Jan
     * 1 to Dec 31 give Jan 1 and Dec 31. An empty list gives an empty map.
     */
    public static Map<String,String> getSkssqzMap(List<DynamicObject> collection){
        Map<String, String> map = new HashMap<>();
        if(CollectionUtils.isNotEmpty(collection)){
            Date skssqq = null;
            Date skssqz = null;
            for (DynamicObject object : collection) {
                // The first item seeds both dates, and later items only widen the range.
                if(null==skssqq||null==skssqz){
                    skssqq= object.getDate("skssqq");
                    skssqz = object.getDate("skssqz");
                }
                if(skssqq.compareTo(object.getDate("skssqq"))>0){
                    skssqq=object.getDate("skssqq");
                }
                if(skssqz.compareTo(object.getDate("skssqz"))<0){
                    skssqz = object.getDate("skssqz");
                }
            }
            map.put("skssqq",DateUtils.format(skssqq));
            map.put("skssqz",DateUtils.format(skssqz));
        }
        return map;
    }

    /**
     * Prorates the relief amount when no relief policy is set and the taxpayer's start date falls
     * strictly inside the period; otherwise the amount is returned unchanged.
     */
    public static BigDecimal ajustJmse(String reliefPolicyType, DynamicObject changeRecord, Date skssqq, Date skssqz, BigDecimal jmhse) {
        Date taxstartdate = changeRecord.getDate("taxstartdate");
        if (StringUtil.isBlank(reliefPolicyType) &&
                (taxstartdate != null && taxstartdate.compareTo(skssqq) > 0 && taxstartdate.compareTo(skssqz) < 0)) {
            // Example: a January to December period with a start date in April gives a length of
            // 12 and a count of 9, so 1200.00 becomes 1200 × 9 / 12 = 900.00, rounded to 2 places.
            int monthLength = DateUtils.getMonthDiff(skssqz, skssqq) + 1;
            int count = DateUtils.getMonthDiff(skssqz, taxstartdate) + 1;
            return BigDecimalUtil.divideObject(BigDecimalUtil.multiplyObject(jmhse, count, 2, BigDecimal.ROUND_HALF_UP),monthLength,2);
        }
        return jmhse;
    }

    /**
     * Collects the organisations whose value is exactly Boolean.FALSE; TRUE and null entries are
     * left out, and the order follows the map's iteration order.
     */
    public static List<Long> getLicenseCheckSuccessOrgList(Map<Long, Boolean> licenseMap) {
        List<Long> orgList=new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : licenseMap.entrySet()) {
            if(Boolean.FALSE.equals(entry.getValue())){
                orgList.add(entry.getKey());
            }
        }
        return orgList;
    }

    /**
     * A declaration item (a row of the item entity given, tcret_pbt_items) with its tax type,
     * period and tax limit.
     */
    public static DynamicObject newDeclareItem(MainEntityType dataEntityType, String taxtype, Date skssqq, Date skssqz,
                                               String taxlimit) {
        // Built only in memory from the given type; nothing is saved.
        DynamicObject item = new DynamicObject(dataEntityType);
        item.set("taxtype", taxtype);
        item.set("skssqq", skssqq);
        item.set("skssqz", skssqz);
        item.set("taxlimit", taxlimit);
        return item;
    }
}
