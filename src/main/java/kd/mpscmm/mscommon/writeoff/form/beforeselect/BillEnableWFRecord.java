/*
 * Restricts an F7 bill picker to the source bills mapped onto the write-off record entities. It
 * reads every sbs_billfieldmapping row whose target object is one of those entities and keeps the
 * numbers of their source bills.
 */
package kd.mpscmm.mscommon.writeoff.form.beforeselect;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

/**
 * 根据转核销规则启用的单据，过滤出虚拟单据类型（待核销记录、待转核销记录）所对应源单单据类型
 *
 */
public class BillEnableWFRecord implements BeforeF7SelectListener {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Collection<String> recordEntity = WriteOffRecordHelper.getAllWFRecordEntity();
		Set<String> entity = new HashSet<String>(16);
		// Only the sourcebill field is loaded, and it is read from the cache. Mappings without a
		// source bill are skipped.
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", "sourcebill", new QFilter("targetobj", "in", recordEntity).toArray());
        for (DynamicObject mapObj : objs.values()) {
        	DynamicObject sourceBill = mapObj.getDynamicObject("sourcebill");
        	if (sourceBill != null) {
        		entity.add(sourceBill.getString("number"));
        	}
		}
        // The set collapses duplicates, so each source bill number appears once in the filter.
        FormUtils.setF7Filter(e, new QFilter("number", "in", entity));
	}

}
