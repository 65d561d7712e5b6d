// Stand-in for the shared tax module (kd.taxc.bdtaxr): finds the unified-edit service of a page.
// A template's own service is named in the host's bindings file by the page's form id or its
// template type: ext.UnifiedDeclareReportEditService.<formId or templatetype>=class; otherwise the
// default service serves. One service per view.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit;

import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;
import kd.bos.host.Metadata;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;

public class UnifiedDeclareReportEditFactory {
    private static final String KEY = "ext.UnifiedDeclareReportEditService.";
    private static final Map<IFormView, DefaultUnifiedDeclareReportEditService> SERVICES = new WeakHashMap<>();

    public static synchronized UnifiedDeclareReportEditService getInstance(IFormView view) {
        DefaultUnifiedDeclareReportEditService service = SERVICES.get(view);
        if (service == null) {
            String name = Metadata.get(KEY + view.getFormShowParameter().getFormId());
            Object type = view.getFormShowParameter().getCustomParams().get("templatetype");
            if (name == null && type != null) {
                name = Metadata.get(KEY + type);
            }
            try {
                service = name == null ? new DefaultUnifiedDeclareReportEditService()
                        : (DefaultUnifiedDeclareReportEditService) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("unified edit service " + name, e);
            }
            service.setView(view);
            SERVICES.put(view, service);
        }
        return service;
    }
}
