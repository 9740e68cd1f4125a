// Stand-in of the Cosmic host: kd.bos.algo.JoinType, how two DataSets are joined.
package kd.bos.algo;

public enum JoinType {
	INNER, LEFT
}
