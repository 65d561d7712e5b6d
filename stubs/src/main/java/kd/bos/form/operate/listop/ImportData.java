// Stand-in for the host platform (kd.bos): the import operation of a list.
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ImportData extends FormOperate {
}
