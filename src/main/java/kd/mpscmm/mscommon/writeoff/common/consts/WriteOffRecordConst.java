/*
 * Entity names of write-off record bills kept by different modules, gathered so code can refer to
 * them by constant instead of literal.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * @描述: 核销记录常量
 *
 */
public class WriteOffRecordConst {

	public static final String SM_WFRECORD = "sm_wfrecord";
	
	public static final String SM_SOMATCH = "sm_somatch";
	
	/**
	 * Like the two keys above, it has no comment; the value is passed as is wherever a record
	 * entity name is expected.
	 */
	public static final String CONM_SCMATCH = "conm_scmatch";
	
	// 期初应收核销记录
	public static final String AR_ORIGINALWFRECORD = "ar_originalwfrecord";
	
	// 采购核算核销记录表
	public static final String CAL_PURWFRECORD = "cal_purwfrecord";
	
	// 销售核算核销记录表
	public static final String CAL_SALWFRECORD = "cal_salwfrecord";
	
	/**
	 * Costing record entities share the cal_ prefix, receivable ones the ar_ prefix.
	 */
	public static final String CAL_FEESHARE_NEWRECORD = "cal_feeshare_newrecord";
	
	public static final String AR_REVCRM_VERIFYRECORD = "ar_revcrm_verifyrecord";
	
	// 出库核销记录表
	public static final String AR_SALOUTWFRECORD = "ar_saloutwfrecord";
	
	// 上下结构核销记录
	public static final String TCETR_UPDOWNWFRECORD = "tcetr_updownwfrecord";


}
