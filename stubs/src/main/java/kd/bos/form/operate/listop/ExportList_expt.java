// Stand-in for the host platform (kd.bos): the export operation of a list.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ExportList_expt extends FormOperate {
}
