/*
 * Pairs a payload with a quantity that cutDown reduces as the poller consumes it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll;

import java.math.BigDecimal;

public class QueueElement<T> {
	private T element;

	private BigDecimal number;

	public QueueElement(T element, BigDecimal number) {
		this.element = element;
		this.number = number;
	}

	public T getElement() {
		return element;
	}

	public BigDecimal getNumber() {
		return number;
	}
	
	public void setNumber(BigDecimal number) {
		this.number = number;
	}

	/**
	 * Splits off cutNumber: an element of 5 cut by 3 is left at 2, and a new element of 3 with the
	 * same payload is returned.
	 */
	public QueueElement<T> cutDown(BigDecimal cutNumber) {
		this.number = this.number.subtract(cutNumber);
		QueueElement<T> cutElement = new QueueElement<>(this.element, cutNumber);
		return cutElement;
	}

	@Override
	public String toString() {
		return " [" + element + ":" + number + "]";
	}
}
