// Stand-in for the host platform (kd.bos): the form operation of this type.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
}
