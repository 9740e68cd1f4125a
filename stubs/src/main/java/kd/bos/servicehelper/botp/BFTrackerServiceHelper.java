// Stand-in of the Cosmic host: kd.bos.servicehelper.botp.BFTrackerServiceHelper, only what the write-off module calls.
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
