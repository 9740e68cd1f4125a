// Stand-in of the Cosmic host: kd.bos.entity.formula.OutValue, a holder for a value handed back through a parameter.
package kd.bos.entity.formula;

public class OutValue<T> {

	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
