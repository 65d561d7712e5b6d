// Stand-in for the host platform (kd.bos): a toolbar of a form; its items' clicks reach the
// listeners added with addItemClickListener.
package kd.bos.form.control;

public class Toolbar extends Control {
}
