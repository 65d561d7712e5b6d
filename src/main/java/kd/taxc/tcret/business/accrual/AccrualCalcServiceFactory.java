/*
 * Maps each accrual draft type to a calculation service built once in the static block, so every
 * later lookup only reads the map. A caller takes the service with getService, then calls
 * doCalAccrualInfo and doCalcAccrualDetails on it. An unknown or null type stops the run with a
 * business exception rather than returning null.
 */
package kd.taxc.tcret.business.accrual;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.tcret.business.accrual.impl.CcsAccrualServiceImpl;
import kd.taxc.tcret.business.accrual.impl.FcsAccrualServiceImpl;
import kd.taxc.tcret.business.accrual.impl.YhsAccrualServiceImpl;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.TcretAccrualEnum;

/**
 * 计提底稿计算服务工厂：按底稿类型取计算服务。
 * House tax and land use tax share FcsAccrualServiceImpl, which tells them apart by the draft's
 * taxtype. Environment protection tax and water resource tax drafts are filled in by hand on their
 * forms, so their service only builds the header and totals the rows the draft already holds.
 * One instance per type is shared by every caller, so an implementation keeps no per-call state.
 */
public class AccrualCalcServiceFactory implements TcretAccrualConstant {

    /**
     * Written only in the static block and read afterwards. A capacity of 8 is enough for the six
     * types.
     */
    private static final Map<String, AccrualCalcService> SERVICE_MAP = new HashMap<>(8);

    static {
        // One instance is stored under two keys, so fcs and cztdsys drafts go through the same
        // object.
        AccrualCalcService fcsService = new FcsAccrualServiceImpl();
        SERVICE_MAP.put(DRAFT_TYPE_FCS, fcsService);
        SERVICE_MAP.put(DRAFT_TYPE_CZTDSYS, fcsService);
        SERVICE_MAP.put(DRAFT_TYPE_YHS, new YhsAccrualServiceImpl());
        SERVICE_MAP.put(DRAFT_TYPE_CCS, new CcsAccrualServiceImpl());
        // Each manual instance holds its own draft type, which it needs later to choose the header
        // entity.
        SERVICE_MAP.put(DRAFT_TYPE_HJBHS, new ManualAccrualServiceImpl(DRAFT_TYPE_HJBHS));
        SERVICE_MAP.put(DRAFT_TYPE_SZYS, new ManualAccrualServiceImpl(DRAFT_TYPE_SZYS));
    }

    private AccrualCalcServiceFactory() {
    }

    /**
     * 根据底稿类型获取计算服务
     *
     * @param drafttype 底稿类型（fcs、cztdsys、yhs、ccs、hjbhs、szys）
     * @return 计算服务；不支持的类型抛出 KDBizException
     */
    public static AccrualCalcService getService(String drafttype) {
        // A null type is handled like an unregistered one: both reach the exception below.
        // String.format shows a null type as "null" in the message.
        AccrualCalcService service = drafttype == null ? null : SERVICE_MAP.get(drafttype);
        if (service == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("底稿类型“%s”不支持计提计算。",
                    "AccrualCalcServiceFactory_0", "taxc-tcret", new Object[0]), drafttype));
        }
        return service;
    }

    /**
     * 手工录入明细的计提底稿（环保税、水资源税）：表头按参数生成，明细由用户在表单上录入。
     * The details are not computed: the rows already on the draft are kept as they are and only
     * jtynsesum is refreshed. A draft generated through AccrualServiceHelper therefore has no rows,
     * and generate refuses it with its own empty-detail message.
     */
    private static final class ManualAccrualServiceImpl implements AccrualCalcService {
        /**
         * Fixed for the life of the instance. It selects the header entity through
         * TcretAccrualEnum.getEntityByDraftType.
         */
        private final String drafttype;

        private ManualAccrualServiceImpl(String drafttype) {
            this.drafttype = drafttype;
        }

        @Override
        public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
            // The shared builder creates the header for this instance's entity and adds no rows.
            return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, TcretAccrualEnum.getEntityByDraftType(drafttype));
        }

        @Override
        public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
            DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
            // The total is written back so the header agrees with the rows the draft holds. The
            // same collection is returned, not a copy.
            accrualDraftObj.set(JTYNSESUM, doSumJtynse(detailList));
            return detailList;
        }
    }
}
