// Stand-in for the host platform (kd.bos): a button of a form.
package kd.bos.form.control;

public class Button extends Control {
}
