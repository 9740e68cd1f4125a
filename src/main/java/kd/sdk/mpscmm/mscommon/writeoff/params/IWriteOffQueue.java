package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 核销队列：同一核销方参与核销的核销对象
 */
@SdkPublic
public interface IWriteOffQueue {

	/**
	 * 队列是否为空
	 */
	boolean isEmpty();

	/**
	 * 队列中核销对象数量
	 */
	int size();

	/**
	 * 队列中核销对象的核销数量合计
	 */
	BigDecimal getSumWriteOffNumber();

	/**
	 * 加入核销对象
	 */
	void add(WriteOffObjectBase writeOffObject);

	/**
	 * 批量加入核销对象
	 */
	void addAll(Collection<? extends WriteOffObjectBase> writeOffObjects);

	/**
	 * 更新队列中的核销对象
	 */
	void update(WriteOffObjectBase writeOffObject);

	/**
	 * 查看队首核销对象
	 */
	WriteOffObjectBase peek();

	/**
	 * 取出队首核销对象
	 */
	WriteOffObjectBase poll();

	/**
	 * 取出全部核销对象
	 */
	List<WriteOffObjectBase> pollAll();

	/**
	 * 查看全部核销对象
	 */
	List<WriteOffObjectBase> peekAll();

	/**
	 * 查看第一个红字核销对象
	 */
	WriteOffObjectBase peekRedObject();

	/**
	 * 取出第一个红字核销对象
	 */
	WriteOffObjectBase pollRedObject();

	/**
	 * 查看第一个蓝字核销对象
	 */
	WriteOffObjectBase peekBlueObject();

	/**
	 * 取出第一个蓝字核销对象
	 */
	WriteOffObjectBase pollBlueObject();

	/**
	 * 查看核销数量与指定值一致的核销对象
	 */
	WriteOffObjectBase peekEquals(BigDecimal value);

	/**
	 * 取出核销数量与指定值一致的核销对象
	 */
	WriteOffObjectBase pollEquals(BigDecimal value);

	/**
	 * 按需要核销的数量取出核销对象组成新队列
	 * @param isWhole 是否整单
	 * @param needWriteOffNumber 需要核销的数量
	 */
	IWriteOffQueue pollQueue(boolean isWhole, BigDecimal needWriteOffNumber);

	/**
	 * 按最小核销数量取出核销对象放入指定队列
	 */
	void pollQueueByCount(IWriteOffQueue writeOffQueue, BigDecimal minWriteOffNumber);

	/**
	 * 按整单排序
	 */
	void sortByWhole();

	/**
	 * 最终整单核销时加入核销对象
	 */
	void lastWholeAdd(WriteOffObjectBase writeOffObjectBase);

	/**
	 * 人工最终整单核销队列处理
	 * @param isMain 是否主方
	 */
	void manualLastWholeQueue(boolean isMain);

	/**
	 * 深度复制队列（复制核销对象）
	 */
	IWriteOffQueue deepClone();

	/**
	 * 浅复制队列
	 */
	IWriteOffQueue simpleClone();
}
