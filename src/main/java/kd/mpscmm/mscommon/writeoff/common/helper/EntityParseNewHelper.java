/*
 * Builds a field-selection tree from a bill's metadata for use in field pickers. buildFldTreeNodes
 * walks each selected entity of the main type (head, entries and subentries) and emits a flat
 * list: one entity node followed by its field nodes. For basedata fields it recurses through
 * buildBDFldRefPropNodes to add the referenced type's sub-fields under a dotted key prefix.
 * buildBillTreeNodes then links that flat list into a tree under a root node by parent id. Whether
 * a field appears depends on EntityParseHelper.buildFldTreeNode returning a node rather than null.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 功能描述: 实体解析Helper类
 */
public class EntityParseNewHelper {

	/**
	 * 根据当前实体，获取当前实体的字段列表（包括关联引用字段列表）
	 * 该方法将作废掉，请勿随意调用该方法
	 */
	@Deprecated
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		return EntityParseHelper.findPropertys(mainType, fullPropName);
	}
	
	/**
	 * 构建字段TreeNode
	 * 
	 * @param parameter 字段构建参数
	 * @return 字段根节点
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		// This overload defaults filterAssist to false, so flex fields are kept. The one-argument
		// buildFldTreeNodes defaults it to true, so the two public entry points disagree.
		return buildBillTreeNodes(parameter, false);
	}

	/**
	 * 构建字段TreeNode
	 * 
	 * @param parameter 字段构建参数
	 * @param filterAssist 是否过滤辅助属性字段
	 * @return 字段根节点
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, boolean filterAssist) {
		MainEntityType mainType = parameter.getMainType();
		// The root gets an empty parent id and the main type name as its id. Entity nodes are
		// created with that same name as their parent id, but the root is not in nodeMap, so they
		// reach it through the null branch below.
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = buildFldTreeNodes(parameter, filterAssist);

		// Index nodes by id. If two nodes share an id, the later one wins, and children naming
		// that id all attach to it.
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}

		for (TreeNode node : fldNodes) {
			// Any node whose parent id is not among the flat list's ids becomes a direct child of
			// the root. In practice these are the entity nodes.
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}
	
	/**
	 * 构建字段节点
	 * 
	 * @param parameter 字段构建参数
	 * @return 字段平级列表
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		// This overload defaults to filtering out flex (auxiliary) properties.
		return buildFldTreeNodes(parameter, true);
	}
	
	/**
	 * 构建字段节点
	 * 
	 * @param parameter 字段构建参数
	 * @param filterAssist 是否过滤辅助属性字段
	 * @return 字段平级列表
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter, boolean filterAssist) {
		List<TreeNode> nodes = new ArrayList<TreeNode>(10);
		MainEntityType mainType = parameter.getMainType();
		HashSet<String> selectedEntity = new HashSet<String>(16);
		selectedEntity.addAll(parameter.getSelectedEntity());
		// An empty selection means every entity of the main type, including the head, is
		// processed.
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>(16);
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}
		Map.Entry<String, EntityType> entry;
		for (Map.Entry<String, EntityType> e : mainType.getAllEntities().entrySet()) {
			entry = e;
			if (!selectedEntity.contains(entry.getKey())) {
				continue;
			}
			EntityType entityType = entry.getValue();
			// 连接类型的实体，直接跳过
			if (entityType instanceof LinkEntryType) {
				continue;
			}
			String proKeyPrefix = "";
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			// The head uses the fixed id "billhead" and a localized label. An entry directly under
			// the head uses "billentrykey", and a subentry under an entry uses "billsubentrykey".
			// Any other entity keeps its own name as the node id.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "EntityParseHelper_0",
						"mpscmm-mscommon-writeoff", new Object[0]);
				entityNodeId = "billhead";
			} else if (entityType.getDisplayName() != null) {
				entityNodeName = entityType.getDisplayName().toString();
			}

			if (entityType instanceof EntryType && entityType.getParent() instanceof MainEntityType) {
				entityNodeId = "billentrykey";
			} else if (entityType instanceof SubEntryType && entityType.getParent() instanceof EntryType) {
				entityNodeId = "billsubentrykey";
			}

			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			// 每个实体构建的字段列表
			List<TreeNode> entityFldNodes = new ArrayList<TreeNode>(10);

			// When requested, the primary-key node is added to this entity's list before any other
			// field.
			if (parameter.isIncludePKField()) {
				EntityParseHelper.buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}

			// 匹配属性为单据体时，不遍历当前实体的字段，只添加序号字段
			if (parameter.getMatchedProperty() instanceof EntryProp) {
				nodes.add(entityNode);
				// 添加序号字段
				IDataEntityProperty seqProp = entityType.getProperty("seq");
				if (seqProp != null) {
					TreeNode seqNode = EntityParseHelper.buildFldTreeNode(seqProp, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
					if (seqNode != null) {
						seqNode.setText(CommonUtils.strConnect(entityType.getDisplayName().toString(),
								ResManager.loadKDString(".序号", "EntityParseHelper_1",
										"mpscmm-mscommon-writeoff", new Object[0])));
						entityFldNodes.add(seqNode);
					}
				}
				nodes.addAll(entityFldNodes);
				continue;
			}

			// Fields are skipped here: flex fields when filterAssist is set, fields without a
			// column alias when only physical fields are wanted, and id/seq in any letter case.
			for (IDataEntityProperty property : entityType.getFields().values()) {
				boolean matched = false;
				// 过滤辅助属性字段、非物理字段及id、seq字段
				if ((filterAssist && property instanceof FlexProp) || 
						(parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias()))
						|| "id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())) {
					continue;
				}
				// The key prefix follows the field's owner. Head fields get "". Fields on an entry
				// under the head get the entry name, e.g. "billentry". Fields on an entry under an
				// entry get "entry.subentry". Any other owner leaves the prefix as it was for the
				// previous field of this entity.
				IDataEntityType parent = property.getParent();
				if (parent instanceof MainEntityType) {
					proKeyPrefix = "";
				} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
					proKeyPrefix = parent.getName();
				} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
					// 二级分录（子分录）字段
					String subEntryKey = parent.getName();
					String entryKey = parent.getParent().getName();
					proKeyPrefix = entryKey + "." + subEntryKey;
				}

				// Returns null when the property does not satisfy the matched property or class
				// type, so only matching fields are listed.
				TreeNode fldNode = EntityParseHelper.buildFldTreeNode(property, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, proKeyPrefix, parameter.isDynamicText());
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}

				// 基础资料属性，获取其下的子字段属性
				if (property instanceof BasedataProp) {
					if (fldNode == null) {
						fldNode = EntityParseHelper.buildFldTreeNode(property, null, null, entityNode, proKeyPrefix, parameter.isDynamicText());
					}
					// Sub-field keys extend the field's full key. For example, material on
					// billentry gives the prefix "billentry.material".
					String proName = "";
					if (StringUtils.isNotEmpty(proKeyPrefix)) {
						proName = proKeyPrefix + "." + property.getName();
					} else {
						proName = property.getName();
					}
					BasedataProp bdProp = (BasedataProp) property;
					// The cast requires the basedata property's complex type to be a
					// MainEntityType.
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					List<TreeNode> refNodes = buildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(), parameter.getMatchedClassType(), fldNode, proName, parameter.isDynamicText());
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
						if (!matched) {
							entityFldNodes.add(fldNode);
						}
					}
				}
			}

			// Entities that produced no field nodes are left out entirely.
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}

		}

		return nodes;
	}
	
	/**
	 * 递归加载基础资料属性
	 * 
	 * @param bdType 原始基础资料类型
	 * @param matchedProperty 指定字段匹配属性
	 * @param matchedClassType 指定字段匹配类型
	 * @param bdFldNode 基础资料字段节点
	 * @param prefix 字段key前缀
	 * @param isDynamicText 是否动态多行文本
	 * @return 该基础资料下的所有子字段列表
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(
			MainEntityType bdType, IDataEntityProperty matchedProperty, Class<?> matchedClassType, 
			TreeNode bdFldNode, String prefix, boolean isDynamicText) {
		// Mirrors the basedata branch of buildFldTreeNodes one level down and calls itself for
		// nested basedata. The prefix grows by one segment per level, e.g. "material" becomes
		// "material.baseunit". An empty list tells the caller that nothing under this type
		// matched.
		List<TreeNode> refNodes = new ArrayList<TreeNode>(10);
		for (IDataEntityProperty property : bdType.getFields().values()) {
			// 基础资料中不包含分录字段
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = EntityParseHelper.buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}

			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = EntityParseHelper.buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdPropTmp = (BasedataProp) property;
				MainEntityType bdTypeTmp = (MainEntityType) bdPropTmp.getComplexType();
				String prefixTmp = "";
				if (StringUtils.isNotEmpty(prefix)) {
					prefixTmp = prefix + "." + property.getName();
				} else {
					prefixTmp = property.getName();
				}
				// Sub-fields of the nested basedata hang under fldNode. That node is appended only
				// if it did not match itself, and is added after its sub-fields.
				List<TreeNode> refNodesTmp = buildBDFldRefPropNodes(bdTypeTmp, matchedProperty, matchedClassType, fldNode, prefixTmp, isDynamicText);
				if (refNodesTmp.size() > 0) {
					refNodes.addAll(refNodesTmp);
					if (!matched) {
						refNodes.add(fldNode);
					}
				}
			}
		}

		return refNodes;
	}
	
	/**
	 * 判断记录类型是否为左、右分录记录
	 */
	@Deprecated
	public static boolean isLeftRightRecord(String recordTypeName) {
		return EntityParseHelper.isLeftRightRecord(recordTypeName);
	}
}
