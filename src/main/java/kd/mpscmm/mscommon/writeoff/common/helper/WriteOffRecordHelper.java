/*
 * Helpers for write-off records, all static and sharing no state. Two methods parse the record's
 * workflow info, stored as JSON in one field, into a BackWriteOffDetail. Two map a record entity
 * to a template type, with the child-entity variant first resolving the parent entity and then
 * delegating to the name check. One lists record entities through a metadata query, and one clones
 * a record into a new object of a chosen entity.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 核销记录辅助类
 **/
public class WriteOffRecordHelper {

    /**
     * 获取核销单的流程信息
     *
     * @param record 核销单
     * @return BackWriteOffDetail 流程信息
     */
    public static BackWriteOffDetail getWfInfo(DynamicObject record) {
        String headWfInfo = record.getString("headwfinfo_tag");
        BackWriteOffDetail backWriteOffDetail = JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
        return backWriteOffDetail;
    }

    /**
     * 获取核销单是不是包含自动生成核销单
     *
     * @param record 核销单
     * @return boolean 包含情况
     */
    public static Boolean hasAutoBill(DynamicObject record, List<Object> ids) {
        // This repeats the parse in getWfInfo, so both read the same field in the same way.
        String headWfInfo = record.getString("headwfinfo_tag");
        BackWriteOffDetail backWriteOffDetail = JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
        // A missing detail or a missing auto list both return FALSE rather than throwing.
        if (backWriteOffDetail != null && backWriteOffDetail.getAutoList() != null) {
            // Matching uses List.contains, so ids must hold the same boxed type as getBillId. For
            // example, a Long 5 does not equal an Integer 5, and the result would be FALSE.
            List<BackWriteOffDetail.AutoGeneration> collect = backWriteOffDetail.getAutoList().stream().filter(n -> ids.contains(n.getBillId())).collect(Collectors.toList());
            return CollectionUtils.isNotEmpty(collect);
        }
        return Boolean.FALSE;
    }

    /**
     * 获取核销记录单的模板类型
     *
     * @param recordTypeName 核销记录单标识
     * @return WriteoffTemplateTypeEnum 模板类型
     */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByChildEntity(String recordTypeName) {
        // The template check runs on the parent's name, not the child's. An entity with no
        // inherited parent yields null.
        MainEntityType inheritEntity = EntityParseHelper.getInheritEntity(recordTypeName);
        if (inheritEntity != null) {
            return getWfTemplateTypeByEntity(inheritEntity.getName());
        }
        return null;
    }

    /**
     * 获取核销记录单的模板类型
     *
     * @param entity 核销记录单标识
     * @return WriteoffTemplateTypeEnum 模板类型
     */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByEntity(String entity) {
        // Only the five template names are recognised, and any other name, child entities
        // included, gives null. For example, "msmod_updownamounttpl" gives TEMPLATE_UP_DOWN.
        if ("msmod_leftrighwfrecordtpl".equals(entity) || "msmod_leftrtamounttpl".equals(entity)) {
            // 左右表
            return WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT;
        } else if ("msmod_updownwfrecordtpl".equals(entity) || "msmod_updownamounttpl".equals(entity)) {
            // 上下表
            return WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN;
        } else if ("msmod_mainassisttpl".equals(entity)) {
            // 主辅表
            return WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST;
        }
        return null;
    }

    /**
     * 获取所有核销记录单实体
     */
    public static Collection<String> getAllWFRecordEntity() {
        // Returns the numbers of forms whose inherit path matches the id of one of the same five
        // templates that getWfTemplateTypeByEntity recognises. The templates themselves are not
        // selected unless they match this inherit-path condition.
        String sql = "select   a.fnumber   from t_meta_formdesign  a  where "
                + "a.finheritpath in (select  b.fid from t_meta_formdesign b where  "
                + " b.fnumber in ('msmod_updownwfrecordtpl','msmod_leftrighwfrecordtpl','msmod_leftrtamounttpl','msmod_mainassisttpl','msmod_updownamounttpl'))";
        DataSet data = DB.queryDataSet(WriteOffRecordHelper.class.getName(), DBRoute.meta, sql);
        List<String> list = new ArrayList<>(16);
        try {
            while (data.hasNext()) {
                String billType = data.next().getString("fnumber");
                list.add(billType);
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            data.close();
        }
        return list;
    }

    public static DynamicObject cloneRecord(DynamicObject oldRecordInfo, String recordEntityNum){
        // 新建核销记录并复制原记录的数据
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(recordEntityNum);
        // The new object is only built and filled here, not saved, so the caller decides whether
        // to persist it.
        DynamicObjectUtil.copy(oldRecordInfo, newRecord);
        return newRecord;
    }
}
