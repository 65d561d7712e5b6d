/*
 * Drives a declaration form for a project, where the project field tdzzsxm and the period fields
 * skssqq and skssqz together pick one declaration. When all three are set, afterPropertyChanged
 * finds a matching tcvat_nsrxx record or generates a new id and number, caches them in the page
 * cache and opens the inner page. queryNsrxx later reads that cached id back. Opening parameters
 * or a hyperlink load fill in the project and cache its id for setRequestModel. Saving adds a
 * project check from TdzzsTaxSourceService, and the project picker lists only projects of the
 * chosen organization.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcret.business.taxsource.tdzzs.TdzzsTaxSourceService;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SySkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.XmListener;

public class YjDeclarePlugin extends AbstractDeclareReportPlugin  implements BeforeF7SelectListener {
	/**
	 * Entity key passed to DeclareServiceHelper to generate a new declaration id and number when
	 * no record exists for the project and period.
	 */
	private static final String TCRET_TDZZS_YJSYXX = "tcret_tdzzs_yjsyxx";
	
	/**
	 * One static list shared by every instance of this plugin. It is filled once in the static
	 * block in the order organization, project, period-end listener, and each constructor hands
	 * the same list to the base class.
	 */
	private static List<IControlListener> controlListeners = new ArrayList<>();
	
	static {
		controlListeners.add(new SyOrgListener());
		controlListeners.add(new XmListener());
		controlListeners.add(new SySkssqzListener());
	}
	
	public YjDeclarePlugin() {
		setControlListeners(controlListeners);
	}
	
    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
        // Registers this plugin on the project picker, so beforeF7Select can require an
        // organization and filter the list.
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
        // Fields and cache are filled only when the opener passed a project. The casts below
        // require the three values to be strings; any other type throws a ClassCastException.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("tdzzsxm")) {
            this.getModel().setValue("tdzzsxm", customParams.get("tdzzsxm"));
            this.getModel().setValue("skssqq", customParams.get("skssqq"));
            this.getModel().setValue("skssqz", customParams.get("skssqz"));
            // setRequestModel later sends this cached taxsourceid with the declaration request.
            this.getPageCache().put("taxsourceid", (String)customParams.get("tdzzsxm"));
            this.getPageCache().put("skssqq", (String)customParams.get("skssqq"));
            this.getPageCache().put("skssqz", (String)customParams.get("skssqz"));
            /** 打开申报界面 */
            openDeclarePage(false);
        }
    }
    
    public Map<String, Object> getExtendParams() {
    	Map<String, Object> extendParams = new HashMap<>();
    	// Returns an empty map when no project is selected; otherwise it holds the project id as a
    	// string under tdzzsxm.
    	DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
    	if (EmptyCheckUtils.isNotEmpty(xm)) {
    		extendParams.put("tdzzsxm", xm.getString("id"));
    	}
		return extendParams;
    }
    
    public String getTemplateType() {
        return "latyj";
    }
    
    /**
     * 以项目的缴款期限作为纳税期限
     */
    protected String[] getTaxLimits() {
  		String[] taxlimit;
  		DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
  		// With a project selected, the only deadline is its paymentdeadline value; without one,
  		// the base class limits apply.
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
        // Reads the project id cached by afterCreateNewData or doInLoadFromHyperLinkClick. The
        // same id is sent as a business value and as an extend parameter, next to the fixed source
        // type.
        requestModel.addBusinessValue("taxsourceid", this.getPageCache().get("taxsourceid"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
        extendParams.put("taxsourceid", this.getPageCache().get("taxsourceid"));
        requestModel.setExtendParams(extendParams);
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
    	// Returns false whatever the arguments are.
    	return false;
    }
    
	/**
	 * 重置按钮点击不处理，由操作后事件执行重置
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		// The reset button's click is dropped here so the base click handling does not run; the
		// reset itself happens in afterDoOperation.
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
		// The project check runs only for save and only after the base checks pass. A non-empty
		// message from checkOfYjsySave is shown as an error and blocks the save.
		if("save".equals(key) && b){
			DynamicObject org = (DynamicObject)getModel().getValue("org");
	        DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
	        String msg = TdzzsTaxSourceService.checkOfYjsySave(org.getLong("id"),xm.getLong("id"));
	        boolean success = EmptyCheckUtils.isEmpty(msg);
	        if (!success) {
	    		this.getView().showErrorNotification(msg);
	    	}
	        return success;
		}
		return b;
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        if("tdzzsxm".equals(fieldName)){
        	DynamicObject org = (DynamicObject)getModel().getValue("org");
        	// Without an organization the picker is cancelled with a tip, because the project list
        	// is filtered by that organization's id.
        	if(org == null){
        		this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "YjDeclarePlugin_0", "taxc-tcret", new Object[0]));
        		evt.setCancel(true);
        		return;
        	}
        	ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        	formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg","=",org.getLong("id")));
        	
        }
    }

	public void afterPropertyChanged(PropertyChangedArgs args,String changetype) {
    	DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
    	Date skssqq = (Date)getModel().getValue("skssqq");
    	Date skssqz = (Date)getModel().getValue("skssqz");
    	// Runs after any property change, but only once project, start and end are all set.
    	// Example: if project 1001 already has a latyj record for the same period, the page opens
    	// in read mode with that record's id and billno. With no record, a fresh id and number are
    	// generated, the mode is edit and refresh is true.
    	if (xm != null && skssqq != null && skssqz != null) {
    		String operationStatus = "read";
			boolean refresh = false;
			QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
			QFilter q2 = new QFilter("type", "=", "latyj");
			QFilter q3 = new QFilter("skssqq", "=", skssqq);
			QFilter q4 = new QFilter("skssqz", "=", skssqz);
			DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[] { q1, q2, q3, q4 });
			Long sbbid;
			String billno;
			if (nsrxx == null) {
				operationStatus = "edit";
				refresh = true;
				sbbid = DeclareServiceHelper.generateSBBId(TCRET_TDZZS_YJSYXX);
				billno = DeclareServiceHelper.generateSBBNo(TCRET_TDZZS_YJSYXX);
			} else {
				sbbid = nsrxx.getLong("id");
				billno = nsrxx.getString("billno");
			}
			getModel().setValue("declarenumber", billno);
			// queryNsrxx later reads this cached sbbid instead of its own arguments.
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
