// Stand-in of the Cosmic host: kd.bos.bill.BillShowParameter, only what the write-off module calls.
package kd.bos.bill;

public class BillShowParameter {
}
