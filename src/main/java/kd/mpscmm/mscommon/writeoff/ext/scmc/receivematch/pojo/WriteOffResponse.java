/*
 * Holds the matching service's reply: the plugins fill it by JSON parsing and read getStatus to
 * decide between success and a KDBizException.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo;

import java.io.Serializable;

/**
 * 收款单匹配/取消匹配接口（fi/cas recBusinessAccountService.operate）的返回结果
 */
public class WriteOffResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 处理状态，成功为 success
     */
    private String status;

    /**
     * 处理失败时的提示信息
     */
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
