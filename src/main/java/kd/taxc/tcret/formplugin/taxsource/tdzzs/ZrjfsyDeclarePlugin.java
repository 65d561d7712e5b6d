/*
 * Drives a declaration form of template type latzrjf for a project, where the project field
 * tdzzsxm and the period fields skssqq and skssqz pick one declaration. Once the project and both
 * dates are set, afterPropertyChanged finds a matching tcvat_nsrxx record or generates a new id
 * and number, caches them and opens the inner page. queryNsrxx reads the cached id back. Opening
 * parameters or a hyperlink load fill in the project and cache its id for setRequestModel. Closing
 * the view first removes source data of a declaration opened in edit mode but never saved. The
 * project picker is limited to the organization and to two project phases.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcret.common.utils.EngineUtils;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SySkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.XmListener;

public class ZrjfsyDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
	private static Log LOGGER = LogFactory.getLog(ZrjfsyDeclarePlugin.class);

    /**
     * Entity key used to generate a new declaration id and number. Numbers it yields that start
     * with LVAT-05 are rewritten in afterPropertyChanged.
     */
    private static final String TDM_TDZZS_WPXSSWDJ = "tdm_tdzzs_wpxsswdj";

    /**
     * One static list shared by every instance, filled once in the order organization, project,
     * period-end listener; each constructor hands this same list to the base class.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();
    
    static {
		controlListeners.add(new SyOrgListener());
		controlListeners.add(new XmListener());
		controlListeners.add(new SySkssqzListener());
	}

    public ZrjfsyDeclarePlugin() {
		setControlListeners(controlListeners);
	}
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the project picker, so beforeF7Select can require an
        // organization and apply the phase filter.
        BasedataEdit contract = (BasedataEdit)this.getControl("tdzzsxm");
        contract.addBeforeF7SelectListener(this);
    }
    
    /**
     * 携带初始化参数
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only when the opener passed a project. The String casts require the three values to
        // be strings, otherwise a ClassCastException is thrown.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("tdzzsxm")) {
            this.getModel().setValue("tdzzsxm", customParams.get("tdzzsxm"));
            this.getModel().setValue("skssqq", customParams.get("skssqq"));
            this.getModel().setValue("skssqz", customParams.get("skssqz"));
            // setRequestModel later reads this cached project id.
            this.getPageCache().put("taxsourceid", (String)customParams.get("tdzzsxm"));
            this.getPageCache().put("skssqq", (String)customParams.get("skssqq"));
            this.getPageCache().put("skssqz", (String)customParams.get("skssqz"));
            /** 打开申报界面 */
            openDeclarePage(false);
        }
    }
    
    public String getTemplateType() {
	    return "latzrjf";
    }
    
    /**
     * 以项目的缴款期限作为纳税期限
     */
    @Override
    protected String[] getTaxLimits() {
  		String[] taxlimit;
  		DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
  		// With a project selected, its paymentdeadline becomes the single tax limit; otherwise the
  		// base class limits apply.
  		if (xm != null) {
  			String taxlimit0 = xm.getString("paymentdeadline");
  			taxlimit = new String[] {taxlimit0};
  			return taxlimit;
  		}
  		return super.getTaxLimits();
  	}

    /**
     * 初始化申报单数据
     */
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // The cached project id is sent as two business values, under taxsourceid and
        // latprojectid. It is also sent as an extend parameter, next to the fixed source type
        // tdm_tdzzs_clearing_unit.
        requestModel.addBusinessValue("taxsourceid", this.getPageCache().get("taxsourceid"));
        requestModel.addBusinessValue("latprojectid", this.getPageCache().get("taxsourceid"));

        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxsourceid", this.getPageCache().get("taxsourceid"));
        extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
        requestModel.setExtendParams(extendParams);

        requestModel.getOperation();
        requestModel.getRefresh();
    }

    private void runFetchEngine(DeclareRequestModel requestModel, Map<String, Object> extendParams) {
        try (TXHandle h = TX.required()) {
            try {
                EngineModel engineModel = new EngineModel(requestModel.getOrgId().toString(), requestModel.getSkssqq(),
                        requestModel.getSkssqz());
                engineModel.getCustom().put("FromClass", "TdzzsWpAutoCollectEngine");
                List<Long> orgids = Longs.asList(requestModel.getOrgId());
                Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgids, DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()));
                engineModel.addCustom("OrgRelationMap", orgRelationMap);
                engineModel.addCustom("yjxm", Long.parseLong((String)extendParams.get("taxsourceid")));
                String sbbid = String.valueOf(requestModel.getId());
                engineModel.addCustom("sbbid", sbbid);
                EngineUtils.execute(Collections.singletonList(engineModel));
            } catch (Exception e1) {
                h.markRollback();
                LOGGER.error("runFetchEngine error", e1);
                throw e1;
            }
        }
    }

    /**
     * 从超链接加载时，按申报表的税源回填项目
     */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // getLong's result is boxed, then written to the project field and, as a string, to the
        // page cache that setRequestModel reads.
        Long taxsourceid = (Long) nsrxx.getLong("taxsourceid");
        this.getModel().setValue("tdzzsxm", taxsourceid);
        this.getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
    }
    
    /**
     * 不初始化模型数据
     */
    public boolean initModelValue(boolean orgChange, String orgId){
    	// Returns false for any organization id and change flag.
    	return false;
    }

    public Map<String, Object> getExtendParams() {
        Map<String, Object> extendParams = new HashMap<>();
        DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
        // Returns an empty map when no project is selected; otherwise it holds the project id as a
        // string under tdzzsxm.
        if (EmptyCheckUtils.isNotEmpty(xm)) {
            extendParams.put("tdzzsxm", xm.getString("id"));
        }
        return extendParams;
    }


    /**
     * 重置按钮点击不处理，由操作后事件执行重置
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The reset click is dropped so base click handling does not run; afterDoOperation
        // performs the reset.
        if ("bar_reset".equals(key)) {
            return;
        }
        super.itemClick(evt);
    }

    /**
     * 操作后事件监听
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        // For bar_reset only super.reset() runs, and the base afterDoOperation is skipped.
        if ("bar_reset".equals(key)) {
            super.reset();
        } else {
            super.afterDoOperation(afterDoOperationEventArgs);
        }
    }

    @Override
    public boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        boolean b = super.checkBeforeSave(args);
        // Requires the operation source to be a Donothing; any other source type fails the cast.
        String key = ((Donothing)args.getSource()).getOperateKey();
        if("save".equals(key) && b){
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
            String msg = "";
            boolean success = EmptyCheckUtils.isEmpty(msg);
            if (!success) {
                this.getView().showErrorNotification(msg);
            }
            return success;
        }
        return b;
    }

    @Override
    protected void closeView() {
        // Leftover temporary data is removed before the base close runs.
        deleteDiscardTempData();
        super.closeView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        if("tdzzsxm".equals(fieldName)){
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            // Without an organization the picker is cancelled with a tip, because the list is
            // filtered by that organization's id.
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "WpxsDeclarePlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Besides matching the organization, a project is offered only if its phase number is
            // LVAT-sblx-06 or LVAT-sblx-07; the two filters are joined with and.
            QFilter xmjdQFilter = new QFilter("phase.number", "in", Arrays.asList("LVAT-sblx-06", "LVAT-sblx-07"));
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg","=",org.getLong("id")).and(xmjdQFilter));

        }
    }

    private void deleteDiscardTempData() {
        String operationStatus = (String)getPageCache().get("operation");
        String sbbid = getPageCache().get("sbbid");
        // Deletes only when three things hold: the cached operation is edit, an id is cached, and
        // no tcvat_nsrxx row with that id exists, meaning an id was generated for a new
        // declaration that was never saved. A declaration that was saved, or opened in read mode,
        // keeps its source data.
        if ("edit".equals(operationStatus) && EmptyCheckUtils.isNotEmpty(sbbid) && !QueryServiceHelper.exists("tcvat_nsrxx", Long.valueOf(Long.parseLong(sbbid)))) {
            SourceOperateHelper.deleteSourceTpEntity(getTemplateType(), EmptyCheckUtils.isEmpty(sbbid) ? null : Long.valueOf(Long.parseLong(sbbid)));
        }
    }

	public void afterPropertyChanged(PropertyChangedArgs args,String changetype) {
		String name = args.getProperty().getName();
		// A change of the start date alone never triggers a lookup; a change of the project, the
		// end date or any other property does.
		if ("skssqq".equals(name)) {
			return;
		}
		DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
		Date skssqq = (Date) getModel().getValue("skssqq");
		Date skssqz = (Date) getModel().getValue("skssqz");
		// Needs the project and both dates. The record is matched on project id, this plugin's
		// template type and both dates, so another template type's record for the same project and
		// period is not reused.
		if (xm != null && skssqq != null && skssqz != null) {
			String operationStatus = "read";
			boolean refresh = false;
			QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
			QFilter q2 = new QFilter("type", "=", this.getTemplateType());
			QFilter q3 = new QFilter("skssqq", "=", skssqq);
			QFilter q4 = new QFilter("skssqz", "=", skssqz);
			DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[] { q1, q2, q3, q4 });
			Long sbbid;
			String billno;
			// With no matching record, the page opens in edit mode with refresh set, using a newly
			// generated id and number.
			if (nsrxx == null) {
				operationStatus = "edit";
				refresh = true;
				sbbid = DeclareServiceHelper.generateSBBId(TDM_TDZZS_WPXSSWDJ);
				billno = DeclareServiceHelper.generateSBBNo(TDM_TDZZS_WPXSSWDJ);
				// 申报单号前缀由LVAT-05替换为LVAT-06
				if (StringUtil.isNotBlank(billno) && billno.startsWith("LVAT-05")) {
					billno = billno.replace("LVAT-05", "LVAT-06");
				}
			} else {
				sbbid = nsrxx.getLong("id");
				billno = nsrxx.getString("billno");
			}
			getModel().setValue("declarenumber", billno);
			// The cached sbbid is read later by queryNsrxx and by deleteDiscardTempData when the
			// view closes.
			getPageCache().put("sbbid", String.valueOf(sbbid));
			getPageCache().put("sbbbillno", billno);
			getPageCache().put("skssqq", DateUtils.format(skssqq));
			getPageCache().put("skssqz", DateUtils.format(skssqz));

			showInnerPage(refresh, operationStatus);
		}
	}
	
	protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
		// Ignores its four arguments; the result depends only on the sbbid cached by
		// afterPropertyChanged.
		return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
	}

}
