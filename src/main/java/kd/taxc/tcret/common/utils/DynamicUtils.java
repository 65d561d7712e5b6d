/*
 * Resolves a primary key into a cached DynamicObject according to the type of a named property. A
 * base-data property loads from its own base entity, and a flex property loads from
 * bd_flexauxprop. Both methods return null for a null key or any other property type.
 */
package kd.taxc.tcret.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicUtils {

    private static final Log LOGGER = LogFactory.getLog(DynamicUtils.class);

    public static DynamicObject setDynamicObject(DataEntityPropertyCollection properties, String fieldName, Object pkId) {
        if (pkId == null) return null;
        IDataEntityProperty dataEntityProperty = properties.get(fieldName);
        if (dataEntityProperty instanceof BasedataProp) {
            String entityId = ((BasedataProp) dataEntityProperty).getBaseEntityId();
            // Load failures for base data are logged and turned into null, while the flex variant
            // lets them propagate to the caller.
            try {
                return BusinessDataServiceHelper.loadSingleFromCache(pkId, entityId);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        return null;
    }
    public static DynamicObject setFlexDynamicObject(DataEntityPropertyCollection properties, String fieldName, Object pkId) {
        if (pkId == null) return null;
        IDataEntityProperty dataEntityProperty = properties.get(fieldName);
        if (dataEntityProperty instanceof FlexProp) {
            return BusinessDataServiceHelper.loadSingleFromCache(pkId, "bd_flexauxprop");
        }
        return null;
    }
}
