// Stand-in of the Cosmic host: kd.bos.mutex.MutexFactory, gives the network mutex.
package kd.bos.mutex;

public class MutexFactory {

	private static final DataMutex DATA_MUTEX = new DataMutex();

	public static DataMutex createDataMutex() {
		return DATA_MUTEX;
	}
}
