/*
 * Tax-report list operation built on the shared declare query list operation. It prepares billno
 * and versiontype, blocks deleting reports whose versiontype is sjxz, and removes a report's draft
 * write-back data through revWriteDraft.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.taxdeclare.opplugin.DeclareQueryListOp;
import kd.taxc.tcret.business.draft.DraftWriteBackService;

public class TcretDeclareQueryListOp extends DeclareQueryListOp {

    /**
     * Deletes the draft write-back information for this report's id, passed as a one-element list.
     */
    protected void revWriteDraft(DynamicObject entity) {
        String type = entity.getString("type");
        Long sbbid = entity.getLong("id");
        DraftWriteBackService.deleteDeclareReportInfo(Collections.singletonList(sbbid));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("versiontype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only the delete operation is checked; each sjxz row gets a fatal error whose
                // text says reports downloaded from the tax bureau cannot be deleted.
                if ("delete".equals(this.getOperateKey())) {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        String versiontype = dataEntity.getDataEntity().getString("versiontype");
                        if ("sjxz".equals(versiontype)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("税局下载的申报表不支持删除。", "TcretDeclareQueryListOp_1", "taxc-tcret", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
