/*
 * Drives the water-resource-tax accrual draft entry grid by restricting its two lookups and
 * keeping each row's amounts in step as the user edits. registerListener hooks beforeF7Select onto
 * the taxsource and zszm fields. beforeF7Select limits taxsource to the bill's org, and limits
 * zszm to the sub-items configured in the chosen tax source's entryentity1. propertyChanged then
 * forms a cascade: changing taxsource or zszm resets syse and zeroes the two quantity fields, and
 * a quantity edit recomputes ynse through TcwatSourceServiceHelper. A ynse or jmse edit recomputes
 * jtynse, and a jtynse edit re-totals jtynsesum on the header. The sysbb value A or B on the tax
 * source decides which branch applies.
 */
package kd.taxc.tcret.formplugin.accrual;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.taxsource.TcwatSourceServiceHelper;

/**
 * 水资源税计提底稿 表单插件
 */
public class SzysAccrualDraftFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Entry field keys; propertyChanged and beforeF7Select compare the changed property's name
     * against these constants to pick a branch.
     */
    private static final String TAXSOURCE = "taxsource";     // 税源编号
    private static final String ZSZM = "zszm";               // 征收子目
    private static final String SQLJQSL = "sqljqsl";
    private static final String CALSOURCE = "calsource";       //本期取用量
    private static final String SYSE = "syse";               // 适用税额
    private static final String YNSE = "ynse";               // 应纳税额
    private static final String JMSE = "jmse";               // 减免税额
    private static final String JTYNSE = "jtynse";

    @Override
    public void registerListener(EventObject e) {
        // Both lookups are routed to this plugin's beforeF7Select, which branches on the property
        // name.
        BasedataEdit taxsource = getControl(TAXSOURCE);
        taxsource.addBeforeF7SelectListener(this);
        BasedataEdit zszm = getControl(ZSZM);
        zszm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (TAXSOURCE.equals(name)) {
            // With no org on the bill the filter falls back to org id 0 rather than dropping the
            // filter.
            long orgId = 0L;
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                orgId = org.getLong("id");
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("org", QCP.equals, orgId));
        } else if (ZSZM.equals(name)) {
            int row = evt.getRow();
            // zszm sits on an entry row, so the taxsource on that same row decides what may be
            // picked.
            DynamicObject taxsource = (DynamicObject) getModel().getValue(TAXSOURCE, row);
            if (taxsource == null) {
                getView().showTipNotification(ResManager.loadKDString("先选择税源编号", "SzysAccrualDraftFormPlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String sysbb = taxsource.getString("sysbb");
            // A模式无需选择征收子目
            if ("A".equals(sysbb)) {
                getView().showTipNotification(ResManager.loadKDString("税源编号适用“水资源税纳税申报表A”，无需选择征收子目。", "SzysAccrualDraftFormPlugin_1", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // B模式：根据税源编号的征收子目过滤
            DynamicObject taxsourceObj = BusinessDataServiceHelper.loadSingleFromCache(taxsource.getPkValue(), taxsource.getDataEntityType().getName());
            DynamicObjectCollection entryentity1 = taxsourceObj.getDynamicObjectCollection("entryentity1");
            if (EmptyCheckUtils.isEmpty(entryentity1)) {
                getView().showTipNotification(ResManager.loadKDString("税源编号“征收子目”和“税率”配置为空。", "SzysAccrualDraftFormPlugin_2", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Collects the zszm id of each configured row, and the list filter then admits only
            // those ids; for example, a source configured with sub-items 11 and 12 offers exactly
            // those two.
            List<Long> zszmIds = entryentity1.stream().map(d -> d.getLong("zszm.id")).collect(Collectors.toList());
            listShowParameter.setCaption(ResManager.loadKDString("征收子目", "SzysAccrualDraftFormPlugin_3", "taxc-tcret", new Object[0]));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, zszmIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, and its row index is used in every
        // branch below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        if (TAXSOURCE.equals(name)) {
            // 税源编号变化
            DynamicObject taxsource = (DynamicObject) changeData.getNewValue();
            // 清空相关字段
            BigDecimal ynse = BigDecimal.ZERO;

            // For an A-mode source the value written to syse comes straight from the source's
            // sysl. For a B-mode source, or a cleared source, it stays zero until a zszm is
            // chosen.
            if (taxsource != null && "A".equals(taxsource.getString("sysbb"))) {
                ynse = taxsource.getBigDecimal("sysl");
            }
            getModel().setValue(SYSE, ynse, rowIndex);
            // Clearing zszm and zeroing both quantities makes the row start over under the new
            // source. These setValue calls raise further property changes, which flow through the
            // later branches.
            getModel().setValue(ZSZM, null, rowIndex);
            getModel().setValue(SQLJQSL, BigDecimal.ZERO, rowIndex);
            getModel().setValue(CALSOURCE, BigDecimal.ZERO, rowIndex);
        } else if (ZSZM.equals(name)) {
            // 征收子目变化
            DynamicObject zszm = (DynamicObject) changeData.getNewValue();
            DynamicObject taxsource = (DynamicObject) getModel().getValue(TAXSOURCE, rowIndex);

            // calcSyse chooses the rate by mode, so a zszm change on an A-mode row still yields
            // the source's sysl.
            BigDecimal syse = calcSyse(taxsource, zszm);
            getModel().setValue(SYSE, syse, rowIndex);
            getModel().setValue(SQLJQSL, BigDecimal.ZERO, rowIndex);
            getModel().setValue(CALSOURCE, BigDecimal.ZERO, rowIndex);
        } else if (SQLJQSL.equals(name) || CALSOURCE.equals(name)) {
            DynamicObject taxsource = (DynamicObject) getModel().getValue(TAXSOURCE, rowIndex);
            // Without a tax source there is no mode to calculate by, so ynse is left as it was.
            if (taxsource != null) {
                BigDecimal sqljqsl = (BigDecimal) getModel().getValue(SQLJQSL, rowIndex);
                BigDecimal bqqsl = (BigDecimal) getModel().getValue(CALSOURCE, rowIndex);
                String sysbb = taxsource.getString("sysbb");

                BigDecimal ynse = BigDecimal.ZERO;
                // A mode passes both quantities to the helper. B mode passes only the current
                // quantity, together with the source's config row for the row's zszm. Any other
                // sysbb writes zero.
                if ("A".equals(sysbb)) {
                    // A模式计算
                    ynse = TcwatSourceServiceHelper.calculateYnseForA(taxsource, sqljqsl, bqqsl);
                } else if ("B".equals(sysbb)) {
                    // B模式计算
                    DynamicObject zszm = (DynamicObject) getModel().getValue(ZSZM, rowIndex);
                    DynamicObject zszmConfig = TcwatSourceServiceHelper.getZszmConfig(zszm, taxsource);
                    ynse = TcwatSourceServiceHelper.calculateYnseForB(zszmConfig, bqqsl);
                }

                getModel().setValue(YNSE, ynse, rowIndex);
            }
        } else if (YNSE.equals(name) || JMSE.equals(name)) {
            // 应纳税额或减免税额变化，重新计算jtynse（不小于0）
            BigDecimal ynse = (BigDecimal) getModel().getValue(YNSE, rowIndex);
            BigDecimal jmse = (BigDecimal) getModel().getValue(JMSE, rowIndex);
            // Negative results are clamped to zero; for example, ynse 100 and jmse 150 give -50,
            // which is stored as 0.
            BigDecimal jtynse = BigDecimalUtil.subtractObject(ynse, jmse);
            getModel().setValue(JTYNSE, BigDecimalUtil.max(jtynse, BigDecimal.ZERO), rowIndex);
        } else if (JTYNSE.equals(name)) {
            // jtynse变化，重新汇总jtynsesum
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // Re-sums jtynse over the rows of entryentity and writes the total to the header
            // field, so no row index is passed.
            BigDecimal jtynsesum = BigDecimalUtil.sumDynamicObjectAmount(entryentity, JTYNSE);
            getModel().setValue("jtynsesum", jtynsesum);
        }
    }

    /**
     * 计算适用税额
     *
     * @param taxsource 税源编号
     * @param zszm      征收子目
     * @return 适用税额
     */
    private BigDecimal calcSyse(DynamicObject taxsource, DynamicObject zszm) {
        // Returns zero when the source is missing, when its sysbb is neither A nor B, or when a
        // B-mode source has no config matching zszm.
        BigDecimal syse = BigDecimal.ZERO;
        if (taxsource != null) {
            String sysbb = taxsource.getString("sysbb");
            if ("A".equals(sysbb)) {
                syse = taxsource.getBigDecimal("sysl");
            } else if ("B".equals(sysbb)) {
                DynamicObject zszmConfig = TcwatSourceServiceHelper.getZszmConfig(zszm, taxsource);
                syse = zszmConfig != null ? zszmConfig.getBigDecimal("taxamount") : BigDecimal.ZERO;
            }
        }
        return syse;
    }
}
