/*
 * Backs the edit form for a land value-added tax prepayment ledger: it fills in the tax
 * organization on a new record, limits the project lookup to that organization, and, when the
 * project or period changes, rebuilds the entry rows from the project's clearing-unit room ledger.
 * When the project or either date changes, the code first fills the prepayment method and tax
 * flag, then reloads rows, then refreshes the jsyt options. That order matters because the row
 * build reads permethod and istax when it computes each row. Edits to a row's receivable or jsyt
 * recompute that row's downstream amounts. Save and submit roll the rows up into header totals,
 * and the reset operation rebuilds the rows.
 */
package kd.taxc.tcret.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.TdzzsPreService;

/**
 * 土地增值税预征台账编辑插件（tcret_tdzzs_pre_account）
 */
public class TdzzsPreEditPlugin  extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    /**
     * Field keys of the ledger form model, shared by the event handlers and lookup filtering
     * below.
     */
    public static final String ORG = "org";
    public static final String TDZZSPROJECT = "tdzzsproject";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String PERMETHOD = "permethod";
    public static final String ISTAX = "istax";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = this.getView().getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);

        BasedataEdit projectProperty = this.getView().getControl(TDZZSPROJECT);
        projectProperty.addBeforeF7SelectListener(this);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //1.获取组织
        String isChangingMainOrg = (String) this.getModel().getContextVariable("isChangingMainOrg");
        Long orgId = 0L;
        if (!Boolean.TRUE.toString().equals(isChangingMainOrg)) {
            FormShowParameter param = this.getView().getFormShowParameter();
            Object selectOrgId = param.getCustomParams().get("SELECT_ORG_ID");
            doSetTaxOrg(selectOrgId, RequestContext.get().getOrgId());
            //获取组织
            orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue(ORG)).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        } else {
            //切换
            String newOrgValue = (String) this.getModel().getContextVariable("newOrgValue");
            if (StringUtil.isNotEmpty(newOrgValue)) {
                orgId = Long.parseLong(newOrgValue);
            }
        }
        //证书授权检查
        boolean notAuthorize = LicenseCheckServiceHelper.check(orgId, getView(), getView().getFormShowParameter().getAppId());
        // When the license check reports no authorization, the org is cleared and the tax
        // master-data check is skipped.
        if (notAuthorize) {
            this.getModel().setValue(ORG,null);
            return;
        }

        //2.检查是否存在主档
        TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
        // The org is kept only when tax master data exists for it as a taxpayer; otherwise the
        // field is emptied and an error notice is shown.
        if (existByOrgId.getData()) {
            //3.赋值组织
            this.getModel().setValue(ORG,orgId);
        } else {
            this.getModel().setValue(ORG,null);
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TdzzsPreEditPlugin_0", "taxc-tcret", new Object[0]));
        }
    }

    public void afterBindData(EventObject e) {
        // The jsyt options are rebuilt before rows are shown so they match the bound project's
        // classification.
        setJsytComboItems();
        // 根据 swyt 设置行上 jsyt 是否可编辑
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryentity)) {
            for (int i = 0;i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                String swyt = dynamicObject.getString("swyt");
                // jsyt is editable only on rows whose swyt is "un_calc_state"; on other rows it
                // keeps the value copied from swyt when the row was built.
                this.getView().setEnable(Boolean.valueOf("un_calc_state".equals(swyt)),i, new String[]{"jsyt"});
            }
        }
        Boolean istax = (Boolean)this.getModel().getValue(ISTAX);
        // The jsyt column is shown only when istax is true.
        this.getView().setVisible(istax,"jsyt");
        this.getView().updateView("entryentity");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        if (TDZZSPROJECT.equals(name)) {
            //项目变更
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(newValue != null){
                initDate((DynamicObject)newValue);
            }else {
                this.getModel().setValue(STARTDATE,null);
                this.getModel().setValue(ENDDATE,null);
            }
            //计算预征方式、是否缴税
            setPerMethodAndIsTax();
            //带出台账明细
            loadRoomData();
            setJsytComboItems();
        } else if (STARTDATE.equals(name) || ENDDATE.equals(name)) {
            // A date is snapped to its period only when both org and project are set; otherwise
            // the check has already cleared the edited date.
            if (checkOrgAndProjectIsNull(name)) {
                resetDate(name,(Date)e.getChangeSet()[0].getNewValue());
            }
            //计算预征方式、是否缴税
            setPerMethodAndIsTax();
            //带出台账明细
            loadRoomData();
            setJsytComboItems();

        } else if ("bqysk".equals(name)) {
            //本期应收款变更后，重新计算计征预缴、本期预征应缴税额
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            BigDecimal bqysk = (BigDecimal)e.getChangeSet()[0].getNewValue();
            // An emptied receivable counts as zero, so the levy base and tax become zero rather
            // than failing.
            bqysk = Optional.ofNullable(bqysk).orElseGet(() -> BigDecimal.ZERO);

            String permethod = (String)this.getModel().getValue(PERMETHOD);
            // Without a project, an empty apply rate is passed to getJzyj.
            String applyrate = Optional.ofNullable((DynamicObject) this.getModel().getValue(TDZZSPROJECT)).map(s -> s.getString("applyrate")).orElseGet(() -> "");
            BigDecimal jzyj = TdzzsPreService.getJzyj(permethod, applyrate, bqysk);
            this.getModel().setValue("jzyj", jzyj, rowIndex);

            BigDecimal yzl = (BigDecimal) this.getModel().getValue("yzl", rowIndex);
            // Tax is the levy base times the rate, rounded to 2 places with mode 4
            // (BigDecimal.ROUND_HALF_UP). For example, 12345.67 × 0.03 = 370.3701 gives 370.37.
            this.getModel().setValue("bqyyjsj", jzyj.multiply(yzl).setScale(2, 4), rowIndex);

        } else if ("jsyt".equals(name)) {
            //jsyt变化，重新计算预征率、本期预征应缴税额
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue(); // 新的jsyt值
            // A new jsyt reloads the rate from the clearing unit using the row's swyt and the
            // chosen jsyt. A cleared jsyt sets the rate to zero, so the tax below becomes zero.
            if(newValue != null ){
                Date start = (Date)this.getModel().getValue(STARTDATE);
                Date end = (Date)this.getModel().getValue(ENDDATE);
                Boolean istax = (Boolean)this.getModel().getValue(ISTAX);
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                String swyt = entryentity.getString("swyt");

                Optional.ofNullable((DynamicObject) this.getModel().getValue(TDZZSPROJECT)).ifPresent(s -> {
                    // The clearing unit is loaded by the project's own id, as in loadRoomData.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(s.getLong("id")), "tdm_tdzzs_clearing_unit");
                    BigDecimal yzl = TdzzsPreService.getRate(dynamicObject, istax, start, end, swyt, (String)newValue);
                    this.getModel().setValue("yzl", yzl, rowIndex);
                });
            }else {
                this.getModel().setValue("yzl", BigDecimal.ZERO, rowIndex);
            }
            BigDecimal jzyj = (BigDecimal)this.getModel().getValue("jzyj",rowIndex);
            BigDecimal yzl = (BigDecimal)this.getModel().getValue("yzl",rowIndex);
            this.getModel().setValue("bqyyjsj", jzyj.multiply(yzl).setScale(2, 4), rowIndex);
        }
    }

    /**
     * Snaps the edited date to its payment period. Under "month", any day becomes that month's
     * first and last day. Under "season", it becomes that quarter's first and last day. For a null
     * date or any other deadline, the dates stay as entered.
     */
    private void resetDate(String name,Date date){
        DynamicObject tdzzsProject = (DynamicObject)this.getModel().getValue(TDZZSPROJECT);
        String paymentdeadline = Optional.ofNullable(tdzzsProject).map(s -> s.getString("paymentdeadline")).orElseGet(() -> "");
        if(date != null){
            if ("month".equals(paymentdeadline)) {
                //按月缴款：重置为所选日期所在月的首末日
                this.getModel().setValue(STARTDATE,DateUtils.getFirstDateOfMonth(date));
                this.getModel().setValue(ENDDATE,DateUtils.getLastDateOfMonth1(date));
                return;
            }
            if ("season".equals(paymentdeadline)) {
                //按季缴款：重置为所选日期所在季度的首末日
                this.getModel().setValue(STARTDATE,DateUtils.getFirstDateOfSeason(date));
                this.getModel().setValue(ENDDATE,DateUtils.getLastDateOfSeason(date));
                return;
            }
        }
    }

    /**
     * 根据项目的缴款期限，将日期设为上一个月或上一个季度
     *
     */
    public void initDate(DynamicObject tdzzsProject) {
        String limit = tdzzsProject.getString("paymentdeadline");
        if (limit.equals("month")) {
            // "month" uses the month before today, from its first day to its last.
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            this.getModel().setValue(STARTDATE,DateUtils.getFirstDateOfMonth(lastMonth));
            this.getModel().setValue(ENDDATE,DateUtils.getLastDateOfMonth2(lastMonth));
        } else if (limit.equals("season")) {
            Date currentFirstDateOfSeason = DateUtils.getFirstDateOfSeason(new Date());
            Date lastFirstDateOfSeason = DateUtils.addMonth(currentFirstDateOfSeason, -3);
            Date lastEndDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(lastFirstDateOfSeason));
            this.getModel().setValue(STARTDATE,lastFirstDateOfSeason);
            this.getModel().setValue(ENDDATE,lastEndDateOfSeason);
        }
    }

    private void loadRoomData() {
        //获取土增项目
        DynamicObject tdzzsProject = (DynamicObject)this.getModel().getValue(TDZZSPROJECT);
        // Rows are always cleared first, so a missing project, no matching rooms or no positive
        // receivable all leave an empty entry.
        this.getModel().deleteEntryData("entryentity");
        if(tdzzsProject == null){
            return;
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(tdzzsProject.getLong("id")), "tdm_tdzzs_clearing_unit");
        // 查询房间台账
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

        // A room is kept when its sbjd is "wsb" or "yyzsb", and its swyt is one of the three house
        // types or is "un_calc_state" with sftdyt "yes".
        entryentity = entryentity.stream().filter(s -> {
            boolean a = "wsb".equals(s.getString("sbjd")) || "yyzsb".equals(s.getString("sbjd"));
            boolean b = Lists.newArrayList("normal_house", "un_normal_house", "un_house").contains(s.getString("swyt"));
            boolean c = "un_calc_state".equals(s.getString("swyt")) && "yes".equals(s.getString("sftdyt"));
            return a && (b || c);
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));

        if(CollectionUtils.isEmpty(entryentity)){
            return;
        }

        // These header values must already reflect the current project and dates, which
        // setPerMethodAndIsTax ensures when it runs first.
        String permethod = (String)this.getModel().getValue(PERMETHOD);
        Boolean istax = (Boolean)this.getModel().getValue(ISTAX);
        Date start = (Date)this.getModel().getValue(STARTDATE);
        Date end = (Date)this.getModel().getValue(ENDDATE);

        for (DynamicObject object : entryentity) {
            String sbjd = object.getString("sbjd");
            if(!sbjd.equals("wsb") && !sbjd.equals("yyzsb")){
                continue;
            }
            //计算本期应收款:取额
            BigDecimal bqysk = TdzzsPreService.getAmount(object.getLong("roombasedata_id"), start, end);
            // Rooms whose receivable for the period is zero or negative get no row.
            if (bqysk.compareTo(BigDecimal.ZERO) <=0 ){

                continue;
            }
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("roombasedata",object.get("roombasedata"), index);
            this.getModel().setValue("xsyt",object.get("xsyt"), index);
            String swyt = object.getString("swyt");
            this.getModel().setValue("swyt",swyt, index);
            // jsyt starts equal to swyt, so the initial rate below passes the same usage for both
            // arguments.
            this.getModel().setValue("jsyt",swyt, index);
            // 设置带出的 bqysk 值
            this.getModel().setValue("bqysk", bqysk, index);

            // 新增行根据 swyt 设置 jsyt 是否可编辑
            this.getView().setEnable(Boolean.valueOf("un_calc_state".equals(swyt)),index, new String[]{"jsyt"});

            //计算：计征预缴
            BigDecimal jzyj = TdzzsPreService.getJzyj(permethod, dynamicObject.getString("applyrate"), bqysk);
            this.getModel().setValue("jzyj", jzyj ,index);
            // 根据条件计算
            BigDecimal yzl = TdzzsPreService.getRate(dynamicObject, istax, start, end, swyt, swyt);
            this.getModel().setValue("yzl",yzl, index);
            // Tax uses the same half-up, 2-decimal rounding as manual row edits, so built and
            // edited rows agree.
            this.getModel().setValue("bqyyjsj", jzyj.multiply(yzl).setScale(2, 4), index);

        }
        // Visibility follows the clearing unit's tdxsytsftscl flag, the same flag
        // setPerMethodAndIsTax copies into istax.
        this.getView().setVisible(dynamicObject.getBoolean("tdxsytsftscl"),"jsyt");
        this.getView().updateView("entryentity");
    }


    /**
     * 计算预征方式、是否缴税
     */
    private void setPerMethodAndIsTax(){
        // istax mirrors the project's tdxsytsftscl flag, or false without a project. permethod is
        // cleared when the project or start date is missing. Otherwise it takes yzjzyjqdff from
        // the first clearing unit that loadClearUnit matches for the project and dates, or null
        // when none matches.
        DynamicObject tdzzsProject = (DynamicObject)this.getModel().getValue(TDZZSPROJECT);
        Date start = (Date)this.getModel().getValue(STARTDATE);
        Date end = (Date)this.getModel().getValue(ENDDATE);

        // 是否缴税取自土地增值税项目
        Boolean tdxsytsftscl = Optional.ofNullable(tdzzsProject).map(s -> s.getBoolean("tdxsytsftscl")).orElseGet(() -> Boolean.FALSE);
        this.getModel().setValue(ISTAX,tdxsytsftscl);
        this.getView().setVisible(tdxsytsftscl,"jsyt");

        if(tdzzsProject == null || start == null){
            this.getModel().setValue(PERMETHOD,null);
            return;
        }

        Optional<DynamicObject> first = TdzzsPreService.loadClearUnit(tdzzsProject.getLong("id"), start, end);
        if(first.isPresent()){
            this.getModel().setValue(PERMETHOD, first.get().getString("yzjzyjqdff"));
        }else {
            this.getModel().setValue(PERMETHOD,null);
        }
    }

    private void setJsytComboItems() {
        DynamicObject object = (DynamicObject) this.getModel().getValue(TDZZSPROJECT);
        // Without a project, the classification defaults to "1", which keeps every option.
        String swqsytfl = Optional.ofNullable(object).map(s -> s.getString("swqsytfl")).orElseGet(() -> "1");
        ComboEdit comboEdit = getControl("jsyt");
        comboEdit.setComboItems(getJsytComboItem(swqsytfl));
    }

    private List<ComboItem> getJsytComboItem(String swqsytfl) {
        // Options come from the jsyt combo property in the tcret_tdzzs_pre_account metadata, so
        // the list follows the form definition. A classification of "0" drops "un_normal_house",
        // and any other value keeps all options.
        MainEntityType tcretTdzzsPreAccount = MetadataServiceHelper.getDataEntityType("tcret_tdzzs_pre_account");
        Map<String, IDataEntityProperty> allFields = tcretTdzzsPreAccount.getAllFields();
        ComboProp jsyt = (ComboProp) allFields.get("jsyt");
        List<ValueMapItem> comboItems = jsyt.getComboItems();
        List<ComboItem> collect = new ArrayList<>(16);
        if("0".equals(swqsytfl)){
            collect = comboItems.stream().filter(s -> !s.getValue().equals("un_normal_house"))
                    .map(s -> new ComboItem(s.getName(), s.getValue())).collect(Collectors.toList());
        }else {
            collect = comboItems.stream().map(s -> new ComboItem(s.getName(), s.getValue()))
                    .collect(Collectors.toList());
        }

        return collect;
    }


    /**
     * Returns TRUE only when both org and project are set. Otherwise it clears the named date
     * field, shows a tip, and returns FALSE.
     */
    public Boolean checkOrgAndProjectIsNull(String name){
        Object org = this.getModel().getValue(ORG);
        Object tdzzsproject = this.getModel().getValue(TDZZSPROJECT);
        if(org == null || tdzzsproject == null){
            this.getModel().setValue(name,null);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”及“土地增值税项目”。", "TdzzsPreEditPlugin_4", "taxc-tcret", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        //合计处理:本期应收款合计、本期预征应缴税额合计
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            this.getModel().setValue("bqysksum", this.getModel()
                    .getEntryEntity("entryentity").stream()
                    .map(s -> s.getBigDecimal("bqysk"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add));

            this.getModel().setValue("yyjsjsum", this.getModel()
                    .getEntryEntity("entryentity").stream()
                    .map(s -> s.getBigDecimal("bqyyjsj"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Reset rebuilds the rows from the current project and dates after the operation
        // completes, then reports success.
        if ("reset".equals(operateKey)) {
            loadRoomData();
            this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。", "TdzzsPreEditPlugin_5", "taxc-tcret", new Object[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The project lookup is refused with an error until an org is chosen. After that, only
        // projects whose taxorg equals the selected org's id are listed. The org lookup passes
        // through unchanged.
        if (TDZZSPROJECT.equals(name)) {
            Object value = this.getModel().getValue(ORG);
            if (value == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TdzzsPreEditPlugin_6", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("taxorg","=",((DynamicObject)value).getLong("id"));
            qFilters.add(filter);
            return;
        }

    }

    /**
     * An explicitly selected org wins. Otherwise OrgCheckUtil picks a default from the given org
     * id and the current user, and the field is left as is when that yields null.
     */
    public void doSetTaxOrg(Object selectOrgId, Long orgId) {
        if (selectOrgId != null) {
            this.getModel().setValue(ORG,selectOrgId);
        } else {
            long currUserId = RequestContext.get().getCurrUserId();
            Long orgid = OrgCheckUtil.setDefaultOrg(orgId, currUserId, this.getView());
            if (orgid != null) {
                this.getModel().setValue(ORG, orgid);
            }

        }
    }



}
