/*
 * Default for the account custom filter extension point: setFilters leaves the given filter list
 * untouched and only writes an info log line.
 */
package kd.taxc.tcret.business.extpoint;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.taxc.tcret.extpoint.IAccountCustomFilterService;

/**
 * 扩展点默认实现：不增加任何过滤条件，仅记录调用日志
 */
public class DefaultAccountCustomFilterServiceImpl implements IAccountCustomFilterService {
    private static Log logger = LogFactory.getLog(DefaultAccountCustomFilterServiceImpl.class);
    @Override
    public void setFilters(List<QFilter> filterList) {
        // The list is never read, so even a null list passes without error.
        logger.info("kd.taxc.tcret.business.extpoint.DefaultAccountCustomFilterServiceImpl.setFilters");
    }
}
