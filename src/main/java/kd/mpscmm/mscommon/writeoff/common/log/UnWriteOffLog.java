/*
 * Builds one msmod_unwflog record in memory and hands it to the caller through getLogObj. The
 * constructor stamps an id, the trace, the creator and the creation time. The other methods fill
 * in the header, the accumulated source bill ids and numbers, match rows and the task rows under
 * them. Status moves from S (fillHeadLog) to N on a failed match or to F on an exception.
 * fillHeadLog writes S without a check, so calling it after createMatchInfo or setErrorMessage
 * would overwrite N or F. addTaskEntry attaches to the newest match row, so createMatchInfo has to
 * run first.
 */
package kd.mpscmm.mscommon.writeoff.common.log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class UnWriteOffLog {

	private final DynamicObject logObj;

	private String billEntity;
	private Set<String> billNos = new HashSet<>(16);
	private Set<String> billIds = new HashSet<>(16);

	public UnWriteOffLog() {
		super();
		// Every later setter writes into this single object; nothing here saves it.
		logObj = BusinessDataServiceHelper.newDynamicObject("msmod_unwflog");
		// 生成ID
		logObj.set("id", DB.genGlobalLongId());
		// 设置操作人，操作时间
		RequestContext requestContext = RequestContext.get();
		// Without a request context, traceid and creater stay unset, but createdate is still
		// filled.
		if (requestContext != null) {
			logObj.set("traceid", requestContext.getTraceId());
			logObj.set("creater", requestContext.getCurrUserId());
		}
		logObj.set("createdate", TimeServiceHelper.now());
	}

	// 填充日志头
	public void fillHeadLog(String wfSeq, String opKey, String unWfMode) {

		DynamicObject newLogObj = getLogObj();

		newLogObj.set("status", "S");
		newLogObj.set("wfseq", wfSeq);
		newLogObj.set("operate", opKey);
		newLogObj.set("unwfmode", unWfMode);
	}

	public void addSrcBillInfo(DynamicObject[] entities, String billNoField) {

		// The entity name is taken from the first element only, so an empty array fails here
		// before anything is written.
		this.billEntity = entities[0].getDataEntityType().getName();

		List<String> billIds = Stream.of(entities).map(item -> (item.getString("id"))).collect(Collectors.toList());
		// Ids collect in a set across repeated calls, so duplicates drop out and the joined order
		// follows the HashSet, not the input.
		this.billIds.addAll(billIds);

		logObj.set("srcentitykey", billEntity);

		String idsStr = StringUtils.join(this.billIds, ",");
		// The short field keeps at most the first 50 characters of the joined ids, while
		// srcfid_tag keeps the full string; for example, "1001,1002" fits whole in both.
		logObj.set("srcfid", StringUtils.substring(idsStr, 0, 50));
		logObj.set("srcfid_tag", idsStr);

		// Bill numbers are recorded only when a field name is supplied; ids are recorded either
		// way.
		if (StringUtils.isNotBlank(billNoField)) {

			List<String> billNos = Stream.of(entities).map(item -> (item.getString(billNoField))).collect(Collectors.toList());
			this.billNos.addAll(billNos);

			String billNoStr = StringUtils.join(this.billNos, ",");
			logObj.set("srcbillno", StringUtils.substring(billNoStr, 0, 50));
			logObj.set("srcbillno_tag", billNoStr);
		}
	}

	public void createMatchInfo(String recordType, String matchCondition, boolean matchStatus) {

		DynamicObjectCollection matchEntry = logObj.getDynamicObjectCollection("matchentry");

		DynamicObject newMatchRow = matchEntry.addNew();

		// seq is read after addNew, so rows are numbered from 1.
		newMatchRow.set("seq", matchEntry.size());
		newMatchRow.set("wfrecodetype", recordType);
		newMatchRow.set("matchcondition_tag", matchCondition);
		newMatchRow.set("matchstatus", matchStatus);

		// One failed match marks the whole log N; a later successful match does not set it back.
		if (!matchStatus) {
			logObj.set("status", "N");
		}
	}

	public void setErrorMessage(Exception e) {
		getLogObj().set("status", "F");
		// The message is passed to CommonUtils.cutStr with a limit of 200 before it is stored.
		getLogObj().set("executeinfo", CommonUtils.cutStr(e.getMessage(), 200));
	}

	public Long addTaskEntry(String taskName, String branchcode, String taskClass, String businessid, Object reqInfo) {
		DynamicObjectCollection matchentry = logObj.getDynamicObjectCollection("matchentry");
		// With no match row there is nowhere to attach the task, so null is returned and nothing
		// is recorded.
		if (ObjectUtils.isEmpty(matchentry)) {
			return null;
		}

		DynamicObject matchRow = matchentry.get(matchentry.size() - 1);

		DynamicObjectCollection taskEntry = matchRow.getDynamicObjectCollection("taskentry");

		DynamicObject newTaskRow = taskEntry.addNew();

		newTaskRow.set("seq", taskEntry.size());
		// The generated id is both stored on the row and returned, so the caller can find this
		// task row again.
		long entryId = DB.genGlobalLongId();
		newTaskRow.set("id", entryId);
		newTaskRow.set("taskClass", taskClass);
		newTaskRow.set("branchcode", branchcode);
		newTaskRow.set("businessid", businessid);
		newTaskRow.set("taskname", taskName);
		newTaskRow.set("taskexectime", TimeServiceHelper.now());
		newTaskRow.set("taskstatus", "A");
        WriteOffParamManager paramManager = WriteOffParamManager.create();
        boolean isLogKdtxParam = paramManager.isLogKdtxParam();
		// The request is serialized to JSON only when reqInfo is non-null and the write-off
		// parameter isLogKdtxParam is on.
		if (reqInfo != null && isLogKdtxParam) {
			String reqJson = SerializationUtils.toJsonString(reqInfo);
			newTaskRow.set("reqinfo_tag", reqJson);
		}
		return entryId;
	}

	public DynamicObject getLogObj() {
		return logObj;
	}

}
