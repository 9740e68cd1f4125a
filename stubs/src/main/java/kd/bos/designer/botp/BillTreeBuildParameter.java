// Stand-in of the Cosmic host: kd.bos.designer.botp.BillTreeBuildParameter, the options of a field tree build.
package kd.bos.designer.botp;

public class BillTreeBuildParameter {
}
