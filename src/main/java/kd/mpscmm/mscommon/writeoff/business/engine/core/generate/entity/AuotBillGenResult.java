/*
 * Result holder for BotpGenerator: a success flag plus either the generated bills or a failure
 * message, built only through the two static factories.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用于结果返回了
 */
public class AuotBillGenResult {
    // 成功还是失败
    private boolean success;
    // 失败的消息
    private String failMessage;
    // 生成的单据
    private List<DynamicObject> genBills = null;

    /**
     * The private constructor forces use of createSuccess or createFail so the flag is always set.
     */
    private AuotBillGenResult(boolean result) {
        this.success = result;
    }

    public static AuotBillGenResult createSuccess() {
        return new AuotBillGenResult(true);
    }

    public static AuotBillGenResult createFail(String failReson) {
        AuotBillGenResult result = new AuotBillGenResult(false);
        result.failMessage = failReson;
        return result;
    }

    // Getter and Setter
    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return this.failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public void setGenBills(List<DynamicObject> genBills) {
        this.genBills = genBills;
    }

    /**
     * The bills stay null until setGenBills is called; failed results never set them.
     */
    public List<DynamicObject> getGenBills() {
        return this.genBills;
    }
}
