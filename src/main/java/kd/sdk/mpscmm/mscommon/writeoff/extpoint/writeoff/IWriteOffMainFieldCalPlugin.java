/*
 * Defines the contract for computing the main amount field of write-off objects. Implementers must
 * supply the write-off type entry ids and a field name. Every other method has a default: the
 * amount calculations return zero, the precision is 4 and no extra fields are requested.
 * parseWriteOffObj splits a bill into the objects whose amounts are computed, either the rows of
 * the entry named by mainFieldEntry or the bill itself.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.EntryProp;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 *  主字段的获取以及计算的插件
 */
@SdkPublic
public interface IWriteOffMainFieldCalPlugin {

	/**
	 * 插件id
	 * @return 表单类型id
	 */
	Set<Long> getWfTypeBillEntryId();

	String getPluginField();

	/**
	 * The default ignores mainObject and always gives four decimal places.
	 */
	default int mainFieldPrecision(WriteOffObjectBase mainObject) {
		return 4;
	}

	/**
	 * 业务对象金额计算
	 * @param wfOb 业务对象
	 * @return 实际计算后的金额
	 */
	default BigDecimal mainFieldCal(DynamicObject wfOb) {
		return BigDecimal.ZERO;
	}

	/**
	 * 手工核销加载行，负责处理自主核销兼容，需要实现一些高科逻辑来进行特别计算
	 * @param row 核销加载行
	 * @return 返回amount。如果该方法不重写，一般逻辑下，会返回核销配置标准金额字段。
	 */
	default BigDecimal wfManualmainFieldCal(Row row) {
		return BigDecimal.ZERO;
	}

	/**
	 * 计算mainFieldCal需要的字段，返回所有字段，父分录使用p作为前缀，子分录使用c作为前缀。
	 * @return 字段
	 */
	default List<String> calNeedFields() {
		return Collections.emptyList();
	}

	/**
	 * 金额计算主字段的分录，“”时，为单据头
	 * @return 主字段的分录
	 */
	default String mainFieldEntry() {
		return "";
	}

	/**
	 * 解析核销对象
	 * @param billObj 业务单据
	 * @return 该业务单据对应的核销对象（主字段在分录上时为各分录行，否则为单据本身）
	 */
	default List<DynamicObject> parseWriteOffObj(DynamicObject billObj) {
		String mainFieldEntry = mainFieldEntry();
		// Assumes the bill's data entity type is a BillEntityType, because the cast fails for any
		// other type.
		IDataEntityProperty dynamicProperty = ((BillEntityType) billObj.getDataEntityType())
				.findProperty(mainFieldEntry);
		List<DynamicObject> results = new ArrayList<>(16);
		// instanceof is also false for a null lookup result, so a name that matches no property
		// falls through to treating the whole bill as one object. An entry with three rows yields
		// three objects.
		if (dynamicProperty instanceof EntryProp) {
			DynamicObjectCollection entries = billObj.getDynamicObjectCollection(mainFieldEntry);
			for (DynamicObject dynamicObject : entries) {
				results.add(dynamicObject);
			}
		} else {
			results.add(billObj);
		}
		return results;
	}

	/**
	 * 负责动态实现主字段计算
	 * @param mapValue 对应calNeedFields提供的字段
	 * @return 实际计算后的金额
	 */
	default BigDecimal dynamicMainFieldCal(Map<String, Object> mapValue) {
		return BigDecimal.ZERO;
	}
}
