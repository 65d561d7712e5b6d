// Stand-in for the host platform (kd.bos): the editor of a number field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
