/*
 * Keys for the manual write-off page. They cover entity names, parameter and control keys,
 * operation names, match-mode options, cache keys, and suffixes and separators for building field
 * names. The class holds only string and character constants and no state.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

public class WfManualConst {
	
	//手工核销方案
	public static final String MSMOD_SCHEME = "msmod_scheme";

	//核销类型组
	public static final String MSMOD_WFTYPE_GROUP = "msmod_recordtypegroup";

	//核销类型
	public final static String WRITEOFFTYPE = "writeofftype";

	/** 显示相关单据 名称 **/
	public final static String VIEW_HISTORY_CUSTPARAM = "viewhistorycustparam";

	public final static String WF_MANUAL_KEY = "wfmanual";
	
	/**
	 * Four query-condition keys ending a to d, one per letter.
	 */
	public static final String QUERY_CONDITION_A = "querycondition_a";
	
	public static final String QUERY_CONDITION_B = "querycondition_b";

	public static final String QUERY_CONDITION_C = "querycondition_c";

	public static final String QUERY_CONDITION_D = "querycondition_d";

	public static final String MSCOMMON_QUERY_CONDITION = "mscommon_query_condition";
	
	public static final String PARAM_WFTYPE = "wftypenumber";
	
	public static final String PARAM_WFTYPE_ID = "wftypeid";
	
	public final static String PARAM_WFTYPE_GROUP = "wfGroupNum";
	//核销至少主字段为a
	public static final Character MIN_SUFFIX = 'a';
	
	public static final String WFFIELD_SUFFIX = "_cur";
	
	public static final String  WFFIELD_REPEATIX = "_x";

	//参数实体
	public static final String KEY_ENTRY = "entry";
	//参数过滤条件
	public static final String KEY_FILTER = "filter";
	//参数源单id
	public static final String KEY_BILLID = "billid";
	//参数源单分录id
	public static final String KEY_BILLENTRYID = "billentryid";
	//参数操作类型
	
	public static final String OP_QUERY = "query";
	
	/**
	 * Operation names for automatic and manual write-off. OP_WFMANUAL has the same text as
	 * WF_MANUAL_KEY, so the two compare equal.
	 */
	public static final String OP_WFAUTO = "wfauto";

	public static final String OP_WFMANUAL = "wfmanual";

	public final static String KEY_QUERYPANEL = "querypanel";

	public final static String KEY_WFSCHEME = "wfscheme";
	
	public final static String KEY_FILTERNAME = "filtername";
	
	public static final String KEY_TOOLBARAP = "toolbarap";
	
	public final static String KEY_BTNHISTORYWF = "btnhistorywf";
	
	public final static String KEY_BTNCURWF = "btncurwf";
	
	public final static String KEY_WHOLE = "whole";
	
	public final static String KEY_LAST_WHOLE = "lastwhole";
	
	public final static String KEY_SINGLE = "single";
	//匹配方式红蓝优先
	public final static String KEY_REDBLUEFIRST = "redbluefirst";
	//--单数量相等优先
	public final static String KEY_EQUALSFIRST = "equalsfirst";
	//--仅数量相等
	public final static String KEY_ONLYEQUALS = "onlyequals";
	
	public final static String KEY_WFDATE = "wfdate";
	
	//缓存参与核销key
	public static final String CACHE_WFCOUNT="wfcount";
	
	/**
	 * Cache keys for the page's entry-level maps. Each must stay distinct, or storing one map
	 * under a shared key would replace the other.
	 */
	public static final String CACHE_ENTRYWFMAINFIELDMAP="entrywfmainfieldmap";
	
	public static final String CACHE_ENTRYWFFIELDMAP="entrywffieldmap";
	
	public static final String CACHE_ENTRYWFFIELDPREMAP="entrywffieldpremap";
	
	public static final String CACHE_ENTRYBILLMAP = "entrybillmap";
	
	public static final String CACHE_ENTRYFILTERSTRMAP = "entryfilterstrmap";

	public static final String CACHE_ENTRYCFILTERSTRMAP = "entrycfilterstrmap";
	
	public static final String CACHE_RECORDENTITY="recordentity";

	/**
	 * Unlike the lowercase keys above, this key and the next are camel case, and string comparison
	 * is case-sensitive.
	 */
	public static final String CACHE_ENTRYIDMAP = "writeOffTypeEntryIdsMap";

	public static final String CACHE_WRITE_OFF_TYPE_ID = "writeOffTypeId";

	/**
	 * 页面查询过滤条件缓存key
	 */
	public static final String WRITEOFF_PAGE_FILTER = "writeOffPageFilter";
	
	/**
	 * Three-character separator, distinct from CommonConst's "&&" and "@@".
	 */
	public static final String SPIT_CHAR = "&@&";
	
	//数量、金额字段
	public static final String QTY_FIELD = "qty";
	public static final String AMOUNT_FIELD = "amount";

	//缓存的标识key
	public static final String ENTRY_ROW_CLICK = "entryRowClick";
	public static final String BILL_TYPE = "billType";
	/**
	 * Has the text "entryKey", the same key GenerateBillArgs puts into its push parameters.
	 */
	public static final String ENTRY_KEY = "entryKey";
	/*
	* 查询条件回调标识
	* */
	public static final String QUERY_CONDITION_CALLBACK = "queryConditionCallBack";
}
