/*
 * Adds nothing beyond its type, so catch blocks can tell warning-level failures apart from other
 * KDBizExceptions.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.exception.KDBizException;

/**
 * 核销表单的提示性异常：表单捕获后以提示信息展示给用户
 */
public class WfWarnException extends KDBizException {

    private static final long serialVersionUID = 4186526013396329265L;

    public WfWarnException(String message) {
        super(message);
    }
}
