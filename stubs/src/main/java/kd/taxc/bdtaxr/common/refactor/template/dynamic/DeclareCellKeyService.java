// Stand-in for the shared tax module (kd.taxc.bdtaxr): reads a report cell key "table#row#column".
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import kd.taxc.bdtaxr.common.vo.DeclareCellKeyVo;

public class DeclareCellKeyService {

    /**
     * "szyssbjmmxb#3#bqynse" gives table "szyssbjmmxb", row "3", column "bqynse"; a key of two
     * parts "table#column" has no row.
     */
    public static DeclareCellKeyVo getMembersByCellKey(String cellKey) {
        String[] parts = cellKey == null ? new String[0] : cellKey.split("#");
        DeclareCellKeyVo vo = new DeclareCellKeyVo();
        vo.setTableMember(parts.length > 0 ? parts[0] : null);
        vo.setRowMember(parts.length > 2 ? parts[1] : null);
        vo.setColMember(parts.length > 1 ? parts[parts.length - 1] : null);
        return vo;
    }
}
