// Stand-in for the shared tax module (kd.taxc.bdtaxr): what a data synchronisation message names, written from the module's callers.
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import java.io.Serializable;

public class SynchronizeParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long sbbid;
    private final String templateType;
    private final Long orgId;

    public SynchronizeParam(Long sbbid, String templateType, Long orgId) {
        this.sbbid = sbbid;
        this.templateType = templateType;
        this.orgId = orgId;
    }

    public Long getSbbid() {
        return sbbid;
    }

    public String getTemplateType() {
        return templateType;
    }

    public Long getOrgId() {
        return orgId;
    }
}
