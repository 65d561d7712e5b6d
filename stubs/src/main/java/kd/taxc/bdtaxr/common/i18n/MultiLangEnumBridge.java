// Stand-in for the shared tax module (kd.taxc.bdtaxr): multi-language text holder, written from the module's callers.
package kd.taxc.bdtaxr.common.i18n;

import java.io.Serializable;

/** Holds a default text with its resource key and project; without a resource store the text is returned as is. */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return description;
    }

    public String getDescription() {
        return description;
    }
}
