/*
 * Runs a stamp-duty dialog that gathers a tax organization, its tax office and a declaration date,
 * then lists the stamp-duty tax source rows that can be declared for that combination.
 * afterCreateNewData picks an allowed starting organization and checks that stamp duty is enabled
 * for it. propertyChanged then keeps the tax office and the entry grid in step with whatever the
 * user edits, and both paths rebuild the grid through refreshEntryEntity. Clicking OK returns the
 * organization, office, date and a period-to-declare-type map to the parent form, then closes the
 * dialog.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.zerodeclare.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;

/**
 * 生成申报表弹框插件
 */
public class GenerateSbbDialogPlugin extends AbstractLicenseCheckBillPlugin {

	private static final String ORG = "org";
	private static final String TAXOFFICE = "taxoffice";
	private static final String DECLAREDATE = "declaredate";
	/**
	 * These are the entry fields copied, by identical name, from each tax source object into a
	 * grid row.
	 */
	private static final String FIELDS = "taxitem,subtaxitem,skssqq,skssqz,declaretype,taxation,verifybasis,ynse,deductioncode,taxrate";
	
	@Override
	public void registerListener(EventObject e) {
		// Only the OK button is registered, so click() can assume it was triggered by btnok.
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		
		// The candidates are the organizations that the current user has permission on and that
		// are marked as taxpayers.
		TaxResult<List<Long>> taxResult =  TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        List<Long> orgIds = taxResult.getData();
        // With no usable organization the dialog stays empty: no org, no office and no rows are
        // set.
        if(EmptyCheckUtils.isEmpty(orgIds)){
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。","GenerateSbbDialogPlugin_0","taxc-tcret",new Object[0]));
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String selectOrg = (String)customParams.get("selectOrg");

        // The caller may pass selectOrg as a custom parameter; otherwise the user's current
        // organization is the candidate.
        Long orgId = StringUtils.isNotBlank(selectOrg) ?
        		Long.parseLong(selectOrg)
        		:RequestContext.get().getOrgId();

        // Fallback order: a passed but unpermitted selectOrg falls back to the current
        // organization if that one is permitted, else to the first permitted id. For example, with
        // ids [10, 20], selectOrg "30" and current org 20, the result is 20.
        if(!orgIds.contains(orgId)){
        	if(StringUtils.isNotBlank(selectOrg)){
        		if (!orgIds.contains(RequestContext.get().getOrgId())) {
					orgId = orgIds.get(0);
				} else {
					orgId = RequestContext.get().getOrgId();
				}
        	} else {
        		orgId = orgIds.get(0);
        	}
        }

        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);

        Boolean yhsEnable = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();

        // The stamp-duty block only applies when a tax main record was found, and it leaves the
        // org field unset.
        if(!yhsEnable && result.isSuccess() && result.getData() != null) {
        	String orgName = ((DynamicObject)result.getData()).getString("orgid.name");
        	this.getView().showErrorNotification(String.format(ResManager.loadKDString("“税务组织：%s”未启用印花税，无法生成申报表。","GenerateSbbDialogPlugin_4","taxc-tcret",new Object[0]),orgName));
        	return ;
        }

		this.getModel().setValue(ORG, orgId);
		// The office is copied from the tax main record, and the grid is filled only when such a
		// record exists.
		if (result.getData() != null) {
			DynamicObject taxoffice = ((DynamicObject) result.getData()).getDynamicObject(TAXOFFICE);
			this.getModel().setValue(TAXOFFICE, taxoffice);
			this.refreshEntryEntity();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Changing the org revalidates it and reloads the office; changing the office or the date
		// only reloads the grid.
		if (ORG.equals(name)) {
			DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// A cleared org becomes id 0, so the lookups below run for 0 and end up clearing the
			// office and the rows.
			long orgId = org != null ? org.getLong("id") : 0;
			if(org != null){
				// Organizations not licensed for the zerodeclare feature are rejected by clearing
				// both the org and the office.
				boolean notAuthorize = LicenseCheckServiceHelper.isOrgNotAuthorize(orgId, this.getView(),this.getView().getFormShowParameter().getAppId(),"zerodeclare");
				if(notAuthorize){
					this.getModel().setValue(ORG, null);
					this.getModel().setValue(TAXOFFICE, null);
					return;
				}
				//校验当前组织是否启用印花税
				Boolean yhsEnable = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
				if(!yhsEnable) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("“税务组织：%s”未启用印花税，无法生成申报表。","GenerateSbbDialogPlugin_4","taxc-tcret",new Object[0]),org.getString("name")));
					this.getModel().setValue(ORG, null);
					return;
				}
			}
			//税务组织切换，同时带入主管税务机关
			DynamicObject taxMain = (DynamicObject)TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
			if (taxMain != null) {
				this.getModel().setValue(TAXOFFICE, taxMain.get("taxoffice"));
			} else {
				this.getModel().setValue(TAXOFFICE, null);
			}
			this.refreshEntryEntity();
		} else if (TAXOFFICE.equals(name) || DECLAREDATE.equals(name)) {
			this.refreshEntryEntity();
		}
	}
	
	/**
	 * 刷新分录
	 */
	private void refreshEntryEntity() {
		DynamicObject entity = this.getModel().getDataEntity();
		long orgId = entity.getLong("org_id");
		long taxofficeId = entity.getLong("taxoffice_id");
		Date declaredate = entity.getDate(DECLAREDATE);
		List<DynamicObject> dynamicObjects = YhsTaxSourceServiceHelper.queryYhsTaxSource(orgId, taxofficeId, declaredate);
		// Existing rows are deleted first so that each refresh replaces the grid instead of
		// appending to it.
		this.getModel().deleteEntryData("entryentity");
		// Rows are filled between beginInit and endInit, and updateView then pushes the rebuilt
		// grid to the client.
		this.getModel().beginInit();
		for (DynamicObject dynamicObject : dynamicObjects) {
			int row = this.getModel().createNewEntryRow("entryentity");
			for (String field : FIELDS.split(",")) {
				this.getModel().setValue(field, dynamicObject.get(field), row);
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	@Override
	public void click(EventObject evt) {
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		// An empty grid keeps the dialog open with a tip rather than returning nothing to the
		// parent.
		if (rowCount == 0){
			this.getView().showTipNotification(ResManager.loadKDString("印花税税源中可供申报的数据为空，无法生成申报表。","GenerateSbbDialogPlugin_1","taxc-tcret",new Object[0]));
			return;
		}
		Map<String, Object> custom = new HashMap<String, Object>();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Map<String,String> dateMap = new HashMap<String, String>();
		DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
		for(DynamicObject entity:entitys) {
			Date skssqq = entity.getDate("skssqq");
			Date skssqz = entity.getDate("skssqz");
			String declaretype = entity.getString("declaretype");
			// The key is the formatted start and end dates joined by "-", so rows that share a tax
			// period collapse into one entry and the last row's declare type wins.
			dateMap.put(DateUtils.format(skssqq)+"-"+DateUtils.format(skssqz), declaretype);
		}
		// The ids are passed as strings, read from the model's org_id and taxoffice_id values.
		custom.put("orgid",dataEntity.getString("org_id"));
		custom.put("taxoffice",dataEntity.getString("taxoffice_id"));
		custom.put("declaremonth", dataEntity.getDate("declaredate"));
		custom.put("dateMap", dateMap);
		// The data is handed back to the parent before the dialog closes, and the success
		// operation is recorded afterwards.
		this.getView().returnDataToParent(custom);
		this.getView().close();
		String operateName = ResManager.loadKDString("确定","GenerateSbbDialogPlugin_2","taxc-tcret",new Object[0]);
		String operateDescription = ResManager.loadKDString("生成申报表成功","GenerateSbbDialogPlugin_3","taxc-tcret",new Object[0]);
		OperatorDialogUtils.operateDialog("ccxws","tcret_yhs_tax_source_info",operateName,operateDescription);
	}
}
