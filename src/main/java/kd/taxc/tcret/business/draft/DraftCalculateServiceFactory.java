/*
 * Maps each draft entity id to the ServiceProvider and the AbstractEngine its calculation uses.
 * Both lookup tables are filled once when the class loads and are only read afterwards.
 */
package kd.taxc.tcret.business.draft;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.FcsHireEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsPriceEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsTdsEngineServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.common.constant.TcretDraftConstant;

/**
 * 计税底稿计算服务工厂：按底稿实体取申报项目提供者和计算引擎。
 * <p>
 * The drafts compute their rows with the declaration's own pieces: the provider's item-list
 * service gives the items due, the engine builds the source details. The house and land-use tax
 * drafts use FcsServiceProvider and their tax's AbstractEngine; the vehicle and vessel draft uses
 * CcsServiceProvider and has no AbstractEngine (DraftServiceHelpler runs CcsEngineServiceImpl for
 * it). Instances are shared, like the engines of PbtDeclareUtil.
 */
public class DraftCalculateServiceFactory {

    /**
     * The three house and land-use drafts share one FcsServiceProvider instance; the vehicle and
     * vessel draft has its own CcsServiceProvider.
     */
    private static final Map<String, ServiceProvider> PROVIDER_MAP = new HashMap<>(8);

    private static final Map<String, AbstractEngine> ENGINE_MAP = new HashMap<>(8);

    static {
        // A single instance is registered under three keys, so any state it keeps is seen by all
        // three drafts.
        ServiceProvider fcsProvider = new FcsServiceProvider();
        PROVIDER_MAP.put(TcretDraftConstant.FCS_PRICE_TAXDRAFT, fcsProvider);
        PROVIDER_MAP.put(TcretDraftConstant.FCS_HIRE_TAXDRAFT, fcsProvider);
        PROVIDER_MAP.put(TcretDraftConstant.TDS_TAXDRAFT, fcsProvider);
        PROVIDER_MAP.put(TcretDraftConstant.CCS_TAXDRAFT, new CcsServiceProvider());

        ENGINE_MAP.put(TcretDraftConstant.FCS_PRICE_TAXDRAFT, new FcsPriceEngineServiceImpl());
        ENGINE_MAP.put(TcretDraftConstant.FCS_HIRE_TAXDRAFT, new FcsHireEngineServiceImpl());
        ENGINE_MAP.put(TcretDraftConstant.TDS_TAXDRAFT, new FcsTdsEngineServiceImpl());
    }

    private DraftCalculateServiceFactory() {
    }

    /**
     * 底稿对应的申报项目提供者；未知的底稿返回 null。
     */
    public static ServiceProvider getProviderServiceMap(String draftEntityId) {
        // This is a plain map lookup: the draft id must match a TcretDraftConstant key exactly,
        // with no trimming or case folding.
        return PROVIDER_MAP.get(draftEntityId);
    }

    /**
     * 底稿对应的计算引擎；车船税底稿和未知的底稿返回 null。
     */
    public static AbstractEngine getService(String draftEntityId) {
        // Callers must handle null; getDataByRunEngine does so by skipping house and land-use
        // items.
        return ENGINE_MAP.get(draftEntityId);
    }
}
