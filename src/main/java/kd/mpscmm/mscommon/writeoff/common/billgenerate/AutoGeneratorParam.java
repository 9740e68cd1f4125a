/*
 * Mutable holder for the inputs to automatic bill generation: the write-off objects to generate
 * from, the write-off type configuration and the push (BOTP) configuration. Every field starts
 * null and is set only through its setter, with no validation.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @描述: 智能生成单据的相关参数
 */
@Deprecated
public class AutoGeneratorParam {

    /**
     * 智能生单的核销对象列表
     */
    private List<WriteOffObjectBase> writeOffObjects;

    /**
     * 核销类型配置
     */
    private WriteOffTypeConfig typeConfig;

    /**
     * 下推配置
     */
    private BillBotpConfig botp;


    public List<WriteOffObjectBase> getWriteOffObjects() {
        return writeOffObjects;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getWriteOffObjects.
     */
    public void setWriteOffObjects(List<WriteOffObjectBase> writeOffObjects) {
        this.writeOffObjects = writeOffObjects;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public BillBotpConfig getBotp() {
        return botp;
    }

    public void setBotp(BillBotpConfig botp) {
        this.botp = botp;
    }
}
