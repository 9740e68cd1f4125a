// Stand-in of the Cosmic host: kd.bos.list.BillList, only what the write-off module calls.
package kd.bos.list;

public class BillList {
}
