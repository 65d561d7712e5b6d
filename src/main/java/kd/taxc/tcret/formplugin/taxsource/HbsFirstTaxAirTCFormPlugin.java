/*
 * Backs an edit form for one air-pollution source record of type "tdm_pollution_air_water". The
 * record's id arrives as the "pkmainid" custom parameter. afterCreateNewData loads that record and
 * copies its stored values into the form, choosing the fields by the record's "templatefrom"
 * value. A click on "btnok" validates the edited values, copies them back into the same record by
 * template, saves it and closes the form. propertyChanged keeps the "jmxzdmhxmmc" selection in
 * step with the concentration fields for template "1", and beforeF7Select narrows that field's
 * lookup list for template "6". The form model is the only state these handlers share.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcret.common.constant.HbsConstant;
import kd.taxc.tcret.common.utils.HbsUtils;

/***
 * @Description 海保税-废气污染源环保税纳税资源信息-编辑
 */
public class HbsFirstTaxAirTCFormPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    /**
     * Used only to log a failure while loading the record into a new form.
     */
    private static final Log LOGGER = LogFactory.getLog(HbsFirstTaxAirTCFormPlugin.class);

    /**
     * Wires the confirm button to click and makes this plugin the lookup listener for
     * "jmxzdmhxmmc", so beforeF7Select runs each time that field's selection list opens.
     */
    @Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
        BasedataEdit jmxzdmhxmmc = (BasedataEdit)this.getControl("jmxzdmhxmmc");
        jmxzdmhxmmc.addBeforeF7SelectListener(this);
	}

    @Override
	public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Re-reads the record by id on every confirm. Every check below returns before the
            // save, so a rejected edit leaves the stored record unchanged.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //主表Id
            Object pkmainid = customParams.get("pkmainid");
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkmainid, "tdm_pollution_air_water");
            HbsUtils.setEntryValue(this.getModel(), entry);
            Object templatefrom = this.getModel().getValue("templatefrom");
            // The organization of the stored record, not any org shown on the form, decides the
            // eligibility check below.
            long orgId = ((DynamicObject) entry.get("org")).getLong("id");
            DynamicObject jmxzdmhxmmc = (DynamicObject)this.getModel().getValue("jmxzdmhxmmc");
            // Code "16064003" is accepted only when the HbsUtils organization check passes. For
            // template "1" it also requires scndz, ydndz and zgndz each to be no greater than
            // bzndz, and testreport to be ticked.
            if (jmxzdmhxmmc != null && "16064003".equals(jmxzdmhxmmc.getString("number"))) {
                boolean cxwsjzclcsOrshljjzclcs = HbsUtils.isCxwsjzclcsOrshljjzclcs(orgId);
                if (!cxwsjzclcsOrshljjzclcs) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请确认当前税务组织是否为“城乡污水集中处理场所”或“生活垃圾集中处理场所”，请确认税种卡片信息。",
                            "HbsFirstTaxAirTCFormPlugin_0", "taxc-tcret", new Object[0]));
                    return;
                }
                if (Objects.equals("1", templatefrom)) {
                    BigDecimal scndz = (BigDecimal) this.getModel().getValue("scndz");
                    BigDecimal ydndz = (BigDecimal) this.getModel().getValue("ydndz");
                    BigDecimal zgndz = (BigDecimal) this.getModel().getValue("zgndz");
                    BigDecimal bzndz = (BigDecimal) this.getModel().getValue("bzndz");
                    boolean testreport = (boolean) this.getModel().getValue("testreport");
                    // Example: with scndz 12, ydndz 8, zgndz 9 and bzndz 10,
                    // scndz.compareTo(bzndz) is 1, so the tip shows and nothing is saved. Equal
                    // values, such as 10 against 10, pass.
                    if (scndz.compareTo(bzndz) > 0 || ydndz.compareTo(bzndz) > 0 || zgndz.compareTo(bzndz) > 0 || !testreport) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前浓度值不符合本减免政策要求，请检查。",
                                "HbsFirstTaxAirTCFormPlugin_3", "taxc-tcret", new Object[0]));
                        return;
                    }
                }
            }
            BigDecimal dwse = (BigDecimal) this.getModel().getValue("dwse");
            // A blank dwse passes, but zero or a negative value is rejected. For example, dwse 0
            // makes ZERO.compareTo(0) return 0, which meets ">= 0".
            if (dwse != null && BigDecimal.ZERO.compareTo(dwse) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("“单位税额”需要＞0。",
                        "HbsFirstTaxAirTCFormPlugin_1", "taxc-tcret", new Object[0]));
                return;
            }
            DynamicObject wrwmc = (DynamicObject) this.getModel().getValue("wrwmc");
            BigDecimal wrwdlz = (BigDecimal) this.getModel().getValue("wrwdlz");
            // Only pollutants numbered "405" or "407" require wrwdlz. For them a blank value or
            // any value ≤ 0 blocks the save, while other pollutants skip this check entirely.
            if (("405".equals(wrwmc.get("number")) || "407".equals(wrwmc.get("number"))) && (wrwdlz == null || BigDecimal.ZERO.compareTo(wrwdlz) >= 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“污染当量值”需要大于0。",
                        "HbsFirstTaxAirTCFormPlugin_2", "taxc-tcret", new Object[0]));
                return;
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            // A failed checkJmxzdmhxmmc only raises a tip on the parent view and does not return,
            // so the record is still saved. The warning stays visible after this form closes.
            boolean validate = HbsUtils.checkJmxzdmhxmmc(dataEntity);
            if (!validate) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前浓度值不符合本减免政策要求，请检查。", "HbsFirstTaxAirTCFormPlugin_3", "taxc-tcret", new Object[0]));
            }
            if (Objects.equals("5", templatefrom)) {
                // For template "5" a blank tzl passes, zero is allowed and only negatives are
                // rejected, whereas qcpwxs must be above zero when filled. Values set on the
                // record before a later rejection are never persisted, because the method returns
                // before the save.
                BigDecimal tzl = (BigDecimal) this.getModel().getValue("tzl");
                if (tzl != null && BigDecimal.ZERO.compareTo(tzl) > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“特征量”需要≥0。",
                            "HbsFirstTaxAirTCFormPlugin_4", "taxc-tcret", new Object[0]));
                    return;
                }
                entry.set("tzl", tzl);
                BigDecimal qcpwxs = (BigDecimal) this.getModel().getValue("qcpwxs");
                if (qcpwxs != null && BigDecimal.ZERO.compareTo(qcpwxs) >= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“排污系数”需要大于0。",
                            "HbsFirstTaxAirTCFormPlugin_5", "taxc-tcret", new Object[0]));
                    return;
                }
                entry.set("qcpwxs", qcpwxs);
                entry.set("qcwrwdw", this.getModel().getValue("qcwrwdw"));
            }
            // Form field "fqfspfl" maps to record field "emissions" and "ydndz" maps to "yjndz",
            // mirroring the reverse mapping in afterCreateNewData. Template "5" was handled above
            // and writes no execstandard or bzndz, which matches the load side.
            if (Objects.equals("1", templatefrom)) {
                entry.set("emissions", this.getModel().getValue("fqfspfl"));
                entry.set("scndz", this.getModel().getValue("scndz"));
                entry.set("yjndz", this.getModel().getValue("ydndz"));
                entry.set("zgndz", this.getModel().getValue("zgndz"));
                entry.set("execstandard",this.getModel().getValue("execstandard"));
                entry.set("bzndz", this.getModel().getValue("bzndz"));
            } else if (Objects.equals("2", templatefrom)) {
                entry.set("wrwdw", this.getModel().getValue("wrwdw"));
                entry.set("jsjcdw", this.getModel().getValue("jsjcdw"));
                entry.set("jsjc", this.getModel().getValue("jsjc"));
                entry.set("syxs", this.getModel().getValue("syxs"));
                entry.set("cwxs", this.getModel().getValue("cwxs"));
                entry.set("pwxs", this.getModel().getValue("pwxs"));
                entry.set("hsz", this.getModel().getValue("hsz"));
                entry.set("execstandard",this.getModel().getValue("execstandard"));
                entry.set("bzndz", this.getModel().getValue("bzndz"));
            } else if (Objects.equals("3", templatefrom)) {
                entry.set("execstandard",this.getModel().getValue("execstandard"));
                entry.set("bzndz", this.getModel().getValue("bzndz"));
            } else if (Objects.equals("4", templatefrom)) {
                BigDecimal sdcbbs = (BigDecimal)this.getModel().getValue("sdcbbs");
                // The pollutant number comes from the stored record's "wrwmc", not from the form.
                // Number "101212302" demands sdcbbs above zero, so a blank value or 0 blocks the
                // save.
                String number = entry.getDynamicObject("wrwmc").getString("number");
                if ("101212302".equals(number) && (sdcbbs == null || sdcbbs.compareTo(BigDecimal.ZERO) <= 0)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("污染物名称为“色度”时，需“色度超标倍数”＞0。",
                            "HbsFirstTaxAirTCFormPlugin_6", "taxc-tcret", new Object[0]));
                    return;
                }
                entry.set("emissions", this.getModel().getValue("fqfspfl"));
                entry.set("sdcbbs", sdcbbs);
                entry.set("execstandard",this.getModel().getValue("execstandard"));
                entry.set("bzndz", this.getModel().getValue("bzndz"));
            } else if (Objects.equals("6", templatefrom)) {
                entry.set("constructionarea", this.getModel().getValue("constructionarea"));
                entry.set("dustgenerationcoefficie", this.getModel().getValue("dustgenerationcoefficie"));
                entry.set("reductioncoefficient", this.getModel().getValue("reductioncoefficient"));
                entry.set("characteristiccoefficien", this.getModel().getValue("characteristiccoefficien"));
                entry.set("qcwrwdw", this.getModel().getValue("qcwrwdw"));
            }
            // 保存
            SaveServiceHelper.save(new DynamicObject[] { entry });
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Acts only for template "1" and only when zgndz, bzndz or ydndz changes. "jmxzdmhxmmc" is
        // not one of these keys, so the setValue calls below cannot loop back into this branch.
        String key = e.getProperty().getName();
        if(!Objects.equals("1", this.getModel().getValue("templatefrom")))
            return;
        if ("zgndz".equals(key) || "bzndz".equals(key) || "ydndz".equals(key)) {
            BigDecimal zgndz = (BigDecimal)this.getModel().getValue("zgndz");
            BigDecimal bzndz = (BigDecimal)this.getModel().getValue("bzndz");
            BigDecimal ydndz = (BigDecimal)this.getModel().getValue("ydndz");
            DynamicObject jmxzdmhxmmc = (DynamicObject)this.getModel().getValue("jmxzdmhxmmc");
            // When any concentration is missing or ≤ 0, neither automatic code can apply. A
            // previously set "16064006" or "16064007" is cleared, but any other code chosen by
            // hand is kept.
            if (zgndz == null || bzndz == null || ydndz == null || BigDecimal.ZERO.compareTo(zgndz) >= 0 || BigDecimal.ZERO.compareTo(bzndz) >= 0 || BigDecimal.ZERO.compareTo(ydndz) >= 0) {
                if (jmxzdmhxmmc != null && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
                    this.getModel().setValue("jmxzdmhxmmc", null);
                }
            } else {
                // 按浓度值带出减免性质代码16064006/16064007，均不满足时清空
                if (HbsUtils.isJmzcdm_16064006(zgndz, bzndz, ydndz)) {
                    this.getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006);
                } else if (HbsUtils.isJmzcdm_16064007(zgndz, bzndz, ydndz)) {
                    this.getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064007);
                } else if (jmxzdmhxmmc != null && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
                    this.getModel().setValue("jmxzdmhxmmc", null);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Any exception while loading or copying is logged and swallowed. The form then keeps only
        // the values set before the failure.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //主表Id
        Object pkmainid = customParams.get("pkmainid");
        try {
            DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkmainid, "tdm_pollution_air_water");
            HbsUtils.setModleValue(this.getModel(), entry);

            // This is the reverse of the save mapping in click: record field "emissions" fills
            // form field "fqfspfl", and "yjndz" fills "ydndz".
            if (Objects.equals("1", entry.get("templatefrom"))) {
                this.getModel().setValue("fqfspfl", entry.get("emissions"));
                this.getModel().setValue("scndz", entry.get("scndz"));
                this.getModel().setValue("ydndz", entry.get("yjndz"));
                this.getModel().setValue("zgndz", entry.get("zgndz"));
            } else if (Objects.equals("2", entry.get("templatefrom"))) {
                this.getModel().setValue("wrwdw", entry.get("wrwdw"));
                this.getModel().setValue("jsjcdw", entry.get("jsjcdw"));
                this.getModel().setValue("jsjc", entry.get("jsjc"));
                this.getModel().setValue("syxs", entry.get("syxs"));
                this.getModel().setValue("cwxs", entry.get("cwxs"));
                this.getModel().setValue("pwxs", entry.get("pwxs"));
                this.getModel().setValue("hsz", entry.get("hsz"));
            } else if (Objects.equals("4", entry.get("templatefrom"))) {
                this.getModel().setValue("fqfspfl", entry.get("emissions"));
                this.getModel().setValue("sdcbbs", entry.get("sdcbbs"));
            } else if (Objects.equals("6", entry.get("templatefrom"))) {
                this.getModel().setValue("constructionarea", entry.get("constructionarea"));
                this.getModel().setValue("dustgenerationcoefficie", entry.get("dustgenerationcoefficie"));
                this.getModel().setValue("reductioncoefficient", entry.get("reductioncoefficient"));
                this.getModel().setValue("characteristiccoefficien", entry.get("characteristiccoefficien"));
                this.getModel().setValue("qcwrwdw", entry.get("qcwrwdw"));
            }
            // Template "5" loads its own fields and copies the record's "wrwname" into form field
            // "wrwnamexm". Every other template, including "3", which has no branch above, loads
            // execstandard and bzndz.
            if (Objects.equals("5", entry.get("templatefrom"))) {
                this.getModel().setValue("tzl", entry.get("tzl"));
                this.getModel().setValue("qcwrwdw", entry.get("qcwrwdw"));
                this.getModel().setValue("qcpwxs", entry.get("qcpwxs"));
                this.getModel().setValue("wrwnamexm", entry.get("wrwname"));
            } else {
                this.getModel().setValue("execstandard", entry.get("execstandard"));
                this.getModel().setValue("bzndz", entry.get("bzndz"));
            }
        } catch (Exception e1) {
            LOGGER.error(e1);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Filters only the "jmxzdmhxmmc" lookup and only for template "6"; other fields and
        // templates keep the default list.
        String name = evt.getProperty().getName();
        Object templatefrom = this.getModel().getValue("templatefrom");
        Object org = this.getModel().getValue("org");
        QFilter numberFliter = new QFilter("number", "!=", "16064003");
        // With no org on the form, "16064003" is always hidden. With an org, it is hidden only
        // when the private check below returns true; otherwise the list is left unfiltered.
        if ("jmxzdmhxmmc".equals(name) && Objects.equals("6", templatefrom)) {
            if (Objects.isNull(org)) {
                evt.setCustomQFilters(Collections.singletonList(numberFliter));
            } else {
                boolean cxwsjzclcsOrshljjzclcs = isCxwsjzclcsOrshljjzclcs(((DynamicObject) org).getLong("id"));
                if (cxwsjzclcsOrshljjzclcs) {
                    evt.setCustomQFilters(Collections.singletonList(numberFliter));
                }
            }
        }
    }

    /**
     * Returns true, which makes the caller hide "16064003", in four cases: the main tax data query
     * fails, it returns nothing, the record has no "hjbhsentity" rows, or the first row has both
     * hjbhs_cxwsjzclcs and hjbhs_shljjzclcs false. Only the first record and its first row are
     * examined. Example: flags true and false give !true && !false = false, so the code stays
     * selectable.
     */
    private static boolean isCxwsjzclcsOrshljjzclcs(Long orgId) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (!taxResult.isSuccess() || CollectionUtils.isEmpty(taxResult.getData())) {
            return true;
        }
        DynamicObject taxMain = taxResult.getData().get(0);
        if (CollectionUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
            return true;
        }
        DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);
        return !hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") && !hjbhsentity.getBoolean("hjbhs_shljjzclcs");
    }
}
