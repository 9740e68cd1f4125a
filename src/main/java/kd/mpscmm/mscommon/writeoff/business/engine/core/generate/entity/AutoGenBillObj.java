/*
 * Pairs one generated object with its write-off quantity, which stays null until setNumber is
 * called.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生单对象及核销数量
 */
public class AutoGenBillObj {
    // 生单对象
    private DynamicObject obj;
    // 核销数量
    private java.math.BigDecimal number;

    public AutoGenBillObj(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return this.obj;
    }

    public void setNumber(BigDecimal number) {
        this.number = number;
    }

    public BigDecimal getNumber() {
        return this.number;
    }
}
