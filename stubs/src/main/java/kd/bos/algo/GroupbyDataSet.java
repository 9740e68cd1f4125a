// Stand-in of the Cosmic host: kd.bos.algo.GroupbyDataSet, a DataSet being grouped: the sums to take, then finish.
package kd.bos.algo;

public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	DataSet finish();
}
