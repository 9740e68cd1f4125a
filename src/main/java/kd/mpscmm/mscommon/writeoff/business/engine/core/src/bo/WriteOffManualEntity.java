/*
 * Pairs one participant's bill config with the current write-off amounts picked on the page for
 * each object key. It also derives the id field that those amounts are looked up by.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;

/**
 * 手工核销参与方实体：参与方单据配置及页面选中数据的本次核销数
 */
public class WriteOffManualEntity {

    /**
     * 参与方核销单据配置
     */
    private final WriteOffBillConfig billConfig;

    /**
     * 页面选中数据的本次核销数，key：核销对象主键
     */
    private final Map<Object, BigDecimal> curMainFieldValueMap;

    /**
     * 页面核销主字段（单据字段或核销对象主键字段）
     */
    private String mainFieldKey;

    public WriteOffManualEntity(WriteOffBillConfig billConfig, Map<Object, BigDecimal> curMainFieldValueMap) {
        this.billConfig = billConfig;
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    public WriteOffBillConfig getBillConfig() {
        return billConfig;
    }

    public Map<Object, BigDecimal> getCurMainFieldValueMap() {
        return curMainFieldValueMap;
    }

    public void setMainFieldKey(String mainFieldKey) {
        this.mainFieldKey = mainFieldKey;
    }

    /**
     * 核销对象主键字段：核销主字段所在分录（或单据头）的 id
     *
     * @return 主键字段，如 billentry.id、id
     */
    public String getMainFieldIdKey() {
        // With no main field set, the bill config's own calc-field id name is used as the key.
        if (StringUtils.isEmpty(this.mainFieldKey)) {
            return this.billConfig.getWfCalcFieldIdName();
        }
        int index = this.mainFieldKey.lastIndexOf('.');
        // Keeps the path up to and including the last dot and appends id. For example,
        // billentry.qty gives billentry.id, while a head field such as qty has no dot and gives
        // id.
        return index < 0 ? "id" : this.mainFieldKey.substring(0, index + 1) + "id";
    }
}
