// Stand-in for the shared tax module (kd.taxc.bdtaxr): a generated (recyclable) bill number, written from the module's callers.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class CodeRuleRecycleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String number;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
