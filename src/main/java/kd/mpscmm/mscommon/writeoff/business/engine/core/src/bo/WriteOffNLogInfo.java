/*
 * Builds one write-off log record, an msmod_wf_nlog dynamic object, in memory while a write-off
 * run executes. createLog starts the record. During the run, callers add source bill info, task
 * entries in entryentity and match-result entries in entryentity1, and can record error text and
 * error type. preSave must come last: it writes the collected source bill numbers, ids and entity
 * onto the record and returns it for the caller to persist. Bill numbers, ids and recorded match
 * keys are held in sets, so duplicates collapse.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class WriteOffNLogInfo {

    private final DynamicObject wfLogObj;

    /**
     * 单据
     */
    private String billEntity;
    /**
     * 单据编码
     */
    private Set<String> billNos;
    /**
     * 单据id
     */
    private Set<Object> billIds;

    private String op;
    private WriteOffTypeConfig typeConfig;

    /**
     * Keys made of scheme number, target bill type and match status that are already written as
     * match-log entries. setMatchLogsInfo uses them to skip repeats.
     */
    private Set<String> recordSuccessKeys;

    private WriteOffNLogInfo(DynamicObject wfLogObj) {
        this.billNos = new HashSet<>(16);
        this.billIds = new HashSet<>(16);
        this.recordSuccessKeys = new HashSet<>(16);
        this.wfLogObj = wfLogObj;
    }

    /**
     * Ids come from DB.genLongId on the log table. Trace id and creator are filled only when a
     * request context exists, and the status starts as "S".
     */
    public static WriteOffNLogInfo createLog(String wfSeq, WriteOffTypeConfig typeConfig) {
        DynamicObject newLogObj = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");
        newLogObj.set("id", DB.genLongId("t_msmod_wfnlog"));
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null) {
            newLogObj.set("traceid", requestContext.getTraceId());
            newLogObj.set("creater", requestContext.getCurrUserId());
        }
        newLogObj.set("createdate", new Date());
        newLogObj.set("status", "S");
        newLogObj.set("wfseq", wfSeq);
        newLogObj.set("wftype", typeConfig.getObj());
        WriteOffNLogInfo logInfo = new WriteOffNLogInfo(newLogObj);
        logInfo.typeConfig = typeConfig;
        return logInfo;
    }

    /**
     * The entity name is overwritten on each call, so only the last entity is kept. Numbers and
     * ids accumulate in sets without duplicates.
     */
    public void addSrcBillInfo(String billEntity, String billNo, Object id) {
        this.billEntity = billEntity;
        this.billNos.add(billNo);
        this.billIds.add(id);
    }

    /**
     * Delegates to the overload below, passing the target bill type taken from the relation
     * config.
     */
    public void setMatchLogsInfo(WriteOffMatchGroup writeOffMatchGroup, List<WriteOffObject> matchedObjs, MatchRelationConfig relationConfig, List<WriteOffMatchConditionInfo> matchchCondition, QFilter matchQFilter, String matchstatus) {
        String targetBillType = relationConfig.getTargetBillType();
        setMatchLogsInfo(writeOffMatchGroup, matchedObjs, targetBillType, matchchCondition, matchstatus);
    }

    /**
     * Adds at most one entry per scheme number, target bill type and status. For example, scheme
     * "S01", target "billA" and status "B" give the key "S01-billA-B", and a later call with the
     * same three values returns before anything is written.
     */
    public void setMatchLogsInfo(WriteOffMatchGroup writeOffMatchGroup, List<WriteOffObject> matchedObjs, String targetBillType, List<WriteOffMatchConditionInfo> matchchCondition, String matchstatus) {
        DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
        // 尽量避免重复情况下的添加，(只做了部分控制)
        String key = wfSchemeObj.get("number") + "-" + targetBillType + "-" + matchstatus;
        if (recordSuccessKeys.contains(key)) {
            return;
        }
        recordSuccessKeys.add(key);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);

        DynamicObjectCollection entries = wfLogObj.getDynamicObjectCollection("entryentity1");
        DynamicObject newEntry = entries.addNew();
        long entryId = DB.genLongId("t_msmod_matchlogentry");
        newEntry.set("id", entryId);

        newEntry.set("scheme", wfSchemeObj.getString("name"));

        newEntry.set("targetbill", entityType.getDisplayName());
        newEntry.set("matchstatus", matchstatus);

        StringBuilder markDownStrBuilder = new StringBuilder();
        // For any status other than "A", the condition table and the counts are written. For "A"
        // the entry keeps only scheme, target bill and status.
        if (!"A".equals(matchstatus)) {
            String markDownStr = buildMarkDownStr(matchchCondition, entityType.getDisplayName().toString());
            markDownStrBuilder.append(markDownStr);
            if (writeOffMatchGroup != null && writeOffMatchGroup.getWriteOffObjects() != null) {
                // 本组单据共计
                markDownStrBuilder.append("\n");
                markDownStrBuilder.append(String.format("Group Size:%s", writeOffMatchGroup.getWriteOffObjects().size()));
            }
            if (matchedObjs != null) {
                markDownStrBuilder.append("\n");
                // 匹配成功条数
                markDownStrBuilder.append(String.format("Match Size:%s", matchedObjs.size()));
            }
            // The full markdown text goes to the _tag field, while the short field is left empty.
            newEntry.set("matchcondition", "");
            newEntry.set("matchcondition_tag", markDownStrBuilder.toString());
        }
    }


    /**
     * The exception message is stored in executeinfo through CommonUtils.cutStr with a limit of
     * 200.
     */
    public void setErrorMessage(Exception e) {
        this.getWfLogObj().set("executeinfo", CommonUtils.cutStr(e.getMessage(), 200));
    }

    public void setErrorType(String errorType) {
        this.getWfLogObj().set("errortype", errorType);
    }

    public String getErrorType() {
        return this.getWfLogObj().getString("errortype");
    }


    /**
     * Produces a markdown heading with the target bill name, then a three-column table of
     * property, comparison and value. "!=" and "=" are replaced by localized words, and any other
     * operator is written as it is. For example, property "org", comparison "=" and value 100 give
     * the row org|<localized equals>|100|. A null condition list yields only the heading and the
     * table header.
     */
    private String buildMarkDownStr(List<WriteOffMatchConditionInfo> matchchCondition, String targetBillName) {
        String targetBill = ResManager.loadKDString("目标单据：", "WriteOffNLogInfo_targetBill", "mpscmm-mscommon-writeoff");
        String prop = ResManager.loadKDString("属性", "WriteOffNLogInfo_prop", "mpscmm-mscommon-writeoff");
        String comparison = ResManager.loadKDString("比较符", "WriteOffNLogInfo_comparison", "mpscmm-mscommon-writeoff");
        String value = ResManager.loadKDString("比较值", "WriteOffNLogInfo_value", "mpscmm-mscommon-writeoff");
        String comparisonStr = ResManager.loadKDString("等于", "WriteOffNLogInfo_comparisonStr", "mpscmm-mscommon-writeoff");
        String uncomparisonStr = ResManager.loadKDString("不等于", "WriteOffNLogInfo_uncomparisonStr", "mpscmm-mscommon-writeoff");

        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("# **");
        sb.append(targetBill).append(targetBillName);
        sb.append("**").append("\n");
        sb.append(prop).append("|").append(comparison).append("|").append(value).append("\n");
        sb.append("----").append("|").append("----").append("|").append("----").append("\n");
        if (matchchCondition != null) {
            for (WriteOffMatchConditionInfo condition : matchchCondition) {
                sb.append(condition.getPropName()).append("|");
                String comparisonMark = condition.getComparison();
                if ("!=".equals(comparisonMark)) {
                    sb.append(uncomparisonStr).append("|");
                } else if ("=".equals(comparisonMark)) {
                    sb.append(comparisonStr).append("|");
                } else {
                    sb.append(comparisonMark).append("|");
                }
                sb.append(condition.getValue()).append("|").append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * The entry's seq is the collection size after adding, so the first task gets seq 1, and its
     * task status starts as "A". The request info is stored twice: through cutStr with a limit of
     * 200 in reqinfo, and whole in reqinfo_tag. Returns the generated entry id so the caller can
     * find this entry later.
     */
    public Long addTaskEntry(String taskName, String taskClass, String branchcode, String businessid, Object reqInfo) {
        DynamicObjectCollection entries = wfLogObj.getDynamicObjectCollection("entryentity");
        DynamicObject newEntry = entries.addNew();
        long entryId = DB.genLongId("t_msmod_wfnlogentry");
        newEntry.set("id", entryId);
        newEntry.set("seq", entries.size());
        newEntry.set("taskClass", taskClass);
        newEntry.set("branchcode", branchcode);
        newEntry.set("businessid", businessid);
        newEntry.set("taskname", taskName);
        newEntry.set("taskstatus", "A");

        if (reqInfo != null) {
            String reqInfoStr = String.valueOf(reqInfo);
            newEntry.set("reqinfo", CommonUtils.cutStr(reqInfoStr, 200));
            newEntry.set("reqinfo_tag", reqInfoStr);
        }

        return entryId;
    }

    public DynamicObject getWfLogObj() {
        return wfLogObj;
    }

    /**
     * Returns the record object held by this log, not a copy.
     */
    public DynamicObject preSave() {
        // 赋值各个值
        fillSrcBillNos();
        fillSrcBillIds();
        fillSrcBillEntity();
        return wfLogObj;
    }

    /**
     * Joins the collected numbers with commas in HashSet iteration order, then appends any value
     * already in srcbillno. For example, numbers {A1, B2} with an existing "X" give "A1,B2,X",
     * though the order of A1 and B2 is not fixed. The result is stored through cutStr with a limit
     * of 50 in srcbillno and whole in srcbillno_tag.
     */
    private void fillSrcBillNos() {

        StringBuilder strs = new StringBuilder();
        boolean isFrist = true;
        for (String billNo : this.billNos) {
            if (!isFrist) {
                strs.append(",");
            }
            strs.append(billNo);
            isFrist = false;
        }

        String billInfo = getWfLogObj().getString("srcbillno");
        if (StringUtils.isNotEmpty(billInfo)) {
            strs.append(",");
            strs.append(billInfo);
            billInfo = strs.toString();
        } else {
            billInfo = strs.toString();
        }

        getWfLogObj().set("srcbillno", CommonUtils.cutStr(billInfo, 50));
        getWfLogObj().set("srcbillno_tag", billInfo);
    }

    /**
     * Joins ids the same way as fillSrcBillNos, but reads the existing value from srcbillid_tag
     * and uses a limit of 25 for the short field.
     */
    private void fillSrcBillIds() {
        StringBuilder strs = new StringBuilder();
        boolean isFrist = true;
        for (Object billId : this.billIds) {
            if (!isFrist) {
                strs.append(",");
            }
            strs.append(billId);
            isFrist = false;
        }

        String billInfo = getWfLogObj().getString("srcbillid_tag");
        if (StringUtils.isNotEmpty(billInfo)) {
            strs.append(",");
            strs.append(billInfo);
            billInfo = strs.toString();
        } else {
            billInfo = strs.toString();
        }

        getWfLogObj().set("srcbillid", CommonUtils.cutStr(billInfo, 25));
        getWfLogObj().set("srcbillid_tag", billInfo);
    }

    /**
     * Sets srcbillentity to a new bos_billmainentity object whose id is the entity name. This is
     * skipped when no source bill info was added.
     */
    private void fillSrcBillEntity() {
        if (StringUtils.isNotEmpty(this.billEntity)) {
            DynamicObject billEntityObj = BusinessDataServiceHelper.newDynamicObject("bos_billmainentity");
            billEntityObj.set("id", this.billEntity);
            getWfLogObj().set("srcbillentity", billEntityObj);
        }
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }


}
