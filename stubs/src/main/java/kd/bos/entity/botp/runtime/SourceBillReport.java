// Stand-in of the Cosmic host: kd.bos.entity.botp.runtime.SourceBillReport, only what the write-off module calls.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
}
