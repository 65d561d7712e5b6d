/*
 * Collects pollution tax-source rows for one tax organisation and tax month across up to six tabs,
 * which the comma-separated "type" value turns on. Each tab holds an inner form opened in its
 * container, and that form's page id is cached under "loadtb-<tab>"; saving, staging and close
 * checks all read entry rows back through those ids. Saving validates each selected tab in tabKeys
 * order through tabDispatch and gathers records into one collection. It then saves them and
 * deletes the staged rows for the org and month in one transaction. Staging skips validation,
 * deletes the earlier staged rows first, then saves the rows and a header record. The page cache
 * keys OLDTYPE, CHANGED_TYPE, "close" and "code_close" tie the confirm dialogs to property changes
 * and to closing.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * Registered in registerListener for the "tabap" tab control and the "toolbara" toolbar;
 * tabSelected is empty, so switching tabs loads nothing by itself.
 */
public class HbsTaxSourceInfoFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log LOGGER = LogFactory.getLog(HbsTaxSourceInfoFormPlugin.class);

    private static final String TABAP = "tabap";
    /**
     * Serves as the callback id of the type-change confirm dialog and also as a page cache key.
     * Its value "1" marks that the old type was just restored after the user cancelled.
     */
    private static final String CHANGED_TYPE = "changed_type";
    /**
     * Page cache key for the type value before an unchecking change. showConfirmDialog stores it,
     * and it is put back when the user cancels or when setTab finds type null.
     */
    private static final String OLDTYPE = "OLDTYPE";
    /**
     * Field keys checked per tab: each *_MUSTINPUT list goes to HbsUtils.checkMustinput and each
     * *_BIGTHANZERO list to HbsUtils.checkBigThanZero with the "may not be negative" message. The
     * numbers in the names follow the tab order first to six.
     */
    private static final List<String> ONE_MUSTINPUT = Lists.newArrayList("fqfspfl", "scndz", "ydndz", "zgndz", "wrwpfl", "wrwdlz", "dwse");
    private static final List<String> SIX_MUSTINPUT = Lists.newArrayList("constructionarea", "characteristiccoefficien", "dwse");
    private static final List<String> TWO_MUSTINPUT = Lists.newArrayList("wrwdw", "jsjcdw", "jsjc", "syxs", "wrwdlz", "dwse");
    private static final List<String> THIRD_MUSTINPUT = Lists.newArrayList("wrwpfl", "wrwdlz", "dwse");
    private static final List<String> ONE_BIGTHANZERO = Lists.newArrayList("fqfspfl", "scndz", "ydndz", "zgndz", "wrwpfl", "bzndz", "bqyjse");
    private static final List<String> TWO_BIGTHANZERO = Lists.newArrayList("jsjc", "bzndz", "cwxs", "pwxs", "bqyjse");
    private static final List<String> THIRD_BIGTHANZERO = Lists.newArrayList("wrwpfl", "bzndz", "bqyjse");
    private static final List<String> FOURTH_MUSTINPUT = Lists.newArrayList("fqfspfl", "wrwpfl", "dwse", "sdcbbs");
    private static final List<String> FOURTH_BIGTHANZERO = Lists.newArrayList("fqfspfl", "wrwpfl", "bzndz", "bqyjse");
    private static final List<String> FIVE_MUSTINPUT = Lists.newArrayList("qcwrwdw", "tzl", "qcpwxs", "dwse");
    private static final List<String> FIVE_BIGTHANZERO = Lists.newArrayList("qcpwxs", "bqyjse");
    /**
     * Checked with the "must be greater than 0" message by tabs one, two, three and six; tabs four
     * and five pass inline lists that add "sdcbbs" or "qcpwxs".
     */
    private static final List<String> MUST_BIGTHANZERO = Lists.newArrayList("wrwdlz", "dwse");
    private static final List<String> SIX_BIGTHANZERO = Lists.newArrayList("constructionarea", "dustgenerationcoefficie", "reductioncoefficient", "characteristiccoefficien");


    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom params from the opener decide the setup: "orgid", "status" or "statusTest", and
        // for staged data also "month" and "type".
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object orgid = customParams.get("orgid");
        // "status" wins when present, otherwise "statusTest" is used; itemClick, confirmCallBack
        // and closeView resolve it the same way.
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");

        if (orgid != null && !"".equals(orgid)) {
            if (status != null && "batchnew".equals(status)) {
                String orgId = String.valueOf(orgid);
                // Each check is called with true, and the first one returning true ends setup
                // here. In that case org is never set and neither setTab nor showTab runs, so
                // every tab stays as the form opened it.
                if (OrgCheckUtil.orgEnable(this.getView(), Long.valueOf(orgId), true)
                        || OrgCheckUtil.checkTaxcMainEnable(this.getView(), orgId, true)
                        || OrgCheckUtil.isTaxPayerAuth(this.getView(), orgId, true)
                        || OrgCheckUtil.taxCategoryEnable(orgId, this.getView(), "tcret", "hjbhs", true)) {
                    return;
                }
                this.getModel().setValue("org", orgid);
                // Fills taxmonth with the month after the org's latest collected record, or clears
                // it when there is none.
                monthLinkage((String) orgid);
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org != null) {
                    Long orgid1 = (Long) org.get("id");
                    Date taxmonth = (Date) getModel().getValue("taxmonth");
                    if (taxmonth != null) {
                        QFilter orgFilter = new QFilter("org", "=", orgid1);
                        QFilter taxPeriodFilter = new QFilter("month", "=", taxmonth);
                        // Looks for staged rows for this org and month. If any exist, an error is
                        // shown, but org and month keep their values and the tabs are still shown
                        // below.
                        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_airwater_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
                        if (dynamicObjectCollection.size() != 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("当前组织属期已存在暂存数据，请切换组织属期或编辑暂存数据。",
                                    "HbsTaxSourceInfoFormPlugin_24", "taxc-tcret", new Object[0]));
                            this.getModel().setValue("org", orgid);
                            this.getModel().setValue("taxmonth", taxmonth);
                        }
                    }
                }
            }

            // Reopens staged data: org, month and type come from the params, and org and month are
            // locked so the staged key cannot be changed.
            if (status != null && "temporarystorage".equals(status)) {
                Object month = customParams.get("month");
                Object type = customParams.get("type");
                this.getModel().setValue("org", orgid);
                this.getModel().setValue("taxmonth", month);
                this.getModel().setValue("type", type);
                this.getView().setEnable(false, "org");
                this.getView().setEnable(false, "taxmonth");
            }
            // setTab fixes tab visibility first, then showTab opens the inner pages and selects
            // the first one.
            setTab();
            showTab();
        } else {
            setTab();
            showTab();
        }
    }

    /**
     * 设置页签显隐
     */
    private void setTab() {
        // Hides all six tabs and then shows only those named in type, so a tab left out of type
        // stays hidden even if its page was loaded before.
        this.getView().setVisible(false, "first", "second", "third", "fourth", "five", "six");
        String types = (String) getModel().getValue("type");
        // A null type puts back the value cached under OLDTYPE and shows a tip that at least one
        // item must be chosen. It returns with every tab hidden.
        if (types == null) {
            this.getModel().setValue("type", getPageCache().get(OLDTYPE));
            this.getView().showTipNotification(ResManager.loadKDString("“申报的污染物种类及其计算方法”至少选择一项。",
                    "HbsTaxSourceInfoFormPlugin_37", "taxc-tcret", new Object[0]));
            return;
        }
        // Every comma-separated part is made visible as a control key. Java split keeps a leading
        // empty part, so ",first,third" gives "", "first" and "third".
        String[] typeList = types.split(",");

        for (String type : typeList) {
            this.getView().setVisible(true, type);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles three toolbar keys: "quit", "save" and "temporarystorage". Any exception thrown
        // below is caught at the end of this method and shown as an error.
        String itemKey = evt.getItemKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        customParams.get("pkid");
        try {
            if ("quit".equals(itemKey)) {
                // Goes through close(null): the unsaved-changes prompt can still appear, but there
                // is no close event to cancel.
                this.close(null);
            }
            if ("save".equals(itemKey)) {
                IDataModel model = this.getView().getModel();
                DynamicObject org = (DynamicObject) model.getValue("org");
                // The save is refused when the org is not a valid tax main body; a null org skips
                // this check.
                if (org != null && !(TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"))).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                            "HbsTaxSourceInfoFormPlugin_0", "taxc-tcret", new Object[0]));
                    return;
                }
                Object taxMonth = model.getValue("taxmonth");
                String type = (String) model.getValue("type");
                // errorMesge and needAdd are shared by all tab handlers, so messages and records
                // from the tabs checked so far pile up in them.
                List<String> errorMesge = Lists.newArrayList();
                DynamicObjectCollection needAdd = new DynamicObjectCollection();
                //分录校验
                for (String tabKey : tabKeys) {
                    // contains is a substring test, and no tab key is a substring of another. Each
                    // key therefore matches only when that tab is named in type, and tabs run in
                    // tabKeys order.
                    if (type.contains(tabKey)) {
                        boolean hasError = tabDispatch(tabKey, org, taxMonth, errorMesge, needAdd);
                        // The first tab that reports errors ends the save. Later tabs go
                        // unchecked, and records already gathered in needAdd are dropped unsaved.
                        if (hasError) return;
                    }
                }

                // With no records gathered, nothing is written, but the view is still closed
                // below.
                if (!CollectionUtils.isEmpty(needAdd)) {
                    try (TXHandle handle = TX.required()) {
                        try {
                            List<String> billnos = needAdd.stream().map(s -> s.getString("billno")).collect(Collectors.toList());
                            // One operation log entry per bill number is written before the save,
                            // inside the transaction.
                            recordOperatorLog(billnos);

                            // Saves the validated records and then deletes the staged rows for the
                            // same org and month, all in one transaction. A failure marks it for
                            // rollback and rethrows, so the outer catch shows the error and the
                            // view stays open.
                            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));

                            // 根据 org 和 taxMonth 删除 tdm_airwater_tp 和 tdm_pollute_airwater_tp 的数据
                            // 删除 tdm_airwater_tp 表的数据
                            QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                            QFilter taxPeriodFilter = new QFilter("month", "=", taxMonth);
                            DeleteServiceHelper.delete("tdm_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});

                            // 删除 tdm_pollute_airwater_tp 表的数据
                            DeleteServiceHelper.delete("tdm_pollute_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});

                        } catch (Exception e1) {
                            handle.markRollback();
                            throw new RuntimeException(e1);
                        }
                    }
                }
                // closeView sets "code_close", so beforeClosed does not prompt about unsaved
                // changes again.
                this.closeView();
            }

            //暂存保存
            if ("temporarystorage".equals(itemKey)) {
                // Staging does no field validation; it only requires org, month and at least one
                // row on some loaded tab.
                IDataModel model = this.getView().getModel();
                DynamicObject org = (DynamicObject) model.getValue("org");
                Object taxMonth = model.getValue("taxmonth");
                Object type = model.getValue("type");

                DynamicObjectCollection needAdd = new DynamicObjectCollection();
                boolean emptyEntryentity = true;


                // A type of just ",," is treated as no type chosen, alongside a missing org or
                // month.
                if (org == null || taxMonth == null || ",,".equals(type)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("暂存失败：税务组织、税款所属月份为空，或当前组织属期不存在需要采集的数据。",
                            "HbsTaxSourceInfoFormPlugin_21", "taxc-tcret", new Object[0]));
                    return;
                }
                //第一页
                {
                    //拿到id
                    String firstPageId = this.getPageCache().get("loadtb-first");
                    IFormView firstView = this.getView().getView(firstPageId);

                    if (firstView != null) {
                        DynamicObjectCollection entryentity = firstView.getModel().getEntryEntity("entryentity");
                        if (!CollectionUtils.isEmpty(entryentity)) {
                            for (DynamicObject entry : entryentity) {
                                // entryToObject3 builds the shared part of each record from the
                                // row, org, month and status. The save path uses entryToObject,
                                // which takes no status.
                                DynamicObject dynamicObject = HbsUtils.entryToObject3(entry, org, taxMonth, status);

                                //分录自己的
                                dynamicObject.set("execstandard", entry.get("execstandard"));
                                dynamicObject.set("bzndz", entry.get("bzndz"));
                                // Entry and record field names differ here: "fqfspfl" goes into
                                // "emissions" and "ydndz" into "yjndz", the same mapping
                                // firstEntryHandle uses.
                                dynamicObject.set("emissions", entry.get("fqfspfl"));
                                dynamicObject.set("scndz", entry.get("scndz"));
                                dynamicObject.set("yjndz", entry.get("ydndz"));
                                dynamicObject.set("zgndz", entry.get("zgndz"));
                                // "templatefrom" stores the tab number 1 to 6, so each record can
                                // be traced back to the tab it came from.
                                dynamicObject.set("templatefrom", "1");
                                needAdd.add(dynamicObject);

                                emptyEntryentity = false;
                            }
                        }
                    }
                }


                //第二页
                String secondPageId = this.getPageCache().get("loadtb-second");
                // Tab two copies the same fields that twoEntryHandle copies on save.
                IFormView secondView = this.getView().getView(secondPageId);

                //拿到id
                if (secondView != null) {
                    DynamicObjectCollection entryentity = secondView.getModel().getEntryEntity("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dynamicObject = HbsUtils.entryToObject3(entry, org, taxMonth, status);

                            //分录自己的
                            dynamicObject.set("execstandard", entry.get("execstandard"));
                            dynamicObject.set("bzndz", entry.get("bzndz"));
                            dynamicObject.set("wrwdw", entry.get("wrwdw"));
                            dynamicObject.set("jsjcdw", entry.get("jsjcdw"));
                            dynamicObject.set("jsjc", entry.get("jsjc"));
                            dynamicObject.set("syxs", entry.get("syxs"));
                            dynamicObject.set("wrwpfl", entry.get("wrwpfl"));
                            dynamicObject.set("cwxs", entry.get("cwxs"));
                            dynamicObject.set("pwxs", entry.get("pwxs"));
                            dynamicObject.set("hsz", entry.get("hsz"));
                            dynamicObject.set("templatefrom", "2");
                            needAdd.add(dynamicObject);

                            emptyEntryentity = false;
                        }
                    }
                }


                //第三页
                String thirdPageId = this.getPageCache().get("loadtb-third");
                // Tab three adds only execstandard and bzndz to the shared fields.
                IFormView thirdView = this.getView().getView(thirdPageId);
                //拿到id
                if (thirdView != null) {
                    DynamicObjectCollection entryentity = thirdView.getModel().getEntryEntity("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dynamicObject = HbsUtils.entryToObject3(entry, org, taxMonth, status);

                            //分录自己的
                            dynamicObject.set("execstandard", entry.get("execstandard"));
                            dynamicObject.set("bzndz", entry.get("bzndz"));
                            dynamicObject.set("templatefrom", "3");
                            needAdd.add(dynamicObject);
                            emptyEntryentity = false;
                        }
                    }
                }


                //第四页
                String fourthPageId = this.getPageCache().get("loadtb-fourth");
                // Tab four copies fqfspfl into "emissions" plus sdcbbs, as fourEntryHandle does.
                IFormView fourthView = this.getView().getView(fourthPageId);
                //拿到id
                if (fourthView != null) {
                    DynamicObjectCollection entryentity = fourthView.getModel().getEntryEntity("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dynamicObject = HbsUtils.entryToObject3(entry, org, taxMonth, status);

                            //分录自己的
                            dynamicObject.set("execstandard", entry.get("execstandard"));
                            dynamicObject.set("bzndz", entry.get("bzndz"));
                            dynamicObject.set("emissions", entry.get("fqfspfl"));
                            dynamicObject.set("sdcbbs", entry.get("sdcbbs"));
                            dynamicObject.set("templatefrom", "4");
                            needAdd.add(dynamicObject);
                            emptyEntryentity = false;
                        }
                    }
                }

                //第五页
                String fivePageId = this.getPageCache().get("loadtb-five");
                // Tab five carries no execstandard or bzndz, only its own three fields.
                IFormView fiveView = this.getView().getView(fivePageId);
                //拿到id
                if (fiveView != null) {
                    DynamicObjectCollection entryentity = fiveView.getModel().getEntryEntity("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dynamicObject = HbsUtils.entryToObject3(entry, org, taxMonth, status);

                            //分录自己的
                            dynamicObject.set("qcwrwdw", entry.get("qcwrwdw"));
                            dynamicObject.set("qcpwxs", entry.get("qcpwxs"));
                            dynamicObject.set("tzl", entry.get("tzl"));
                            dynamicObject.set("templatefrom", "5");
                            needAdd.add(dynamicObject);
                            emptyEntryentity = false;
                        }
                    }
                }

                //第六页
                String sixPageId = this.getPageCache().get("loadtb-six");
                // Tab six copies its four coefficient fields. Unlike sixEntryHandle, it does not
                // copy qcwrwdw here.
                IFormView sixView = this.getView().getView(sixPageId);
                //拿到id
                if (sixView != null) {
                    DynamicObjectCollection entryentity = sixView.getModel().getEntryEntity("entryentity");
                    if (!CollectionUtils.isEmpty(entryentity)) {
                        for (DynamicObject entry : entryentity) {
                            DynamicObject dynamicObject = HbsUtils.entryToObject3(entry, org, taxMonth, status);

                            //分录自己的
                            dynamicObject.set("constructionarea", entry.get("constructionarea"));
                            dynamicObject.set("dustgenerationcoefficie", entry.get("dustgenerationcoefficie"));
                            dynamicObject.set("reductioncoefficient", entry.get("reductioncoefficient"));
                            dynamicObject.set("characteristiccoefficien", entry.get("characteristiccoefficien"));
                            dynamicObject.set("templatefrom", "6");
                            needAdd.add(dynamicObject);
                            emptyEntryentity = false;
                        }
                    }
                }

                // Still true only when no loaded tab had a single row, so nothing would be staged.
                if (emptyEntryentity) {
                    this.getView().showErrorNotification(ResManager.loadKDString("暂存失败：当前组织属期申报类型不存在需要采集的数据。",
                            "HbsTaxSourceInfoFormPlugin_36", "taxc-tcret", new Object[0]));
                    return;
                }
                if (!CollectionUtils.isEmpty(needAdd)) {
                    try (TXHandle handle = TX.required()) {
                        try {
                            // 根据 org 和 taxMonth 删除 tdm_airwater_tp 和 tdm_pollute_airwater_tp 的数据
                            // 删除 tdm_airwater_tp 表的数据
                            QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                            QFilter taxPeriodFilter = new QFilter("month", "=", taxMonth);
                            // Deleting before saving makes a second staging for the same org and
                            // month replace the earlier staged rows instead of adding to them.
                            DeleteServiceHelper.delete("tdm_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});

                            // 删除 tdm_pollute_airwater_tp 表的数据
                            DeleteServiceHelper.delete("tdm_pollute_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});

                            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));

                            // A header record for org, month and the current type is saved with
                            // the rows in the same transaction.
                            DynamicObject dynamicObject = HbsUtils.saveToObject(org,
                                    taxMonth,
                                    getModel().getDataEntity().getString("type"));
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});


                        } catch (Exception e1) {
                            handle.markRollback();
                            throw new RuntimeException(e1);
                        }
                    }
                    // The success notice and the operation log are reached only when the
                    // transaction block finished without an exception.
                    this.getView().showSuccessNotification(ResManager.loadKDString("暂存成功。", "HbsTaxSourceInfoFormPlugin_22", "taxc-tcret", new Object[0]));

                    String operateName = ResManager.loadKDString("暂存", "YhsTaxSourceGatherFormPlugin_5",
                            "taxc-tcret", new Object[0]);
                    String operateDescription = ResManager.loadKDString("大气和水污染物采集暂存成功。", "YhsTaxSourceGatherFormPlugin_6",
                            "taxc-tcret", new Object[0]);
                    OperatorDialogUtils.operateDialog("ccxws", "tdm_pollution_air_water", operateName, operateDescription);


                }
                // Marks the data as staged, so close() lets the form close without asking about
                // unsaved changes.
                this.getPageCache().put("close", "true");
            }

        } catch (Exception e) {
            // Any failure in a toolbar action ends here, including a rolled-back save: the user
            // sees the error and it is logged.
            this.getView().showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
            LOGGER.error(e);
        }
    }

    /**
     * Tab six runs a single validation pass that includes checkOnlyOne; the other tabs defer it to
     * a second pass. Returns true after showing errors, false otherwise, including when the page
     * is not open or has no rows.
     */
    private boolean sixEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        //第六页
        String fivePageId = this.getPageCache().get("loadtb-six");
        IFormView sixView = this.getView().getView(fivePageId);
        //拿到id
        if (sixView != null) {
            DynamicObjectCollection entryentity = sixView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentity)) {
                for (DynamicObject dynamicObject : entryentity) {
                    // Each HbsUtils check gets the shared error list and a message template whose
                    // %s is the row position.
                    HbsUtils.checkMustinput(SIX_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：请按要求填写",
                            "HbsTaxSourceInfoFormPlugin_31", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(SIX_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：以下字段不可为负数",
                            "HbsTaxSourceInfoFormPlugin_32", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：以下字段录入的值需要大于0",
                            "HbsTaxSourceInfoFormPlugin_33", "taxc-tcret", new Object[0]));
                    // Checks this row against the org id and month with checkOnlyOne; it runs in
                    // the same pass as the field checks.
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：", "HbsTaxSourceInfoFormPlugin_34", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    // The checkMustinput overload that takes only the list turns the collected
                    // messages into one notification text.
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentity) {
                    //明细主体
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    //分录自己的
                    dynamicObject.set("constructionarea", entry.get("constructionarea"));
                    dynamicObject.set("dustgenerationcoefficie", entry.get("dustgenerationcoefficie"));
                    dynamicObject.set("reductioncoefficient", entry.get("reductioncoefficient"));
                    dynamicObject.set("characteristiccoefficien", entry.get("characteristiccoefficien"));
                    // Tab six also copies qcwrwdw into the record on save.
                    dynamicObject.set("qcwrwdw", entry.get("qcwrwdw"));
                    dynamicObject.set("templatefrom", "6");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Validates tab five in two passes. Field checks run first, and checkJmxzDm and checkOnlyOne
     * run only when no errors were collected, so a row with missing fields never reaches those
     * checks.
     */
    private boolean fiveEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        //第五页
        String fivePageId = this.getPageCache().get("loadtb-five");
        IFormView fiveView = this.getView().getView(fivePageId);
        //拿到id
        if (fiveView != null) {
            DynamicObjectCollection entryentityFive = fiveView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityFive)) {
                for (DynamicObject dynamicObject : entryentityFive) {
                    HbsUtils.checkMustinput(FIVE_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("“禽畜养殖业、小型企业和第三产业-抽样测算法”第%s行：请按要求填写。",
                            "HbsTaxSourceInfoFormPlugin_17", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(FIVE_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“禽畜养殖业、小型企业和第三产业-抽样测算法”：以下字段不可为负数。",
                            "HbsTaxSourceInfoFormPlugin_18", "taxc-tcret", new Object[0]));
                    // Inline list: the MUST_BIGTHANZERO fields plus qcpwxs get the "greater than
                    // 0" message.
                    HbsUtils.checkBigThanZero(Lists.newArrayList("wrwdlz", "dwse", "qcpwxs"), dynamicObject, errorMesge, ResManager.loadKDString("“禽畜养殖业、小型企业和第三产业-抽样测算法”第%s行：以下字段录入的值需要大于0。",
                            "HbsTaxSourceInfoFormPlugin_19", "taxc-tcret", new Object[0]));
                    HbsUtils.checkWrwdlz(dynamicObject, errorMesge, ResManager.loadKDString("“禽畜养殖业、小型企业和第三产业-抽样测算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_20", "taxc-tcret", new Object[0]));
                }
                // errorMesge may already hold messages from an earlier tab, but an earlier tab
                // with errors returns first, so here the list holds only this tab's messages.
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject dynamicObject : entryentityFive) {
                    // Second pass: checkJmxzDm gets the org id and the code "2" (tab one passes
                    // "1" and tab three "3"), then checkOnlyOne checks the row against the org id
                    // and month.
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "2", ResManager.loadKDString("“禽畜养殖业、小型企业和第三产业-抽样测算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_20", "taxc-tcret", new Object[0]));
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("“禽畜养殖业、小型企业和第三产业-抽样测算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_20", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentityFive) {
                    //明细主体
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);

                    //分录自己的
                    dynamicObject.set("qcwrwdw", entry.get("qcwrwdw"));
                    dynamicObject.set("qcpwxs", entry.get("qcpwxs"));
                    dynamicObject.set("tzl", entry.get("tzl"));
                    dynamicObject.set("templatefrom", "5");
                    needAdd.add(dynamicObject);

                }
            }
        }
        return false;
    }

    /**
     * Validates tab four with the same two-pass flow as tab five and passes "2" to checkJmxzDm.
     */
    private boolean fourEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        //第四页
        String fourthPageId = this.getPageCache().get("loadtb-fourth");
        IFormView fourthView = this.getView().getView(fourthPageId);
        //拿到id
        if (fourthView != null) {
            DynamicObjectCollection entryentityFourth = fourthView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityFourth)) {
                for (DynamicObject dynamicObject : entryentityFourth) {
                    HbsUtils.checkMustinput(FOURTH_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("“PH值、色度、大肠菌群数、余氯量水污染物”第%s行：请按要求填写。",
                            "HbsTaxSourceInfoFormPlugin_13", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(FOURTH_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“PH值、色度、大肠菌群数、余氯量水污染物”：以下字段不可为负数。",
                            "HbsTaxSourceInfoFormPlugin_14", "taxc-tcret", new Object[0]));
                    // Inline list: the MUST_BIGTHANZERO fields plus sdcbbs get the "greater than
                    // 0" message.
                    HbsUtils.checkBigThanZero(Lists.newArrayList("wrwdlz", "dwse", "sdcbbs"), dynamicObject, errorMesge, ResManager.loadKDString("“PH值、色度、大肠菌群数、余氯量水污染物”第%s行：以下字段录入的值需要大于0。",
                            "HbsTaxSourceInfoFormPlugin_15", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject dynamicObject : entryentityFourth) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "2", ResManager.loadKDString("“PH值、色度、大肠菌群数、余氯量水污染物”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_16", "taxc-tcret", new Object[0]));
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("“PH值、色度、大肠菌群数、余氯量水污染物”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_16", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentityFourth) {
                    //明细主体
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    //分录自己的
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    // The entry's fqfspfl is stored as "emissions", as on tab one.
                    dynamicObject.set("emissions", entry.get("fqfspfl"));
                    dynamicObject.set("sdcbbs", entry.get("sdcbbs"));
                    dynamicObject.set("templatefrom", "4");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Validates tab three in two passes; it is the only tab that passes "3" to checkJmxzDm.
     */
    private boolean thirdEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        //第三页
        String thirdPageId = this.getPageCache().get("loadtb-third");
        IFormView thirdView = this.getView().getView(thirdPageId);
        //拿到id
        if (thirdView != null) {
            DynamicObjectCollection entryentityThird = thirdView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityThird)) {
                for (DynamicObject dynamicObject : entryentityThird) {
                    HbsUtils.checkMustinput(THIRD_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-物料衡算法”第%s行：请按要求填写。",
                            "HbsTaxSourceInfoFormPlugin_9", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(THIRD_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-物料衡算法”第%s行：以下字段不可为负数。",
                            "HbsTaxSourceInfoFormPlugin_10", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-物料衡算法”第%s行：以下字段录入的值需要大于0。",
                            "HbsTaxSourceInfoFormPlugin_11", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject dynamicObject : entryentityThird) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "3", ResManager.loadKDString("“一类水、二类水、大气污染物-物料衡算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_12", "taxc-tcret", new Object[0]));
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-物料衡算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_12", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentityThird) {
                    //明细主体
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    //分录自己的
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("templatefrom", "3");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Validates tab two in two passes, passing "2" to checkJmxzDm. It copies the largest set of
     * row fields into each record.
     */
    private boolean twoEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        //第二页
        String secondPageId = this.getPageCache().get("loadtb-second");
        IFormView secondView = this.getView().getView(secondPageId);
        //拿到id
        if (secondView != null) {
            DynamicObjectCollection entryentitySecond = secondView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentitySecond)) {
                for (DynamicObject dynamicObject : entryentitySecond) {
                    HbsUtils.checkMustinput(TWO_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-产排污系数法”第%s行：请按要求填写。",
                            "HbsTaxSourceInfoFormPlugin_5", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(TWO_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-产排污系数法”第%s行：以下字段不可为负数。",
                            "HbsTaxSourceInfoFormPlugin_6", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-产排污系数法”第%s行：以下字段录入的值需要大于0。",
                            "HbsTaxSourceInfoFormPlugin_7", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject dynamicObject : entryentitySecond) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "2", ResManager.loadKDString("“一类水、二类水、大气污染物-产排污系数法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_8", "taxc-tcret", new Object[0]));
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-产排污系数法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_8", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentitySecond) {
                    //明细主体
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);

                    //分录自己的
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("wrwdw", entry.get("wrwdw"));
                    dynamicObject.set("jsjcdw", entry.get("jsjcdw"));
                    dynamicObject.set("jsjc", entry.get("jsjc"));
                    dynamicObject.set("syxs", entry.get("syxs"));
                    dynamicObject.set("wrwpfl", entry.get("wrwpfl"));
                    dynamicObject.set("cwxs", entry.get("cwxs"));
                    dynamicObject.set("pwxs", entry.get("pwxs"));
                    dynamicObject.set("hsz", entry.get("hsz"));
                    dynamicObject.set("templatefrom", "2");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Validates tab one in two passes, passing "1" to checkJmxzDm, and maps fqfspfl to "emissions"
     * and ydndz to "yjndz".
     */
    private boolean firstEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        //第一页
        String firstPageId = this.getPageCache().get("loadtb-first");
        IFormView firstView = this.getView().getView(firstPageId);
        //拿到id
        if (firstView != null) {
            DynamicObjectCollection entryentityOne = firstView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityOne)) {
                for (DynamicObject dynamicObject : entryentityOne) {
                    HbsUtils.checkMustinput(ONE_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-监测计算法”第%s行：请按要求填写。",
                            "HbsTaxSourceInfoFormPlugin_1", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(ONE_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-监测计算法”第%s行：以下字段不可为负数。",
                            "HbsTaxSourceInfoFormPlugin_2", "taxc-tcret", new Object[0]));
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("“页签1一类水、二类水、大气污染物-监测计算法”第%s行：以下字段录入的值需要大于0。",
                            "HbsTaxSourceInfoFormPlugin_3", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject dynamicObject : entryentityOne) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "1", ResManager.loadKDString("“一类水、二类水、大气污染物-监测计算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_4", "taxc-tcret", new Object[0]));
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("“一类水、二类水、大气污染物-监测计算法”第%s行。",
                            "HbsTaxSourceInfoFormPlugin_4", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentityOne) {
                    //明细主体
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);

                    //分录自己的
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("emissions", entry.get("fqfspfl"));
                    dynamicObject.set("scndz", entry.get("scndz"));
                    dynamicObject.set("yjndz", entry.get("ydndz"));
                    dynamicObject.set("zgndz", entry.get("zgndz"));
                    dynamicObject.set("templatefrom", "1");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Sends a tab key to its handler; an unknown key reports no error and adds nothing.
     */
    private boolean tabDispatch(String tabKey, DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        switch (tabKey) {
            case "first":
                return firstEntryHandle(org, taxMonth, errorMesge, needAdd);
            case "second":
                return twoEntryHandle(org, taxMonth, errorMesge, needAdd);
            case "third":
                return thirdEntryHandle(org, taxMonth, errorMesge, needAdd);
            case "fourth":
                return fourEntryHandle(org, taxMonth, errorMesge, needAdd);
            case "five":
                return fiveEntryHandle(org, taxMonth, errorMesge, needAdd);
            case "six":
                return sixEntryHandle(org, taxMonth, errorMesge, needAdd);
            default:
                return false;
        }
    }


    /**
     * Reports unsaved edits: true when type is null, or when any tab named in type has an open
     * inner page whose model reports changed data. For ",first,third" it checks the pages cached
     * under "loadtb-first" and "loadtb-third"; an empty part is skipped.
     */
    private boolean haveChange() {
        String type1 = this.getModel().getDataEntity().getString("type");
        if (type1 != null) {
            String[] split = type1.split(",");
            for (String name : split) {
                if (StringUtils.isNotEmpty(name)) {
                    // The tab's inner page is the view stored under "loadtb-<tab>".
                    IFormView page = this.getView().getView(getPageCache().get("loadtb-" + name));
                    if (page != null && page.getModel().getDataChanged()) return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        String callBackId = e.getCallBackId();
        if ("bar_cancel".equals(callBackId)) {
            // Only Yes leaves the form; any other answer keeps it open for editing.
            if (e.getResult() == MessageBoxResult.Yes) {
                closeView();
            }
        }

        if (CHANGED_TYPE.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                // Confirming an unchecking change re-runs setTab, which hides the tabs no longer
                // in type.
                setTab();
            } else {
                // On cancel, the flag is set before type is restored, so propertyChanged's type
                // branch can swallow the restoring change without reloading pages.
                getPageCache().put(CHANGED_TYPE, "1");
                this.getModel().setValue("type", getPageCache().get(OLDTYPE));
                return;
            }
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab listener must be added here, together with the "toolbara" item listeners, for
        // the form's event handlers to be called.
        addTabSelectListener(this, new String[]{TABAP});
        // 工具栏按钮点击事件
        addItemClickListeners("toolbara");
    }

    /**
     * Adds the listener to every named control that exists; a missing control is skipped, not
     * reported.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        Tab tab = null;
        int i = 0;
        for (int len = tabName.length; i < len; i++) {
            tab = (Tab) getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * This order drives validation on save, and the values are also the tab and container keys
     * that showPage uses.
     */
    private static final String[] tabKeys = {"first", "second", "third", "fourth", "five", "six"};

    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Maps a tab key to the inner form shown in that tab's container; blank or unknown keys do
     * nothing.
     */
    private void showPage(String tabKey) {
        if (StringUtils.isEmpty(tabKey)) return;
        switch (tabKey) {
            case "first":
                showFormInnerTabPage("tcret_one_air_jcjsf", tabKey);
                break;
            case "second":
                showFormInnerTabPage("tcret_two_air_cpwxsf", tabKey);
                break;
            case "third":
                showFormInnerTabPage("tcret_third_air_wlhsf", tabKey);
                break;
            case "fourth":
                showFormInnerTabPage("tcret_fourth_water_psdcyl", tabKey);
                break;
            case "five":
                showFormInnerTabPage("tcret_five_qc_cycsf", tabKey);
                break;
            case "six":
                showFormInnerTabPage("tcret_six_sgpfyc", tabKey);
                break;
            default:
        }
    }

    /**
     * True once a page id is cached for the tab.
     */
    private boolean isLoaded(String key) {
        return null != getPageCache().get("loadtb-" + key);
    }

    /**
     * Clears every cached inner page id. Afterwards the save, staging and change checks find no
     * open pages until showPage runs again.
     */
    private void batchRemove() {
        this.getPageCache().remove("loadtb-first");
        this.getPageCache().remove("loadtb-second");
        this.getPageCache().remove("loadtb-third");
        this.getPageCache().remove("loadtb-fourth");
        this.getPageCache().remove("loadtb-five");
        this.getPageCache().remove("loadtb-six");
    }

    /**
     * Opens the inner form in the container named by the tab key and caches its page id under
     * "loadtb-<tab>". The id is read from the new parameter before showForm, and opening a tab
     * again overwrites the cached id.
     */
    private void showFormInnerTabPage(String pageName, String tbName) {
        String flag = "loadtb-" + tbName;
        //带参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The custom params handed to the inner form carry "fromno" set to the tab key, along with
        // the values from the opener.
        customParams.put("fromno", tbName);

        FormShowParameter parameter = new FormShowParameter();
        String pageId = parameter.getPageId();
        parameter.setFormId(pageName);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tbName);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
        getPageCache().put(flag, pageId);
    }

    /**
     * Sets taxmonth to one month after the org's newest "tdm_pollution_air_water" record; if that
     * month is March, taxmonth becomes April. A blank orgid leaves taxmonth unchanged, and no
     * record or a null month clears it.
     */
    private void monthLinkage(String orgid) {
        if (StringUtils.isEmpty(orgid)) return;
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        // Sorting by month descending with a limit of 1 fetches only the newest record.
        DynamicObjectCollection query = QueryServiceHelper.query("tdm_pollution_air_water", "month", new QFilter[]{orgFilter}, "month desc", 1);
        if (query != null && query.size() > 0 && query.get(0).get("month") != null) {
            this.getModel().setValue("taxmonth", DateUtils.addMonth(query.get(0).getDate("month"), 1));
        } else {
            this.getModel().setValue("taxmonth", null);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("org".equals(key)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Clearing org does nothing further.
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();

            if (newValue == null) {
                return;
            }

            // When the license check returns true, org goes back to its old value (null if there
            // was none) and nothing else runs.
            if (OrgCheckUtil.withoutLicenseCheck(this.getView(), newValue.getString("id"), "tcret", "hjbhs")) {
                this.getView().getModel().setValue("org", changeSet[0].getOldValue() == null ? null : ((DynamicObject) changeSet[0].getOldValue()).get("id"));
                return;
            }

            monthLinkage(newValue.getString("id"));

            // Tabs are reloaded only when org and month are both set and no staged rows exist for
            // them; otherwise checkTpData has already shown an error or there is nothing to load.
            if (!checkTpData(this.getModel().getValue("org"), this.getModel().getValue("taxmonth")))
                return;

            showTab();
        }

        if ("taxmonth".equals(key)) {
            if (!checkTpData(this.getModel().getValue("org"), this.getModel().getValue("taxmonth"))) return;

            showTab();
        }

        if ("type".equals(key)) {
            // Growing the type opens only the newly added tabs. Keeping the same number of parts
            // or fewer asks for confirmation first. For example, ",first" to ",first,third" gives
            // 2 and 3 parts, so only "third" is opened.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();

            if (StringUtils.isNotEmpty(newValue)) {
                String[] newValues = newValue.split(",");
                List<String> newValueList;
                if (StringUtils.isNotEmpty(oldValue)) {
                    String[] oldValues = oldValue.split(",");

                    // Unchecking, or swapping one item for another, keeps the count equal or
                    // lower, so the confirm dialog handles it and no page loads now.
                    if (newValues.length <= oldValues.length) {
                        showConfirmDialog(oldValue);
                        return;
                    } else {
                        // Keeps the parts of the new value that were not in the old one, so pages
                        // already open are not opened again.
                        newValueList = Arrays.stream(newValues).filter(n -> !Arrays.asList(oldValues).contains(n)).collect(Collectors.toList());
                    }
                } else {
                    newValueList = Arrays.asList(newValues);
                }
                // 兼容 弹框
                if ("1".equals(getPageCache().get(CHANGED_TYPE))) {
                    getPageCache().put(CHANGED_TYPE, "0");
                    return;
                }

                setTab();
                for (String s : newValueList) {
                    if (StringUtils.isNotEmpty(s)) {
                        showPage(s);
                    }
                }
            } else {
                // Clearing every item also asks for confirmation; OLDTYPE keeps the old value so
                // it can be put back.
                showConfirmDialog(oldValue);
            }
        }
    }

    private void showTab() {
        // Opens the inner page of every tab named in type; unlike the type branch above, pages
        // already open are opened again.
        String type = (String) this.getModel().getDataEntity().getString("type");
        if (StringUtils.isNotEmpty(type)) {
            String[] types = type.split(",");
            for (String s : types) {
                if (StringUtils.isNotEmpty(s)) {
                    showPage(s);
                }
            }
            // The first non-empty type is the tab that gets selected and activated (the value
            // starts with a comma).
            String first = Arrays.stream(types).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
            if (first != null) {
                // The control under TABAP is used as a Tab without a null check.
                Tab tab = (Tab) this.getControl(TABAP);
                tab.selectTab(first);
                tab.activeTab(first);
            }
        }
    }

    private void showConfirmDialog(String oldValue) {
        // OK/Cancel confirm whose answer reaches confirmCallBack under CHANGED_TYPE.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGED_TYPE, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(ResManager.loadKDString("取消勾选修改数据将会被清空，请确认是否取消勾选。",
                        "HbsTaxSourceInfoFormPlugin_35", "taxc-tcret", new Object[0]),
                options, ConfirmTypes.Save, confirmCallBacks);
        // Stored right after the dialog is shown; the answer arrives only later in
        // confirmCallBack, which reads this value.
        getPageCache().put(OLDTYPE, oldValue);
    }

    /**
     * Returns false when org or month is missing, or when staged rows exist for them, in which
     * case an error is shown. Callers load tabs only when it returns true.
     */
    private boolean checkTpData(Object org, Object month) {
        if (org == null || month == null) return false;
        QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) org).getLong("id"));
        QFilter taxPeriodFilter = new QFilter("month", "=", month);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_airwater_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
        if (dynamicObjectCollection.size() != 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("选择的组织、属期已存在暂存数据，请切换其它组织、属期。",
                    "HbsTaxSourceInfoFormPlugin_25", "taxc-tcret", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // closeView sets "code_close" before closing, so a close started there is not intercepted
        // again.
        String code_close = getPageCache().get("code_close");
        if (!"true".equals(code_close)) {
            close(e);
        }
    }

    /**
     * Asks before closing when haveChange reports edits and nothing was staged. It then cancels
     * the pending close event, if there is one, and shows a confirm with the "return to edit" and
     * "exit" labels. Otherwise it closes directly.
     */
    private void close(BeforeClosedEvent e) {

        try {
            boolean haveChange = haveChange();
            // Any value of "close" other than "true", including none, counts as not staged.
            boolean isclose = getPageCache().get("close") == null ||
                    !getPageCache().get("close").equals("true");
            if (haveChange && isclose) {
                if (e != null) {
                    e.setCancel(true);
                }
                // The answer comes back to confirmCallBack under "bar_cancel", and only Yes
                // closes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
                //定义两个按钮自定义显示名称
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HbsTaxSourceInfoFormPlugin_26", "taxc-tcret", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑",
                        "HbsTaxSourceInfoFormPlugin_27", "taxc-tcret", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                                "HbsTaxSourceInfoFormPlugin_28", "taxc-tcret", new Object[0]),
                        ""
                        , options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            } else {
                this.closeView();
            }
        } catch (Exception ex) {
            // A failure while checking for changes shows a loading tip and is logged; the form is
            // neither closed nor confirmed.
            this.getView().showTipNotification(ResManager.loadKDString("数据加载中", "HbsTaxSourceInfoFormPlugin_23", "taxc-tcret", new Object[0]));
            LOGGER.error(ex);
        }
    }


    /**
     * 关闭当前页面
     */
    protected void closeView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        // Set before close so the resulting beforeClosed does not call close() again.
        this.getPageCache().put("code_close", "true");
        this.getView().close();

        // For any non-null status other than "batchnew", the parent view is also closed and the
        // action is sent to it. With a null status the parent is left alone.
        if (status != null && !status.equals("batchnew")) {
            if (getView().getParentView() != null){
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    /**
     * Writes one operation log entry per bill number, using the tax name that TaxNameUtil returns
     * for the form's app id.
     */
    private void recordOperatorLog(List<String> billnos) {
        billnos.forEach(billno -> {
            String appId = this.getView().getFormShowParameter().getAppId();
            String billFormId = "tdm_pollution_air_water";
            String operateName = ResManager.loadKDString("保存", "HbsTaxSourceInfoFormPlugin_29",
                    "taxc-tdm-formplugin", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("编号“%s”，保存成功。",
                    "HbsTaxSourceInfoFormPlugin_30", "taxc-tcret", new Object[0]), billno);
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), billFormId, operateName, operateDescription);
        });
    }

}
