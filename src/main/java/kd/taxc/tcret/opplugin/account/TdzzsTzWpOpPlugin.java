/*
 * Checks on save whether rooms in a ledger bill carry the ywpsb status in their project and are
 * already held in a ledger, and keeps related data in step around save and delete. The validator
 * gathers each bill's room ids from both detail entries and groups them by project. It asks
 * TdzzsWpService which project rooms carry that status, then looks up existing ledgers bill by
 * bill for the matched rooms and throws on the first hit. On delete, the bills' adjustment records
 * are removed inside the transaction. After a save, each bill's id is written back to the tax
 * source.
 */
package kd.taxc.tcret.opplugin.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.taxc.tcret.business.account.TdzzsWpService;
import kd.taxc.tcret.business.taxsource.tdzzs.TdzzsTaxSourceService;

import org.apache.commons.lang3.StringUtils;

/**
 * 土地增值税房间台账保存前，校验房间明细合同明细中单据所属的房间在尾盘申报中是否存在。
 */
public class TdzzsTzWpOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Asks for both detail collections to be loaded with the bills, because the validator reads
     * room ids from each of them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity1");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //校验尾盘申报的房间是否存在
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取操作的标识
                String operateKey = this.getOperateKey();
                // 判断是否保存操作
                boolean isSave = StringUtils.equals("save", operateKey);
                if (isSave) {
                    // projectRoomMap collects rooms per project for the project query. billRoomIds
                    // keeps each bill's rooms in the same order as dataEntities, and the per-bill
                    // loop below relies on that order when it pairs index i with dataEntities[i].
                    Map<Long, List<Long>> projectRoomMap = new HashMap<>(16);
                    List<List<Long>> billRoomIds = new ArrayList<>();
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject entity = dataEntity.getDataEntity();
                        Long projectId = entity.getLong("tdzzsproject.id");
                        //房间明细、合同明细校验
                        DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                        DynamicObjectCollection entryentity1 = entity.getDynamicObjectCollection("entryentity1");
                        // A bill with both details empty gets a fatal error, and the return ends
                        // the validator, so no bill in this batch reaches the ledger lookup.
                        if (entryentity.isEmpty() && entryentity1.isEmpty()) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“房间明细”中数据为空，请检查。", "TdzzsTzWpOpPlugin_0", "taxc-tcret", new Object[0]));
                            return;
                        }
                        List<Long> roomIds = entryentity.stream().map(row -> row.getLong("roombasedata.id")).collect(Collectors.toList());
                        List<Long> roomIds1 = entryentity1.stream().map(row -> row.getLong("roombasedata1.id")).collect(Collectors.toList());
                        // Each detail's ids are de-duplicated separately and then joined, so a
                        // room in both details appears twice. For example, [1,2,2] and [2,3] give
                        // [1,2] plus [2,3], with set order not fixed.
                        List<Long> mergedRoomIds = new ArrayList<>(new HashSet<>(roomIds));
                        mergedRoomIds.addAll(new HashSet<>(roomIds1));
                        projectRoomMap.computeIfAbsent(projectId, key -> new ArrayList<>()).addAll(mergedRoomIds);
                        billRoomIds.add(mergedRoomIds);
                    }
                    // This is empty only when the batch had no bills, since every other pass
                    // through the loop adds a project key.
                    if (projectRoomMap.isEmpty()) {
                        return;
                    }
                    List<Long> roomIdList = projectRoomMap.values().stream()
                            .flatMap(Collection::stream)
                            .collect(Collectors.toList());
                    List<Long> projectIds = new ArrayList<>(projectRoomMap.keySet());
                    //查询尾盘申报中是否存在
                    DynamicObjectCollection projectColls = TdzzsWpService.queryTdzzsProject(projectIds);
                    // Only project rooms whose entry status sbjd equals ywpsb are kept, so rooms
                    // without that status never block a save.
                    List<Long> projectRoomIds = projectColls.stream()
                            .filter(row -> "ywpsb".equals(row.getString("entryentity.sbjd")))
                            .map(row -> row.getLong("entryentity.roombasedata")).collect(Collectors.toList());
                    if (projectRoomIds.isEmpty()) {
                        return;
                    }
                    // Keeps the ywpsb rooms that appear in any bill of the batch. For example,
                    // project rooms [2,5] against bill rooms [1,2,3] give [2]. With no match, the
                    // save goes ahead with no ledger lookup.
                    List<Long> collectIds = projectRoomIds.stream().filter(roomIdList::contains).collect(Collectors.toList());
                    if (collectIds.isEmpty()) {
                        return;
                    }

                    // The matched rooms of each bill are passed together with that bill's own
                    // bill number.
                    for (int i = 0; i < billRoomIds.size(); i++) {
                        String currentBillNo = dataEntities[i].getDataEntity().getString("billno");
                        // Narrows the batch-wide matches to this bill's own rooms, so each lookup
                        // covers only them.
                        List<Long> billCollectIds = collectIds.stream().filter(billRoomIds.get(i)::contains).collect(Collectors.toList());
                        if (billCollectIds.isEmpty()) {
                            continue;
                        }
                        // A non-empty result means a ledger holding one of these rooms was found.
                        // Its first row supplies the ledger number and room number for the
                        // message.
                        DynamicObjectCollection result = TdzzsWpService.queryAccountByRoomId(billCollectIds, currentBillNo);
                        if (result != null && !result.isEmpty()) {
                            DynamicObject result1 = result.get(0);
                            String billNo = result1.getString("billno");
                            //房间明细、合同明细都去取值
                            String roomNumber = result1.getString("entryentity.roombasedata.number");
                            // The room number is taken from the room detail first, and a blank
                            // value falls back to the contract detail.
                            if (StringUtils.isBlank(roomNumber)) {
                                roomNumber = result1.getString("entryentity1.roombasedata1.number");
                            }
                            // Throwing, instead of adding a validation error, stops the whole
                            // operation at the first ledger found rather than reporting each bill.
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：已尾盘申报的房间已存在台账%2$s中，保存失败。", "TdzzsTzWpOpPlugin_1", "taxc-tcret", new Object[0])
                                    , roomNumber, billNo));
                        }
                    }
                }
            }
        });
    }

    /**
     * endOperationTransaction：操作执行后，事务提交前；删除操作时同步删除调整记录
     *
     * @param e EndOperationTransactionArgs
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            // The deleted bills' primary keys are passed so their adjustment records are removed
            // in the same transaction as the delete.
            List<Object> collect = Arrays.stream(e.getDataEntities())
                    .map(row -> row.getPkValue())
                    .collect(Collectors.toList());
            TdzzsWpService.deleteAdjRecord(collect);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // The length check skips the write-back when no bill came through the save.
        if ("save".equals(operationKey) && e.getDataEntities().length > 0) {
            List<Object> ids = Arrays.stream(e.getDataEntities()).map(row -> row.getPkValue()).collect(Collectors.toList());
            // Every saved bill's id is written back to the tax source.
            for (Object id : ids) {
                // One service call is made per saved bill.
                TdzzsTaxSourceService.writeBackFromWpsrtzSave(id);
            }
        }
    }
}
