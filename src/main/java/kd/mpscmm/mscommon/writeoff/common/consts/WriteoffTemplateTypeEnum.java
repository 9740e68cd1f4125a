package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销记录单模板类型
 */
public enum WriteoffTemplateTypeEnum {

    /** 左右表模板（msmod_leftrighwfrecordtpl、msmod_leftrtamounttpl） */
    TEMPLATE_LEFT_RIGHT,

    /** 上下表模板（msmod_updownwfrecordtpl、msmod_updownamounttpl） */
    TEMPLATE_UP_DOWN,

    /** 主辅表模板（msmod_mainassisttpl） */
    TEMPLATE_MAIN_ASSIST
}
