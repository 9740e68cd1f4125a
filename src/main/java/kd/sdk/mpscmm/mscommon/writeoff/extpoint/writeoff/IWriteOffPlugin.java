package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销插件
 *
 * 特别注意：
 *  beforeWriteOff()：核销前重写，插件中使用不当，严重影响核销正常运行速度。
 */
@SdkPublic
public interface IWriteOffPlugin extends IWriteOffBasePlugin{

	/**
	 *  默认值参数
	 * @param writeOffObjects 业务对象信息
	 * @return 配置的字段key-value
	 */
	default Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
		return new HashMap<>(16);
	}

	/**
	 * 额外核销单据的过滤条件
	 *
	 * @param entity 核销单据的类型
	 * @param billObj 需要处理的所有的核销单据
	 * @return 过滤条件
	 */
	default QFilter extendFlowBillObjFilter(String entity,DynamicObjectCollection billObj) {
		return null;
	}

	/**
	 * 生单处理
	 * @param list 核销队列
	 * @param generateBills 生单配置
	 */
	@Deprecated
	default void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
	}

	/**
	 * 生单后处理，并且无状态生单，必须在此方法做好生单后的核销请求生成（重写较为复杂，可使用默认提供的{@link kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLsFactory}）。
	 * @param generateBills 生单列表
	 */
	default void afterWfAutoGenerate(List<DynamicObject> generateBills) {
	}

	/**
	 * 核销请求在提交核销前，可以在此对队列进行处理。
	 * @param queueGroups 核销队列
	 */
	default void beforeWriteOff(List<WriteOffQueueGroup> queueGroups) {
	}

	/**
	 * 核销请求生成，批量操作时，所有的核销请求记录单据都会先于单据操作执行
	 * 本方法优先重写beforeAllWfRecordGenerate(List(DynamicObject> )，而不是过时方法。以提高性能
	 * @param recordBills 核销请求记录对象列表
	 */
	default void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
	}


	/**
	 * !!!注意：批量操作时，一个核销请求一次执行单据操作，单据操作完成后，执行核销请求记录生成。请注意不同核销请求记录间的事务
	 * 核销请求记录单据生成后，可在此方法对该单据赋值。主要基于核销请求队列信息，可符合不同情况下定制化使用
	 * @param recordBill 核销请求记录对象
	 * @param objs 核销队列对象列表
	 */
	default void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> objs) {
		beforeWfRecordGenerate(recordBill);
	}

	/**
	 * @deprecated 参看{@link #beforeWfRecordGenerate(DynamicObject,List)}
	 */
	@Deprecated
	default void beforeWfRecordGenerate(DynamicObject recordBill) {
	}

	/**
	 * 批量生成核销请求单据后的处理插件
	 * @param records 核销请求单据
	 */
	default void afterWfRecordStrategy(List<DynamicObject> records) {
	}

	/**
	 * 重写回写sql数据。
	 * 注意：UD表的sql，字段和对应的类型请参照{@link kd.mpscmm.mscommon.writeoff.common.helper.WriteOffSqlFactory },否则可能导致jdbc出现类型转换异常。
	 * @param records 从ids回写的单据集合，dynamicObject只含有id字段
	 * @return 将回写对象id回写sql的配置
	 */
	default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		return null;
	}

	/**
	 * 核销请求前查看前置处理日志，记录或修改单据详情，入参将直接入库，请谨慎使用，注意将修改后的单据直接append到入参中。
	 * @param logs 核销请求前查看前置处理日志
	 */
	default void viewWfLog(List<DynamicObject> logs) {

	}
}
