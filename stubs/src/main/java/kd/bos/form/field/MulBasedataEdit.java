// Stand-in for the host platform (kd.bos): the editor of a field that references several objects.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
