/*
 * Fills the declaration-item grid of a property and behaviour tax declaration form and keeps three
 * header flags, isxxwlqy, detaildeclare and transregional, in step with the form's custom
 * parameters. On new data or the refresh button, refreshList reads the saved rows of
 * tcret_declare_main for the sbbid in the show parameters, rebuilds the grid and copies the saved
 * flags. The select button opens tcret_pbt_depending_items with values from the parent view's page
 * cache, and its returned rows go through refreshEntryEntity, refreshXxwlqy and
 * refreshTransregional in that order. The custom-parameter map is shared state: isxxwlqy and
 * detaildeclare changes are written both to the model and into that map.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * @Description: 财产和行为税申报表表单插件
 */
public class PbtDeclareitemPlugin extends AbstractBillPlugIn {

    private static final Log LOGGER = LogFactory.getLog(PbtDeclareitemPlugin.class);

    /**
     * Registration-type numbers that stop getXxwlqyDate from returning a period range when the tax
     * main record's registertype.number matches one of them, which leaves isxxwlqy disabled in
     * refreshList.
     */
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));

    @Override
    public void registerListener(EventObject e) {
        // Only items of the advcontoolbarap toolbar are routed to itemClick.
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Item keys other than refreshlist and selectitems are ignored.
        String itemKey = evt.getItemKey();
        if ("refreshlist".equals(itemKey)) {//刷新
            refreshList();
        } else if ("selectitems".equals(itemKey)) {//选择税费种认定
            selectitems();
        }
    }

    /**
     * 选择税费种认定
     */
    private void selectitems() {
        Map<String, Object> customParams = new HashMap<>();
        // The declaration context is read from the parent view's page cache, not this form's
        // parameters; a blank sbbid there means no declaration header exists yet, so the dialog is
        // not opened.
        IPageCache pageCache = getView().getParentView().getPageCache();
        if (StringUtil.isBlank(pageCache.get("sbbid"))) {
            getView().showErrorNotification(ResManager.loadKDString("请先新建申报表。", "PbtDeclareitemPlugin_2", "taxc-tcret", new Object[0]));
            return;
        }
        customParams.put("orgid", pageCache.get("orgid"));
        customParams.put("declarenumber", pageCache.get("declarenumber"));
        customParams.put("taxoffice", pageCache.get("taxoffice"));
        customParams.put("declaremonth", pageCache.get("declaremonth"));
        customParams.put("sbbid", pageCache.get("sbbid"));
        customParams.put("zerodeclare", pageCache.get("zerodeclare"));
        customParams.put("haslicense", pageCache.get("haslicense"));
        // The current grid rows go to the dialog, and passing this plugin as listener routes its
        // close to closedCallBack under the action id tcret_pbt_depending_items.
        customParams.put("entryentity", getModel().getEntryEntity("entryentity"));
        PageShowCommon.showForm(ShowType.Modal, "tcret_pbt_depending_items", getView(), customParams, this);
    }

    /**
     * 弹窗关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null return leaves grid and flags unchanged; otherwise the grid is replaced first and
        // the two flag refreshes then read the same returned collection.
        if ("tcret_pbt_depending_items".equals(e.getActionId())) {
            if (e.getReturnData() == null) {
                return;
            }
            DynamicObjectCollection collection = (DynamicObjectCollection) e.getReturnData();
            // 刷新税种认定
            refreshEntryEntity(collection);
            // 刷新是否小微企业
            refreshXxwlqy(collection);
            // 刷新是否跨区域经营
            refreshTransregional(collection);
        } else if ("hbs_source_info_dialog".equals(e.getActionId())) {
            // The returned map must carry a formId; that form is opened as a bill list in a new
            // main tab, with the whole map passed along as parameters.
            Map returnData = (Map) e.getReturnData();
            if (returnData == null) {
                return;
            }
            String formId = (String) returnData.get("formId");
            if (EmptyCheckUtils.isNotEmpty(formId)) {
                PageShowCommon.showBillList(ShowType.MainNewTabPage, formId, this.getView(), returnData);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New data always triggers a full refresh, so the grid shows the stored rows as soon as
        // the form opens.
        refreshList();
    }

    private void refreshList() {
        // Flags first come from the show parameters; when detaildeclare is missing but orgid is
        // present, the org's system parameter is used, and any flag still empty becomes "false".
        // This map is modified in place later, so writes reach the show parameters.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("isxxwlqy", customParams.get("isxxwlqy"));
        String detaildeclare = (String) customParams.get("detaildeclare");
        String transregional = (String) customParams.get("transregional");
        if (EmptyCheckUtils.isEmpty(detaildeclare) && EmptyCheckUtils.isNotEmpty(customParams.get("orgid"))) {
            Boolean parameter = TcretSystemParamUtil.getDetailDeclare(Long.parseLong((String) customParams.get("orgid")));
            detaildeclare = Boolean.toString(parameter);
        }
        this.getModel().setValue("detaildeclare", EmptyCheckUtils.isNotEmpty(detaildeclare) ? detaildeclare : "false");
        this.getModel().setValue("transregional", EmptyCheckUtils.isNotEmpty(transregional) ? transregional : "false");
        // A missing or "0" tax office stops here after the flags are set, before any query, so the
        // grid keeps whatever rows it already had.
        if (null == customParams.get("taxoffice") || "0".equals(customParams.get("taxoffice"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务机关", "PbtDeclareitemPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // A blank sbbid becomes 0 instead of failing to parse, so the query looks for rows with
        // sbbid 0.
        Long sbbid = Long.parseLong(StringUtil.isNotBlank((String) customParams.get("sbbid")) ? (String) customParams.get("sbbid") : "0");
        QFilter q1 = new QFilter("sbbid", "=", sbbid);
        // The entity name depends on the form's operation status; the query yields one row per
        // declaration entry, with the header fields repeated on each row.
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, "tcret_declare_main"), "id, org,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus,billstatus,isxxwlqy,detaildeclare,transregional", new QFilter[]{q1});
        // Rows without a period start are dropped, so getXxwlqyDate never compares against a null
        // start date from this path.
        declareQueryCollection.removeIf(d -> d.get("skssqq") == null);
        refreshEntryEntity(declareQueryCollection);
        // Header values are taken from the first row because they repeat on every row; the saved
        // isxxwlqy overrides the show parameter, and if it is neither "true" nor "false"
        // tookOutPreXxwlqy substitutes the earlier declaration's value. The field is editable only
        // when getXxwlqyDate returns a range.
        if (!declareQueryCollection.isEmpty()) {
            //设置是否小微企业默认值
            String isxxwlqy = declareQueryCollection.get(0).getString("isxxwlqy");
            String orgId = declareQueryCollection.get(0).getString("org");
            this.getModel().setValue("isxxwlqy", isxxwlqy);
            customParams.put("isxxwlqy", isxxwlqy);
            tookOutPreXxwlqy(declareQueryCollection, orgId, customParams);
            detaildeclare = declareQueryCollection.get(0).getString("detaildeclare");
            this.getModel().setValue("detaildeclare", detaildeclare);
            customParams.put("detaildeclare", detaildeclare);
            transregional = declareQueryCollection.get(0).getString("transregional");
            this.getModel().setValue("transregional", transregional);
            customParams.put("transregional", transregional);
            if (!getXxwlqyDate(declareQueryCollection, null).isEmpty()) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"isxxwlqy"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});

            }
        } else {
            // With no stored rows the flag is cleared and locked; the map gets an empty string
            // rather than null.
            this.getModel().setValue("isxxwlqy", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
            customParams.put("isxxwlqy", "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation passes the grid's focused row to PbtDeclareUtil.taxSourceHyperLink, with
        // this plugin as the callback owner.
        EntryGrid entryentity = this.getControl("entryentity");
        int focusRow = entryentity.getEntryState().getFocusRow();
        // 源单号超链接
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", focusRow);
        PbtDeclareUtil.taxSourceHyperLink(selectedRow, this.getView(), this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only isxxwlqy and detaildeclare edits are mirrored into the custom parameters;
        // transregional edits are not.
        String name = e.getProperty().getName();
        // 是否小微企业点击
        if ("isxxwlqy".equals(name)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("isxxwlqy", this.getModel().getValue("isxxwlqy"));
        } else if ("detaildeclare".equals(name)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("detaildeclare", this.getModel().getValue("detaildeclare"));
        }
    }

    /**
     * 刷新税种认定分录
     *
     * @param declareQueryCollection 税种认定信息
     */
    private void refreshEntryEntity(DynamicObjectCollection declareQueryCollection) {
        int row = 0;
        IDataModel model = this.getModel();
        // The grid is cleared before the size check, so an empty collection leaves an empty grid.
        model.deleteEntryData("entryentity");
        if (declareQueryCollection.size() <= 0) {
            return;
        }
        // The row writes happen in the model's init mode, and the grid is repainted once
        // afterwards by updateView.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", declareQueryCollection.size());
        for (DynamicObject object : declareQueryCollection) {
            model.setValue("taxtype", object.getString("taxtype"), row);
            model.setValue("skssqq", object.getDate("skssqq"), row);
            model.setValue("skssqz", object.getDate("skssqz"), row);
            model.setValue("taxstatus", object.getString("taxstatus"), row);
            // The tax status is written to both the taxstatus and status columns.
            model.setValue("status", object.getString("taxstatus"), row);
            model.setValue("taxlimit", object.getString("taxlimit"), row);
            row += 1;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }


    /**
     * Decides isxxwlqy from the tax main record. If the declaration month's year is not after the
     * registration year, for example both 2024, the record alone decides it. If the declaration
     * year is later, for example 2024 against a registration in 2022, the period range from
     * getXxwlqyDate and the org change record decide it. An empty collection only locks the field.
     */
    private void refreshXxwlqy(DynamicObjectCollection declareQueryCollection) {
        if (declareQueryCollection.size() > 0) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgId = (String) customParams.get("orgid");
            DynamicObject taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            // Without a tax main record the flag is forced to "false" and locked.
            if (null == taxMainInfo) {
                LOGGER.info("taxMainInfo is null");
                this.getModel().setValue("isxxwlqy", "false");
                customParams.put("isxxwlqy", "false");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
                return;
            }
            // 申报属期年份
            int year = DateUtils.getYearOfDate(DateUtils.stringToDate((String) customParams.get("declaremonth")));
            // 登记年份
            int registerYear = DateUtils.getYearOfDate(taxMainInfo.getDate("registertime"));
            // For the registration year or earlier, a check result of "1" gives "true" and any
            // other result gives "false".
            if (year <= registerYear) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"isxxwlqy"});
                // 根据税务主体信息判定是否小微企业
                String result = TaxBaseDataUtils.checkXxwlqyByTaxMainInfo(taxMainInfo);
                if ("1".equals(result)) {
                    this.getModel().setValue("isxxwlqy", "true");
                    customParams.put("isxxwlqy", "true");
                } else {
                    this.getModel().setValue("isxxwlqy", "false");
                    customParams.put("isxxwlqy", "false");
                }
            } else {
                // 获取最早属期开始和最晚属期结束日期
                HashMap<String, Date> xxwlqyDate = getXxwlqyDate(declareQueryCollection, taxMainInfo);
                if (!xxwlqyDate.isEmpty()) {
                    Date skssqq = xxwlqyDate.get("skssqq");
                    Date skssqz = xxwlqyDate.get("skssqz");
                    this.getView().setEnable(Boolean.TRUE, new String[]{"isxxwlqy"});
                    // 是否小微企业
                    DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
                    String xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgId), skssqq, skssqz, dynamicObject, taxMainInfo);
                    LOGGER.info("TaxBaseDataUtils.queryQysdsXxwlqy is {}", xxwlqy);
                    if ("1".equals(xxwlqy)) {
                        this.getModel().setValue("isxxwlqy", "true");
                        customParams.put("isxxwlqy", "true");
                    } else if ("0".equals(xxwlqy)) {
                        this.getModel().setValue("isxxwlqy", "false");
                        customParams.put("isxxwlqy", "false");
                    } else {
                        this.getModel().setValue("isxxwlqy", null);
                        customParams.put("isxxwlqy", "");
                    }
                } else {
                    // With no qualifying range the flag is "false" and locked.
                    this.getModel().setValue("isxxwlqy", "false");
                    this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
                    customParams.put("isxxwlqy", "false");
                }
            }
            // Runs after every branch above but changes the value only when it is neither "true"
            // nor "false", which here follows the cleared-result case.
            tookOutPreXxwlqy(declareQueryCollection, orgId, customParams);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
        }
    }

    private void tookOutPreXxwlqy(DynamicObjectCollection declareQueryCollection, String orgId, Map<String, Object> customParams) {
        // Any value other than the strings "true" and "false", null and "" included, triggers the
        // lookup; the previous declaration's value is written to the model and map unchecked.
        Object isxxwlqy = this.getModel().getValue("isxxwlqy");
        if (!"true".equals(isxxwlqy) && !"false".equals(isxxwlqy)) {
            //根据税种认定 组织 取出前置申报表的是否小微企业
            LOGGER.info("tookOutPreXxwlqy is {}", isxxwlqy);
            String preIsXxwlqy = PbtDeclareUtil.findPreIsXxwlqy(declareQueryCollection, orgId);
            LOGGER.info("preIsXxwlqy is {}", preIsXxwlqy);
            this.getModel().setValue("isxxwlqy", preIsXxwlqy);
            customParams.put("isxxwlqy", preIsXxwlqy);
        }
    }

    /**
     * Finds the earliest period start and latest period end across all rows; for example, periods
     * 1–3 and 4–6 give a range from 1 to 6. The collection must be non-empty and each row must
     * have both dates.
     */
    private HashMap<String, Date> getXxwlqyDate(DynamicObjectCollection declareQueryCollection, DynamicObject taxMainInfo) {
        Date start = declareQueryCollection.get(0).getDate("skssqq"),
                end = declareQueryCollection.get(0).getDate("skssqz");
        for (DynamicObject dynamicObject : declareQueryCollection) {
            if (dynamicObject.getDate("skssqq").before(start)) {
                start = dynamicObject.getDate("skssqq");
            }
            if (dynamicObject.getDate("skssqz").after(end)) {
                end = dynamicObject.getDate("skssqz");
            }
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        // 属期内为一般纳税人且登记类型不在GTGSH中时返回属期起止日期
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, start, end);
        // A range is returned only when the org change record for that range has taxpayertype
        // "ybnsr" and the registration type is not in GTGSH; a missing change record gives an
        // empty map. The tax main record is loaded here when the caller passed null, and a missing
        // record gives an empty registertype, which is not in GTGSH.
        if (dynamicObject != null) {
            String taxpayertype = dynamicObject.getString("taxpayertype");
            if (taxMainInfo == null) {
                taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            }
            String registertype = taxMainInfo != null ? taxMainInfo.getString("registertype.number") : "";
            if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                HashMap<String, Date> map = new HashMap<>();
                map.put("skssqq", start);
                map.put("skssqz", end);
                return map;
            }
        }
        return new HashMap<>();
    }

    /**
     * transregional can become "true" only when every tax type in the collection is fcscj, fcscz
     * or cztdsys. The per-tax-type flags then come from the tax-source service, queried with the
     * org, tax office and declaration month in the parent page cache, and the first type whose
     * list holds "true" sets the flag. Unlike isxxwlqy, this flag is not written into the custom
     * parameters.
     */
    private void refreshTransregional(DynamicObjectCollection declareQueryCollection) {
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        // An empty collection leaves the field at its previous value.
        if (declareQueryCollection.size() <= 0) {
            return;
        }
        List<String> taxtypeList = declareQueryCollection.stream().map(s -> s.getString("taxtype")).collect(Collectors.toList());
        Optional<String> optional = taxtypeList.stream().filter(s -> !"fcscj".equals(s) && !"fcscz".equals(s) && !"cztdsys".equals(s)).findFirst();
        if (optional.isPresent()) {
            this.getModel().setValue("transregional", "false");
            return;
        }
        // Reset to "false" before the lookup, so a lookup without any match leaves "false".
        this.getModel().setValue("transregional", "false");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", pageCache.get("orgid"));
        customParams.put("taxoffice", pageCache.get("taxoffice"));
        customParams.put("declaremonth", pageCache.get("declaremonth"));
        Map<String, List<String>> transregionalMap = TdsTaxSourceServiceHelper.queryFcsTdsTransregional(customParams);
        for (String taxtype : taxtypeList) {
            if (transregionalMap.containsKey(taxtype)) {
                List<String> transregionalList = transregionalMap.get(taxtype);
                if (transregionalList != null && transregionalList.contains("true")) {
                    this.getModel().setValue("transregional", "true");
                    return;
                }
            }
        }
    }
}
