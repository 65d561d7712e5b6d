/*
 * Drives the resource tax source registration form. When the org is set, on a new record or by
 * editing, it checks that the org has the "zys" tax category card enabled and then fills taxoffice
 * from the org's tax main data. The tax office and the validity dates feed the taxitem picker,
 * which lists only the items ZysService returns for that period and the office's address, minus
 * items already used in saved rows. Changing the office or a date while rows hold tax items opens
 * a Yes/No dialog, and confirmCallBack then either clears the rows or restores the old value kept
 * in the page cache.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.zys.ZysService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 资源税税源登记
 */
public class ZysRegisterFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {


	@Override
	public void afterCreateNewData(EventObject e) {
		// The check runs only when the new record already carries an org. checkOrg clears the
		// field itself when the card is not enabled, and in that case the tax office is not
		// filled.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			long orgId = org.getLong("id");
			if (!checkOrg(orgId)) {
				return;
			}
			//设置默认税务机关
			setTaxoffice(orgId);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the taxitem control gets this plugin as its lookup listener, but beforeF7Select
		// still checks the property name.
		BasedataEdit taxitem = this.getControl("taxitem");
		taxitem.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("taxitem".equals(name)) {
			Date startdate = this.getModel().getDataEntity().getDate("startdate");
			Date enddate = this.getModel().getDataEntity().getDate("enddate");
			DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
			//校验基础信息必填
			if (startdate == null || taxoffice == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择“基础信息”。", "ZysRegisterFormPlugin_5", "taxc-tcret", new Object[0]));
				// The picker is narrowed to id 0 rather than left unfiltered, while the
				// notification tells the user to fill the basic fields first.
				beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", 0L));
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			listShowParameter.setCaption(ResManager.loadKDString("税目", "ZysRegisterFormPlugin_0", "taxc-tcret", new Object[0]));
			// 排除已经选中的税目
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// Only rows whose primary key and taxitem are both non-null give ids. With none, no
			// not-in filter is added.
			List<Long> taxitemIds = entryentity.stream().filter(o -> o.getPkValue() != null && o.get("taxitem") != null)
				.map(v -> v.getLong("taxitem.id")).collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(taxitemIds)) {
				QFilter notInFilter = new QFilter("id", "not in", taxitemIds);
				beforeF7SelectEvent.getCustomQFilters().add(notInFilter);
			}
			//根据有效期范围和税务机关查询对应的资源税税目
			List<Long> ids = ZysService.findFitTaxitemIds(startdate, enddate, taxoffice.getLong("taxorganaddress"));
			QFilter inFilter = new QFilter("id", "in", ids);
			beforeF7SelectEvent.getCustomQFilters().add(inFilter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// An event without a change set is ignored, which also guarantees that changeData[0]
		// exists below.
		if (changeData == null || changeData.length == 0) {
			return;
		}
		if ("org".equals(name)) {
			DynamicObject currentOrg = (DynamicObject) this.getModel().getValue("org");
			if (currentOrg != null) {
				long orgId = currentOrg.getLong("id");
				// This is the same handling as afterCreateNewData. A null org, including one just
				// cleared by checkOrg, skips the tax office lookup.
				if (!checkOrg(orgId)) {
					return;
				}
				//设置默认税务机关
				setTaxoffice(orgId);
			}
		}
		if ("taxoffice".equals(name) || "startdate".equals(name) || "enddate".equals(name)) {
			//校验开始时间和结束时间
			Date startdate = this.getModel().getDataEntity().getDate("startdate");
			Date enddate = this.getModel().getDataEntity().getDate("enddate");
			if (startdate != null && enddate != null) {
				// For example, a start in March with an end in February fails this check, and only
				// the field just edited is cleared, so the other date keeps its value.
				if (enddate.before(startdate)) {
					this.getView().showErrorNotification(ResManager.loadKDString("“税源有效期起”必须在“税源有效期止”之前。", "ZysRegisterFormPlugin_4", "taxc-tcret", new Object[0]));
					this.getModel().setValue(name, null);
				}
			}
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// 切换“税务机关”或“税源有效期起”或“税源有效期止”时且已录入税目，将弹出提示，提示框需增加两个按钮【确定】和【取消】
			// 若选择“确定”清空“征收子目和税率配置”信息，若选择“取消”维持第一步的修改值且保持之前所选的征收子目和税率配置
			if (CollectionUtils.isNotEmpty(entryentity) && this.getModel().getValue("taxitem",0) != null && !"true".equals(this.getPageCache().get("cancelFlag"))) {
				if ("taxoffice".equals(name)) {
					// The value from before the change is cached for the Cancel path. The office
					// is stored as its id string and a date as DateUtils text, with an empty
					// string when there was none. Both dates share the datevalue key.
					DynamicObject oldvalue = (DynamicObject) changeData[0].getOldValue();
					this.getPageCache().put("taxofficevalue", oldvalue != null  ? oldvalue.getString("id") : "");
				} else {
					Date oldvalue = (Date) changeData[0].getOldValue();
					this.getPageCache().put("datevalue", oldvalue != null ? DateUtils.format(oldvalue) : "");
				}
				// The changed field's name becomes the callback id that confirmCallBack branches
				// on. The new value is already in the model while the dialog is open.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(name, this);
				Map<Integer, String> btnNameMaps = new HashMap<>(2);
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "ZysRegisterFormPlugin_1", "taxc-tcret", new Object[0]));
				btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ZysRegisterFormPlugin_2", "taxc-tcret", new Object[0]));
				String msg = ResManager.loadKDString("切换“税务机关”或“税源有效期起止”将清空“征收子目和税率配置”信息，请确认。", "ZysRegisterFormPlugin_3", "taxc-tcret", new Object[0]);
				// 显示二次确认框
				this.getView().showConfirm(msg, "", MessageBoxOptions.YesNo , ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			}
		}

	}

	/**
	 * 校验是否启用资源税税种卡片
	 * @param orgId 组织id
	 * @return 返回结果
	 */
	private boolean checkOrg(Long orgId) {
		// 是否启用资源税税种卡片
		TaxResult<Map<Long, Map<String, Boolean>>> taxResult = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(Collections.singletonList(orgId));
		// This returns true only when the call succeeds, the org has an entry and its zys flag is
		// true. A failed call or empty data returns false with no message and leaves org as it is.
		if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
			Map<Long, Map<String, Boolean>> map = taxResult.getData();
			if (map.get(orgId) != null && map.get(orgId).containsKey("zys")) {
				boolean zysEnable = map.get(orgId).get("zys");
				if (!zysEnable) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。", "ZysRegisterFormPlugin_6", "taxc-tcret", new Object[0]));
					this.getModel().setValue("org", null);
					return false;
				}
				return true;
			}
			// An org whose entry is missing or has no zys key is treated like a disabled card: the
			// error is shown and org is cleared.
			this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。", "ZysRegisterFormPlugin_6", "taxc-tcret", new Object[0]));
			this.getModel().setValue("org", null);
			return false;
		}
		return false;
	}

	/**
	 * 设置默认税务机关
	 * @param orgId 组织id
	 */
	private void setTaxoffice(Long orgId) {
		//根据组织获取纳税主体，赋值税务机关
		TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
		// If the query fails or finds no tax main, the current tax office is kept. A value set
		// here is handled by propertyChanged like a taxoffice edit, so it can open the clear-rows
		// dialog when rows exist.
		if (result.isSuccess() && result.getData() != null) {
			DynamicObject taxMain = result.getData();
			this.getModel().setValue("taxoffice", taxMain.get("taxoffice"));
		}
	}

	/**
	 * Yes deletes every row of entryentity and keeps the new value. No writes the cached old value
	 * back. cancelFlag is "true" only around that setValue, so the change it causes skips the
	 * dialog, and the flag is then reset.
	 */
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String key = messageBoxClosedEvent.getCallBackId();
		if ("taxoffice".equals(key)) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				this.getModel().deleteEntryData("entryentity");
			}else{
				// 若选择“取消”维持第一步的修改值且保持之前所选的征收子目和税率配置
				this.getPageCache().put("cancelFlag", "true");
				this.getModel().setValue(key, this.getPageCache().get("taxofficevalue"));
				this.getPageCache().put("cancelFlag", "false");
			}
		} else if ("startdate".equals(key) || "enddate".equals(key)) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				this.getModel().deleteEntryData("entryentity");
			}else{
				// 若选择“取消”维持第一步的修改值且保持之前所选的征收子目和税率配置
				this.getPageCache().put("cancelFlag", "true");
				// The date was cached as text by DateUtils.format, so it is parsed back into a
				// Date before it is written.
				this.getModel().setValue(key, DateUtils.stringToDate2(this.getPageCache().get("datevalue")));
				this.getPageCache().put("cancelFlag", "false");
			}
		}
	}
}
