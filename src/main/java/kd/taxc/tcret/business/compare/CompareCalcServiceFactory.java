/*
 * Resolves the compare-draft calculation service by draft type from a map filled once when the
 * class loads. Callers then run doCalcCompareDetails on the draft.
 */
package kd.taxc.tcret.business.compare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tcret.business.compare.impl.FcsTdsCompareCalcServiceImpl;
import kd.taxc.tcret.business.compare.impl.YhsCompareCalcServiceImpl;
import kd.taxc.tcret.common.enums.CompareListEnum;

/**
 * 比对底稿计算服务工厂：按比对底稿类型取计算服务。
 * House tax and land use tax share FcsTdsCompareCalcServiceImpl, which tells them apart by the
 * draft's drafttype. One instance per type is shared by every caller.
 */
public class CompareCalcServiceFactory {

    /**
     * Written only in the static block. Three keys fit a capacity of 4, whose default resize
     * threshold is 3.
     */
    private static final Map<String, CompareCalcService> SERVICE_MAP = new HashMap<>(4);

    static {
        SERVICE_MAP.put(CompareListEnum.YHS_BD.getDraftType(), new YhsCompareCalcServiceImpl());
        CompareCalcService fcsTdsService = new FcsTdsCompareCalcServiceImpl();
        SERVICE_MAP.put(CompareListEnum.FCS_BD.getDraftType(), fcsTdsService);
        SERVICE_MAP.put(CompareListEnum.CZTDSYS_BD.getDraftType(), fcsTdsService);
    }

    private CompareCalcServiceFactory() {
    }

    /**
     * 根据比对底稿类型获取计算服务
     *
     * @param drafttype 比对底稿类型（yhs_bd、fcs_bd、cztdsys_bd）
     * @return 计算服务；不支持的类型抛出 KDBizException
     */
    public static CompareCalcService getService(String drafttype) {
        // A null type skips the lookup and is reported the same way as an unregistered type. The
        // message shows the type as it was passed in.
        CompareCalcService service = drafttype == null ? null : SERVICE_MAP.get(drafttype);
        if (service == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("底稿类型“%s”不支持比对计算。",
                    "CompareCalcServiceFactory_0", "taxc-tcret", new Object[0]), drafttype));
        }
        return service;
    }
}
