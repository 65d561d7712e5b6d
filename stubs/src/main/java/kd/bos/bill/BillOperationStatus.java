// Stand-in for the host platform (kd.bos): the status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
