/*
 * Shared string constants for the write-off module. They cover the resource system type used when
 * loading localized text, separators, write-back modes, field-source codes, plugin result keys,
 * entity and field names, and write-off mode codes. Every member is a public static final and the
 * class holds no state.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

public class CommonConst {

    /**
     * 核销所属系统，用于资源组装
      */
    @Deprecated
    public static final String SYSTEM_TYPE = "mpscmm-mscommon-writeoff";

    /**
     * 核销所属系统，用于资源组装
     */
    public static final String WF_SYSTEM_TYPE = "mpscmm-mscommon-writeoff";
    /**
     * 分隔符
     */
    public static final String SPIT_KEY = "&&";

    /**
     * 重复参与标识
     */
    public static final String IS_RE_ENTRY = "isReEntry";

    /**
     * 不可重复参与标识
     */
    public static final String IS_NOT_RE_ENTRY = "isNotReEntry";

    /**
     * 回写方式-正向回写
     */
    public static final String WRITE_BACK_TYPE_ADD = "0";

    /**
     * 回写方式-负向回写
     */
    public static final String WRITE_BACK_TYPE_SUB = "1";

    /**
     * 回写方式-覆盖回写
     */
    public static final String WRITE_BACK_TYPE_COVER = "2";

    /**
     * sql构建类型
     */
    public static final String DBROUT = "dbRout";
    /**
     * Together with DBROUT, names the two SQL build kinds.
     */
    public static final String SQL_BUILDER = "sqlBuilder";
    /**
     * Single-letter codes for where a write-off field value comes from. WFFIELD_FIELD below has
     * the same value "A", so comparing a value cannot tell it from WFFIELD_BILL.
     */
    public static final String WFFIELD_BILL = "A";
    public static final String WFFIELD_FORMULA = "B";
    public static final String WFFIELD_PLUGIN = "C";

    /**
     * 其它单据回写标识
     */
    public static final String OTHER_BILL_BACK_WRITE = "1";

    /**
     * 插件返回sql的key标识
     */
    public static final String SQL = "sql";

    /**
     * 插件返回参数的key标识
     */
    public static final String PARAM = "params";

    /**
     * Holds one space, not the empty string, so an equals check against "" does not match it.
     */
    public static final String EMPTY = " ";
    
	public static final String AP_FINAPBILL =  "ap_finapbill";
	
	/**
	 * Dotted path naming an entry and then a field inside it, here detailentry and the source bill
	 * id.
	 */
	public static final String SOURCE_BILLID = "detailentry.e_sourcebillid";
	
	public static final String SOURCE_ENTRY_BILLID = "detailentry.e_sourcebillentryid";
	
	public static final String CAL_COSTRECORD = "cal_costrecord_subentity";

	public static final String BIZ_BILLID = "bizbillid";
	
	/**
	 * Same dotted form: entry "entry", field "bizbillentryid".
	 */
	public static final String BIZ_ENTRY_BILLID = "entry.bizbillentryid";
	
	/**
	 * Write-off mode codes "1" to "3" are strings, so compare them with equals and not as numbers.
	 */
	public static final String WF_MODE_FLOW = "1";
    
    public static final String WF_MODE_MANUAL = "2";
    
    public static final String WF_MODE_MANUAL_FLOW = "3";
    
    /**
     * kdtx拆分标识
     */
    public static final String KDTX_SPIT_KEY = "#";
    
    /**
     * 冲销记录参数key
     */
    public static final String CA_RECORD_KEY="chargeAgainstRecordKey";
    
    /** 动态设置分录字段*/
    public static final String ACTION_SET_ENTRYFIELD = "configuregrid";
    
    /**
     * 简单类型分录,分录字段后缀 suffix
     */
    public static final String  SUFFIX = "suffix";
    
    /**
     * 简单类型分录,辅助字段 assisField
     */
    public static final String  ASSIS_FIELD = "assisField";
    
    /**
     * 简单类型分录,主字段 mainField
     */
    public static final String  MAIN_FIELD = "mainField";
    
    /**
     * 简单类型分录,别名 alias
     */
    public static final String ALIAS = "alias";
    
    /**
     * Four entry keys in order a to d.
     */
    public static final String [] ENTRY_KEYS = new String [] {
    	"entry_a", "entry_b", "entry_c", "entry_d"
    };
    
    
	public static final String CURWF_DATA = "curwfdata";

	public static final String WFFIELD_FIELD = "A";
	//用于上层传递参数存储
	public static final String SPIT = "@@";
	public static final String RECORD="record";
	public static final String WRITEOFF_OBJECTS = "writeoffObjects";
	public static final String IS_MANUAL = "ismanual";
	public static final String IM_PURINBILL = "im_purinbill"; // 采购入库单
	public static final String BILLNO = "billno"; // 编号
	public static final String IMAPP_ID = "=9Q86DR2P+Q";  // 中台应用
	public static final String PURINISWITHBLUEDOCAUTO = "puriniswithbluedocauto"; // 采购入库单根据蓝字业务自动生成
	/**
	 * Shares the value "1" with OTHER_BILL_BACK_WRITE; only the place it is read from tells them
	 * apart.
	 */
	public static final String NOWRITEOFF = "1";
	public static final String IS_WRITE_LOG = "isWriteLog";//是否记录核销日志
	/**
	 * A letter code, unlike the numeric WF_MODE_ strings above.
	 */
	public static final String FLOW_WRITEOFF_MODE = "F";//流程核销方式
	public static final String IS_MATCH = "ismatch";//核销校验失败时,记录是否进行类型匹配
	public static final String CAN_WRITEOFF = "canwriteoff";//核销校验失败时,记录是否可以核销
	
}
