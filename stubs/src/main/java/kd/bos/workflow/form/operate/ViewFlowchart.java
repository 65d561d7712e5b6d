// Stand-in for the host platform (kd.bos): the list operation that shows a bill's workflow chart.
// The workflow engine is not rebuilt: the operation is known by its type only.
package kd.bos.workflow.form.operate;

import kd.bos.form.operate.FormOperate;

public class ViewFlowchart extends FormOperate {
}
