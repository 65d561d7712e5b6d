// Stand-in for the host platform (kd.bos): a base data object to open, as a bill is.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
