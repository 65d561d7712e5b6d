// Stand-in for the shared tax module (kd.taxc.bdtaxr): a general-ledger account, as the finance fetch keys it, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

/** The module only passes these along (Map<String, BdAccountVO>); a plain bean of id, number and name. */
public class BdAccountVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
