// Stand-in for the shared tax module (kd.taxc.bdtaxr): a formula for one report cell.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;

public class FormulaVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formulaKey;
    private String formula;
    private String formulaType;

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }
}
