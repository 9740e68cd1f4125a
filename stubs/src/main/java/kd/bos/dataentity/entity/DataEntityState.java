// Stand-in of the Cosmic host: kd.bos.dataentity.entity.DataEntityState, the state of a row: whether it was read from or saved to the database.
package kd.bos.dataentity.entity;

public class DataEntityState {

	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
