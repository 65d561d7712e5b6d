// Stand-in for the shared tax module (kd.taxc.bdtaxr): report templates. Reads the templates
// (bdtaxr_template: type, id) from the in-memory store.
package kd.taxc.bdtaxr.common.refactor.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateUtils {

    /** The id of the template of that type, or null when there is none. */
    public static Long getTemplateIdByType(String type) {
        DynamicObject template = QueryServiceHelper.queryOne("bdtaxr_template", "id", new QFilter[] {new QFilter("type", "=", type)});
        return template == null ? null : template.getLong("id");
    }
}
