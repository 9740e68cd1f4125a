/*
 * Entity name and field keys for the unwrite-off log, plus the single-letter codes stored in its
 * mode, status and task-status fields. Keys ending in _tag are the hidden log copies noted in the
 * comments. Codes overlap across fields: "F" means both flow mode and failure, and "S" means
 * success in both status fields. So a code only has meaning next to the field it was read from.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * @描述: 反核销日志实体常量 
 *
 */
public class UnWriteOffLogConst {

	/**
	 * Entity key of the log itself; the keys below are fields and entries inside it.
	 */
	public static final String DT = "msmod_unwflog";
	//核销序列
	public static final String WF_SEQ = "wfseq";
	//源单业务类型
	public static final String SRC_ENTITY_KEY = "srcentitykey";
	//源单编号
	public static final String SRC_BILL_NO = "srcbillno";
	//源单编号 日志隐藏字段
	public static final String SRC_BILL_NO_TAG = "srcbillno_tag";
	//源单主键 日志隐藏字段
	public static final String SRC_FID_TAG = "srcfid_tag";
	//源单主键
	public static final String SRC_FID = "srcfid";
	//操作
	public static final String OPERATE = "operate"; 
	//反核销方式
	public static final String UN_WF_MODE = "unwfmode";
	//反核销方式：流程反核销
	public static final String UN_WF_MODE_FLOW = "F";
	//反核销方式：手工反核销
	public static final String UN_WF_MODE_MANUAL = "M";
	//反核销方式
	public static final String UN_WF_MODE_CA = "C";
	//状态
	public static final String STATUS = "status"; 
	//成功
	public static final String STATUS_SUCCESS = "S";
	//失败
	public static final String STATUS_FAIL = "F";
	//未匹配
	public static final String STATUS_NOT_MATCH = "N";
	//创建人
	public static final String CREATER = "creater"; 
	//创建日期
	public static final String CREATE_DATE = "createdate"; 
	//创建TRACEID
	public static final String TRACE_ID = "traceid";
	//执行结果
	public static final String EXECUTE_INFO = "executeinfo";
	//是否匹配分录
	public static final String MATCH_ENTRY = "matchentry";
	//序号
	public static final String SEQ = "seq";
	//核销类型
	public static final String WF_TYPE = "wftype";
	//核销记录单据类型
	public static final String WF_RECODE_TYPE = "wfrecodetype";
	//匹配状态
	public static final String MATCHSTATUS = "matchstatus";
	//查询条件
	public static final String MATCHCONDITION = "matchcondition";
	//查询条件 日志隐藏
	public static final String MATCHCONDITION_TAG = "matchcondition_tag";
	//任务分录
	public static final String TASK_ENTRY = "taskentry";
	//任务名称
	public static final String E_TASK_NAME = "taskname"; 
	//任务状态
	public static final String E_TASK_STATUS = "taskstatus"; 
	//已处理
	public static final String E_TASK_STATUS_ALREADY = "A";
	//成功
	public static final String E_TASK_STATUS_SUCCESS = "S";
	//任务执行时间
	public static final String E_TASK_EXEC_TIME = "taskexectime"; 
	//请求信息----日志隐藏
	public static final String E_TASK_REQ_INFO_TAG = "reqinfo_tag"; 
}
