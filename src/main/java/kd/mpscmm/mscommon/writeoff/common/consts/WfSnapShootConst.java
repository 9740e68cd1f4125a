package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 核销数量快照（msmod_wf_sp）常量
 */
public class WfSnapShootConst {

    /** 核销快照实体 */
    public static final String ENTITY = "msmod_wf_sp";

    /**
     * 核销快照物理表，用于生成主键。代码中没有写明表名，按核销日志 msmod_wf_nlog -> t_msmod_wfnlog 的命名取值
     */
    public static final String TABLE = "t_msmod_wfsp";

    /** 状态 */
    public static final String STATUS = "status";

    /** 执行时间 */
    public static final String EXETIME = "exetime";

    /** 核销单据实体 */
    public static final String VERIFYFORM = "verifyform";

    /** 核销单据ID */
    public static final String VERIFYBILLID = "verifybillid";

    /** 核销分录标识 */
    public static final String VERIFYENTRYSIGN = "verifyentrysign";

    /** 核销单据分录ID */
    public static final String VERIFYBILLENTRYID = "verifybilleid";

    /** 核销字段 */
    public static final String VERIFYFIELD = "verifyfield";

    /** 核销数量 */
    public static final String VERIFYQTY = "verifyqty";

    /** 是否插件快照 */
    public static final String ISPLUGIN = "isplugin";
}
