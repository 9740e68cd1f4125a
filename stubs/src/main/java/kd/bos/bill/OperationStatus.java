// Stand-in of the Cosmic host: kd.bos.bill.OperationStatus, only what the write-off module calls.
package kd.bos.bill;

public enum OperationStatus {
}
