/*
 * Matches main elements against a FIFO queue of assist elements by quantity: each main element, in
 * insertion order, takes assist quantities until it is covered or the queue is empty. A partly
 * used assist element is cut down and stays at the head for the next main element, and pollQueue
 * consumes the queue without changing the main elements' own numbers.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.poll;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 
 * <p>
 * 多队列取值器
 */
public class MultiQueuePoller<T> {

	private List<QueueElement<T>> mainQueues = new ArrayList<QueueElement<T>>();

	private Queue<QueueElement<T>> assistQueue = new LinkedList<QueueElement<T>>();

	public List<QueueElementGroup<T>> pollQueue() {
		List<QueueElementGroup<T>> results = new ArrayList<QueueElementGroup<T>>(16);
		for (QueueElement<T> mainElement : mainQueues) {
			BigDecimal mainNumber = mainElement.getNumber();
			List<QueueElement<T>> assistElements = new ArrayList<QueueElement<T>>(16);
			while (BigDecimal.ZERO.compareTo(mainNumber) != 0 && !assistQueue.isEmpty()) {// 主队列元素消元完成或者辅队列无值，结束循环。
				QueueElement<T> assistElement = assistQueue.peek();
				BigDecimal assistNumber = assistElement.getNumber();
				// Example: main 10 with assists 4, 6 and 5 takes all of 4, then exactly 6; a next
				// main of 3 cuts 3 from 5, leaving 2 queued.
				BigDecimal subtract = mainNumber.abs().subtract(assistNumber.abs());

				int compareResult = BigDecimal.ZERO.compareTo(subtract);
				if (compareResult == 0) {
					assistElements.add(assistQueue.poll());// 刚好扣完。
					break;
				}
				if (compareResult >= 0) {// 不足。
					assistElements.add(assistElement.cutDown(mainNumber));
					break;
				} else {// 有余。
					mainNumber = mainNumber.subtract(assistNumber);// 被减数要进行计算，避免后面减法符号错误。
					assistElements.add(assistQueue.poll());
				}
			}
			results.add(new QueueElementGroup<T>(mainElement, assistElements));
		}

		return results;
	}

	public void addMainElement(T element, BigDecimal number) {
		this.mainQueues.add(new QueueElement<>(element, number));
	}

	public void addAssistElement(T element, BigDecimal number) {
		this.assistQueue.add(new QueueElement<>(element, number));
	}
}
