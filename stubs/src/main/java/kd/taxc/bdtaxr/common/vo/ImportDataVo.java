// Stand-in for the shared tax module (kd.taxc.bdtaxr): context of a declaration report import, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

/** The module only receives it as a parameter and reads nothing from it. */
public class ImportDataVo implements Serializable {

    private static final long serialVersionUID = 1L;
}
