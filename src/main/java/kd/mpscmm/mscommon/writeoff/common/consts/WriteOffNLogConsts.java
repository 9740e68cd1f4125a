/*
 * Field keys and code values for the flow write-off log: source bill identity, operation, type,
 * mode, status, per-task status, and the two entries holding execution and match results. Mode,
 * status, task, match and error codes are single letters that repeat across fields. "A" means
 * automatic-plus-manual mode, already handled, match success or mutual exclusion, depending on the
 * field. Keys ending in _tag are hidden copies of visible fields.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * @描述: 流程核销日志实体和字段常量
 *
 */
public class WriteOffNLogConsts {
	
	//核销序列
	public static final String WF_SEQ = "wfseq";

	//源单业务类型
	public static final String SRC_BILL_ENTITY = "srcbillentity";

	//源单编号
	public static final String SRC_BILL_NO = "srcbillno";
	
	//源单主键 日志隐藏字段
	public static final String SRC_BILL_ID_TAG = "srcbillid_tag";

	//源单主键
	public static final String SRC_BILL_ID = "srcbillid";

	//源单编号 日志隐藏字段
	public static final String SRC_BILL_NO_TAG = "srcbillno_tag";

	//操作
	public static final String OPERATE = "operate";

	//核销类型
	public static final String WF_TYPE = "wftype";

	//核销方式
	public static final String WF_MODE = "wfmode";

	// 核销方式：流程核销
	public static final String WF_MODE_FLOW = "F";
	
	// 核销方式：手工核销
	public static final String WF_MODE_MANU = "M";
	
	// 核销方式：自动+手动
	public static final String WF_MODE_AUTOMANU = "A";
	
	//状态
	public static final String STATUS = "status";
	
	//成功
	public static final String STATUS_SUCCESS = "S";
	
	//失败
	public static final String STATUS_FAIL = "F";
	
	//等待
	public static final String STATUS_WAIT = "W";
	
	//创建人
	public static final String CREATER = "creater";
	
	//创建日期
	public static final String CREATE_DATE = "createdate";
	
	//创建TRACEID
	public static final String TRACE_ID = "traceid";
	
	//执行结果
	public static final String EXECUTE_INFO = "executeinfo";
	
	//执行结果分录	
	public static final String ENTRY_DT = "entryentity";
	
	//匹配日志结果分录
	public static final String MATCHLOGENTRY_DT = "entryentity1";
	
	//任务名称
	public static final String E_TASK_NAME = "taskname";
	
	//任务状态
	public static final String E_TASK_STATUS = "taskstatus"; 
	
	//未发送
	public static final String E_TASK_STATUS_UNSEND = "U";
    
	//已处理
	public static final String E_TASK_STATUS_ALREADY = "A";
	
	//成功
	public static final String E_TASK_STATUS_SUCCESS = "S";
	
	//失败
	public static final String E_TASK_STATUS_FAIL = "F";
	
	// 日志中的匹配状态
	public static final String E_MATCH_STATUS_SUCCESS = "A";
	
	// 日志中的匹配状态
	public static final String E_MATCH_STATUS_FAIL = "B";
	
	// 日志中的匹配状态
	public static final String E_MATCH_STATUS_PLGIN_FAIL = "C";
	
	//任务执行时间
	public static final String E_TASK_EXEC_TIME = "taskexectime";
	
	//任务执行结果
	public static final String E_TASK_EXEC_INFO = "taskexeucteinfo"; 
	
	/**
	 * Field recording why a write-off was rejected, holding one of the codes A to F below: mutual
	 * exclusion, no match, failed formula check, other, rule forbidden, or already tried.
	 */
	public static final String ERROR_TYPE = "errortype";

	//互斥-本次核销与同时参与的日志核销明细中编号相同，不可再核销
	public static final String ERROR_MUTUAL = "A";
	
	//无法匹配-本次核销记录无法匹配日志核销明细中信息
	public static final String ERROR_MATCH = "B";
	
	//后端表单公式校验不通过
	public static final String ERROR_CHECK = "C";
	
	//其它
	public static final String ERROR_OTHER = "D";
	
	//该规则禁止勾选，不可再核销
	public static final String ERROR_RULE_FORBIT = "E";
	
	//该规则已核销过，不可再核销
	public static final String ERROR_HAS_TRY = "F";
	
	//请求信息
	public static final String E_TASK_REQ_INFO = "reqinfo"; 
	
	//请求信息----日志隐藏
	public static final String E_TASK_REQ_INFO_TAG = "reqinfo_tag"; 
}
