// Stand-in for the host platform (kd.bos): an operation that a form's view runs.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
