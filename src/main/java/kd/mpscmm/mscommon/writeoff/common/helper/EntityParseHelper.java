package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 功能描述: 实体解析Helper类
 * <p>
 * 字段树的构建使用平台的 kd.bos.designer.botp.EntityParseHelper，
 * 另提供核销记录单模板（继承的实体）的解析
 */
public class EntityParseHelper {

    /**
     * 核销记录单继承的模板实体
     *
     * @param recordEntity 核销记录单标识
     * @return 模板实体，未继承时返回 null
     */
    public static MainEntityType getInheritEntity(String recordEntity) {
        if (StringUtils.isEmpty(recordEntity)) {
            return null;
        }
        String inheritPath = EntityMetadataCache.getDataEntityType(recordEntity).getInheritPath();
        if (StringUtils.isEmpty(inheritPath)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityTypeById(inheritPath);
    }

    /**
     * 判断记录类型是否为左、右分录记录（继承左右表模板）
     *
     * @param recordTypeName 核销记录单标识
     * @return 是否左右表
     */
    public static boolean isLeftRightRecord(String recordTypeName) {
        MainEntityType inheritEntity = getInheritEntity(recordTypeName);
        if (inheritEntity == null) {
            return false;
        }
        String templateName = inheritEntity.getName();
        return "msmod_leftrighwfrecordtpl".equals(templateName) || "msmod_leftrtamounttpl".equals(templateName);
    }

    /**
     * 构建单据字段树
     *
     * @param parameter 字段构建参数
     * @return 字段根节点
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        return kd.bos.designer.botp.EntityParseHelper.buildBillTreeNodes(parameter);
    }

    /**
     * 构建字段节点
     *
     * @param property 字段
     * @param matchedProperty 指定字段匹配属性
     * @param matchedClassType 指定字段匹配类型
     * @param parentNode 父节点
     * @param proKeyPrefix 字段key前缀
     * @param isDynamicText 是否动态文本
     * @return 字段节点，不匹配时返回 null
     */
    public static TreeNode buildFldTreeNode(IDataEntityProperty property, IDataEntityProperty matchedProperty,
            Class<?> matchedClassType, TreeNode parentNode, String proKeyPrefix, boolean isDynamicText) {
        return kd.bos.designer.botp.EntityParseHelper.buildFldTreeNode(property, matchedProperty, matchedClassType,
                parentNode, proKeyPrefix, isDynamicText);
    }

    /**
     * 构建实体的主键字段节点
     *
     * @param entityType 实体
     * @param entityNode 实体节点
     * @param entityFldNodes 实体字段节点列表
     * @param parameter 字段构建参数
     */
    public static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
            BillTreeBuildParameter parameter) {
        kd.bos.designer.botp.EntityParseHelper.buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
    }

    /**
     * 根据当前实体，获取字段路径上的字段（包括关联引用字段）
     *
     * @param mainType 实体
     * @param fullPropName 字段全路径
     * @return 字段路径 -> 字段
     */
    public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
        return kd.bos.designer.botp.EntityParseHelper.findPropertys(mainType, fullPropName);
    }
}
