// Stand-in of the Cosmic host: kd.bos.algo.JoinDataSet, two DataSets being joined: the keys, the fields to keep, then finish.
package kd.bos.algo;

public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	JoinDataSet select(String... fields);

	DataSet finish();
}
