/*
 * Holds the result for one main element in a poll: the main element plus the assist portions taken
 * for it, in queue order. The list is empty when none were taken.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll;

import java.util.List;

public class QueueElementGroup<T> {

	private QueueElement<T> mainQueueElement;

	private List<QueueElement<T>> assistQueueElement;

	public QueueElementGroup(QueueElement<T> mainQueueElement, List<QueueElement<T>> assistQueueElement) {
		super();
		this.mainQueueElement = mainQueueElement;
		this.assistQueueElement = assistQueueElement;
	}

	public QueueElement<T> getMainQueueElement() {
		return mainQueueElement;
	}

	public List<QueueElement<T>> getAssistQueueElement() {
		return assistQueueElement;
	}

	@Override
	public String toString() {
		return "【" + this.mainQueueElement + ", " + assistQueueElement + "】";
	}
}
