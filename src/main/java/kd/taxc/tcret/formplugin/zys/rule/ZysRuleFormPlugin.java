/*
 * Edit-form plugin for a resource-tax rule. Before any lookup opens, beforeF7Select requires a
 * create organization and narrows the choices: tax sources to that organization, tax items to
 * those listed on the chosen source, deductions to those valid now. The item's levy value, "cjjz"
 * or "cljz", controls two things together: which "advconap" panels are visible, and which entry
 * entities must hold a row for save to pass. Changing the tax source or tax item clears the
 * dependent fields and all five entry entities, so rules never outlive their selection.
 */
package kd.taxc.tcret.formplugin.zys.rule;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 资源税规则定义
 */
public class ZysRuleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	/**
	 * Field keys of the rule form. The five entry entities hold the fetch rules, and each amount
	 * field is a lookup that gets the same organization check.
	 */
	private static final String TAXSOURCE = "taxsource", TAXITEM = "taxitem", TAXSUBITEM = "taxsubitem", LEVY = "levy",
			SYSSYH = "syssyh", TAXDEDUCTION = "taxdeduction", ENTRYENTITY = "entryentity", ENTRYENTITY1 = "entryentity1",
			ENTRYENTITY2 = "entryentity2", ENTRYENTITY3 = "entryentity3", ENTRYENTITY4 = "entryentity4"
			,AMOUNTFIELD="amountfield", AMOUNTFIELD1="amountfield1", AMOUNTFIELD2="amountfield2", AMOUNTFIELD3="amountfield3", AMOUNTFIELD4="amountfield4";
	/**
	 * Entries checked on save for levy "cjjz"; they match the panels advconap, advconap1,
	 * advconap2 and advconap4 that setAdvconap shows for that levy.
	 */
	private final List<String> CJJZ_ENTRYENTITY = Lists.newArrayList(ENTRYENTITY, ENTRYENTITY1, ENTRYENTITY2, ENTRYENTITY4);
	/**
	 * Entries checked on save for levy "cljz"; they match the visible panels advconap and
	 * advconap3.
	 */
	private final List<String> CLJZ_ENTRYENTITY = Lists.newArrayList(ENTRYENTITY, ENTRYENTITY3);

	@Override
	public void registerListener(EventObject e) {
		// All eight lookups share this plugin as listener. The amount fields have no branch in
		// beforeF7Select, so for them only the organization check applies.
		BasedataEdit taxsource = this.getControl(TAXSOURCE);
		taxsource.addBeforeF7SelectListener(this);
		BasedataEdit taxitem = this.getControl(TAXITEM);
		taxitem.addBeforeF7SelectListener(this);
		BasedataEdit taxdeduction = this.getControl(TAXDEDUCTION);
		taxdeduction.addBeforeF7SelectListener(this);

		BasedataEdit amountfield = this.getControl(AMOUNTFIELD);
		amountfield.addBeforeF7SelectListener(this);
		BasedataEdit amountfield1 = this.getControl(AMOUNTFIELD1);
		amountfield1.addBeforeF7SelectListener(this);
		BasedataEdit amountfield2 = this.getControl(AMOUNTFIELD2);
		amountfield2.addBeforeF7SelectListener(this);
		BasedataEdit amountfield3 = this.getControl(AMOUNTFIELD3);
		amountfield3.addBeforeF7SelectListener(this);
		BasedataEdit amountfield4 = this.getControl(AMOUNTFIELD4);
		amountfield4.addBeforeF7SelectListener(this);
	}
	
	/**
	 * 参数类型字段值为空-默认私有参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Reads the parameters set by the tree list's "newrule" operation. When "ruletype" is
		// present, the field is not set here.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object ruletype = customParams.get("ruletype");
	    if (null==ruletype) {
	    	//默认为私有参数
			this.getModel().setValue("ruletype", "private");
		}
	    
	    Object createorg = customParams.get("orgid");
	    //默认创建组织
	    if (null!= createorg) {
			// The organization id is removed from the parameters once it has been copied into the
			// model.
			this.getModel().setValue("org", createorg);
			customParams.remove("orgid");
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		setAdvconap();
	}

	/**
	 * Any levy other than "cjjz" or "cljz", including the empty value set when the tax item is
	 * cleared, leaves panel visibility unchanged.
	 */
	private void setAdvconap() {
		String levy = (String) this.getModel().getValue(LEVY);
		if ("cjjz".equals(levy)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"advconap","advconap1","advconap2","advconap4"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"advconap3"});
		} else if ("cljz".equals(levy)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"advconap","advconap3"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"advconap1","advconap2","advconap4"});
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// No lookup on this form opens without a create organization; the user sees an error and
		// the lookup is cancelled.
		if(org == null){
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“创建组织”。", "ZysRuleFormPlugin_0", "taxc-tcret", new Object[0]));
			evt.setCancel(true);
			return;
		}
		if (TAXSOURCE.equals(evt.getProperty().getName())) {
			long orgid = org.getLong("id");
			ListShowParameter formShowParameter =(ListShowParameter) evt.getFormShowParameter();
			// Tax sources are limited to the chosen organization and to those whose "enable" value
			// is "1".
			QFilter qFilter= new QFilter("org","=",orgid).and(new QFilter("enable","=","1"));
			formShowParameter.getListFilterParameter().setFilter(qFilter);
		} else if (TAXITEM.equals(evt.getProperty().getName())) {
			DynamicObject taxsource = (DynamicObject) this.getModel().getValue(TAXSOURCE);
			ListShowParameter formShowParameter =(ListShowParameter) evt.getFormShowParameter();
			if (taxsource != null) {
				// The allowed tax items are the items listed on the selected tax source's entry
				// rows; a source with no rows yields an empty id list.
				DynamicObjectCollection collection = taxsource.getDynamicObjectCollection(ENTRYENTITY);
				List<Long> taxitemIds = collection.stream().map(entryRow -> {
					return entryRow.getLong("taxitem.id");
				}).collect(Collectors.toList());
				QFilter qFilter = new QFilter("id","in",taxitemIds);
				formShowParameter.getListFilterParameter().setFilter(qFilter);
			} else {
				// With no tax source chosen, the lookup is restricted to id 0.
				QFilter qFilter = new QFilter("id","=",0L);
				formShowParameter.getListFilterParameter().setFilter(qFilter);
			}
		} else if (TAXDEDUCTION.equals(evt.getProperty().getName())) {
			Date date = new Date();
			ListShowParameter formShowParameter =(ListShowParameter) evt.getFormShowParameter();
			QFilter skssqqFilter = new QFilter("startdate", "<=", date);			
			// A deduction is offered when it started on or before now and either ends on or after
			// now or has no end date.
			QFilter skssqzFilter = new QFilter("enddate", ">=", date).or(new QFilter("enddate", "=", null));
			formShowParameter.getListFilterParameter().setFilter(skssqqFilter.and(skssqzFilter));
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("save".equals(operateKey)) {
			String levy = (String) this.getModel().getValue(LEVY);
			
			boolean isNull = false;
			// Only "cjjz" and "cljz" are validated; with any other levy, isNull stays false and
			// the save proceeds.
			if ("cjjz".equals(levy)) {
				isNull = entityIsNull(CJJZ_ENTRYENTITY);
			} else if ("cljz".equals(levy)) {
				isNull = entityIsNull(CLJZ_ENTRYENTITY);
			}
			if (isNull) {
				this.getView().showErrorNotification(ResManager.loadKDString("请至少录入一条取数规则。", "ZysRuleFormPlugin_1", "taxc-tcret", new Object[0]));
				args.setCancel(true);
			}
		}
	}
	
	/**
	 * Returns true only when every listed entry entity is empty; it stops at the first one holding
	 * a row.
	 */
	public boolean entityIsNull(List<String> list) {
		boolean isNull = true;
		for(String str : list) {
			DynamicObjectCollection collection = this.getModel().getEntryEntity(str);
			if (EmptyCheckUtils.isNotEmpty(collection)) {
				isNull = false;
				break;
			}
		}
		return isNull;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		if (TAXSOURCE.equals(name)) {
			// Changing the tax source makes the previous item, subitem, levy and fetch rules
			// stale, so they are reset.
			this.getModel().setValue(TAXITEM, null);
			this.getModel().setValue(TAXSUBITEM, "");
			this.getModel().setValue(LEVY, "");
			// 清空取数规则列表
			doClearEntry();
		} else if (TAXITEM.equals(name)) {
			DynamicObject taxitem = (DynamicObject) this.getModel().getValue(TAXITEM);
			if (taxitem != null) {
				// The subitem and levy are copied from the chosen tax item, so the levy follows
				// the item rather than direct entry.
				this.getModel().setValue(TAXSUBITEM, taxitem.getString(TAXSUBITEM));
				this.getModel().setValue(LEVY, taxitem.getString(LEVY));
			} else {
				this.getModel().setValue(TAXSUBITEM, "");
				this.getModel().setValue(LEVY, "");
			}
			// 清空取数规则列表
			doClearEntry();
		} else if (SYSSYH.equals(name)) {
			Boolean syssyh = (Boolean) this.getModel().getValue(SYSSYH);
			// Unticking this flag clears the chosen deduction.
			if (!syssyh) {
				this.getModel().setValue(TAXDEDUCTION, null);
			}
		} else if (LEVY.equals(name)){
			// Panel visibility is recalculated whenever the levy changes, in addition to after
			// data binding.
			setAdvconap();
		}
	}
	
	/**
	 * Clears all five entry entities regardless of levy, including those whose panels are hidden.
	 */
	private void doClearEntry(){
		this.getModel().deleteEntryData(ENTRYENTITY);
		this.getModel().deleteEntryData(ENTRYENTITY1);
		this.getModel().deleteEntryData(ENTRYENTITY2);
		this.getModel().deleteEntryData(ENTRYENTITY3);
		this.getModel().deleteEntryData(ENTRYENTITY4);
	}

	
}
