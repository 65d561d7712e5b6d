// Stand-in for the shared tax module (kd.taxc.bdtaxr): saves objects in batches on the thread
// pool through SaveServiceHelper.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {
    private static final int BATCH = 1000;
    private final List<DynamicObject> objects;

    public PartitionSaveTask(List<DynamicObject> objects) {
        this.objects = objects == null ? new ArrayList<>() : new ArrayList<>(objects);
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        List<List<DynamicObject>> batches = new ArrayList<>();
        for (int i = 0; i < objects.size(); i += BATCH) {
            batches.add(objects.subList(i, Math.min(objects.size(), i + BATCH)));
        }
        return batches;
    }

    @Override
    public Object executor(List<DynamicObject> batch) {
        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        return batch.size();
    }
}
