/*
 * Configuration of one write-off object, wrapping its DynamicObject. build walks the
 * "wffieldsubentry" rows and turns each into a WriteOffColumnConfig. Every row is kept in
 * writeOffColumnConfigs, and the row flagged as the calc field becomes writeOffColumnConfig.
 * getWfCalcFieldIdName and getMainFieldEntry delegate to that flagged row. The remaining getters
 * read header values such as bill type number, alias, filter conditions, mapping and flags.
 * getExpressions passes the two filter strings to the base class.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 核销对象配置
 */
public class WriteOffBillConfig extends AbstractCondtionConfig {

	/**
	 * Filled only through setTypeConfig; nothing in build sets it.
	 */
	@Deprecated
	private WriteOffTypeConfig typeConfig;

	/**
	 * 单据BOTP配置
	 */
	private List<BillBotpConfig> billBotpConfigs = new ArrayList<>(16);

	/**
	 * 核销字段 一个核销对象对应一个核销字段
	 */
	private WriteOffColumnConfig writeOffColumnConfig;

	/**
	 * 当前核销对象所涉及的所有核销字段
	 */
	private List<WriteOffColumnConfig> writeOffColumnConfigs = new ArrayList<>(16);

	/**
	 * The only public way to create one; it fills the column lists before returning.
	 */
	public static WriteOffBillConfig build(DynamicObject writeOffBillObj) {
		WriteOffBillConfig writeOffBillConfig = new WriteOffBillConfig(writeOffBillObj);

		writeOffBillConfig.initWriteOffColumnInfo();
		return writeOffBillConfig;
	}

	private WriteOffBillConfig(DynamicObject obj) {

		super(obj);
	}

	private void initWriteOffColumnInfo() {

		DynamicObjectCollection subEntries = getObj().getDynamicObjectCollection("wffieldsubentry");

		for (DynamicObject writeOffColumnEntry : subEntries) {
			WriteOffColumnConfig writeOffColumnConfig = WriteOffColumnConfig.build(writeOffColumnEntry);
			
			// If several rows are flagged, the last one wins. If none is, writeOffColumnConfig
			// stays null and getWfCalcFieldIdName and getMainFieldEntry throw NullPointerException
			// unless setWriteOffColumnConfig is called first.
			if (writeOffColumnConfig.isWriteOffCalcField()) {
				this.writeOffColumnConfig = writeOffColumnConfig;
			}
			
			this.writeOffColumnConfigs.add(writeOffColumnConfig);
		}
	}

	public String getWfCalcFieldIdName() {
		return writeOffColumnConfig.getWfFieldInfo().getWfCalcFieldIdName();
	}

	public String getMainFieldEntry() {

		return getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
	}

	public Integer getSeq() {
		return getObj().getInt("seq");
	}

	@Override
	public String getBillType() {
		// Reads the number of the referenced bill type, so it expects "writeofftype" to be set.
		return getObj().getDynamicObject("writeoffbilltype").getString("number");
	}

	@Deprecated
	public String getBillTypeKey() {

		return getBillAlias();
	}

	public String getBillAlias() {

		DynamicObject wfBill = getObj().getDynamicObject("wfbillalias");

		// The key is derived by CommonHelper from the alias object rather than read directly.
		return CommonHelper.getWfBillKey(wfBill);
	}

	public String getCondition() {

		return getObj().getString("filterconditiondesc_tag");
	}

	public String getCCondition() {

		return getObj().getString("cfilterconditiondesc_tag");
	}

	public WriteOffTypeConfig getTypeConfig() {
		return typeConfig;
	}

	public void setTypeConfig(WriteOffTypeConfig typeConfig) {
		this.typeConfig = typeConfig;
	}

	public List<BillBotpConfig> getBillBotpConfigs() {
		return billBotpConfigs;
	}

	public void setBillBotpConfigs(List<BillBotpConfig> billBotpConfigs) {
		this.billBotpConfigs = billBotpConfigs;
	}

	public WriteOffColumnConfig getWriteOffColumnConfig() {
		return writeOffColumnConfig;
	}

	public void setWriteOffColumnConfig(WriteOffColumnConfig writeOffColumnConfig) {
		this.writeOffColumnConfig = writeOffColumnConfig;
	}

	public List<WriteOffColumnConfig> getWriteOffColumnConfigs() {
		return writeOffColumnConfigs;
	}

	public void setWriteOffColumnConfigs(List<WriteOffColumnConfig> writeOffColumnConfigs) {
		this.writeOffColumnConfigs = writeOffColumnConfigs;
	}

	public Long getWfMappingId() {
		DynamicObject wfMapping = getObj().getDynamicObject("wfmapping");
		
		// Returns null when no mapping is set; otherwise the primary key is cast to Long.
		return wfMapping == null ? null : (Long) wfMapping.getPkValue();
	}

	public String getWfMappingNumber() {
		DynamicObject wfMapping = getObj().getDynamicObject("wfmapping");
		
		return wfMapping == null ? null : wfMapping.getString("number");
	}
	
	/**
	 * 是否自动生成
	 */
	public boolean isNeedGenerate() {
		return getObj().getBoolean("isautogenerate");
	}
	
	/**
	 * 是否参与核销
	 */
	public boolean isNeedWriteOff() {
		return getObj().getBoolean("isinvolved");
	}
	
	/**
	 * 核销记录整单核销条件
	 */
	public String getWholeFieldKey() {
		return getObj().getString("wholefieldkey");
	}

	@Override
	protected String[] getExpressions() {
		// Order matters to the caller: the plain filter comes first, then the C filter.
		return new String[] { getCondition(), getCCondition() };
	}
	
	public String getBillName() {
		// Reads "falias" from the same alias object that getBillAlias uses.
		DynamicObject billObj = getObj().getDynamicObject("wfbillalias");
		
		return billObj.getString("falias");
	}
	
}
