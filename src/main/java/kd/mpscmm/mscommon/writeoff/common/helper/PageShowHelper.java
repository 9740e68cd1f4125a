/*
 * Opens dialogs from form plugins. The filter-condition editor ("msmod_wfbillfilter") receives the
 * current condition JSON and a serialized field tree of the bill. Column-tree pickers are built
 * either through MetaHelper or through the platform FormTreeBuilder, then pruned by a field list
 * and a select strategy. Other dialogs are a basedata list limited to a filter's rows and a
 * read-only bill view. The filter-editor methods keep the serialized tree in the page cache,
 * tagged with the entity number, and rebuild it only when the entity changes. Each stores the
 * edited row index in the page cache before showing the modal form.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.SimpleStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;
import kd.mpscmm.mscommon.writeoff.form.ConditionHiddenPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 页面弹出帮助类
 * 
 */
public class PageShowHelper {

	/**
	 * 展示一个动态表单参数设置页面
	 * 
	 * 
	 * @param formPlugin
	 *            当前表单插件
	 * @param view
	 *            表单视图
	 * @param dataModel
	 *            当前表单模型
	 */
	@Deprecated
	public static void showEntryFieldFilterForm(AbstractFormPlugin formPlugin, IFormView view, IDataModel dataModel,
			String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId) {
		// The condition already stored on the given entry row is sent to the dialog as "formula".
		// It may be null for a new row.
		String conditionJson = (String) dataModel.getValue(filterCondiKey, entryRow);

		String fieldNodes = formPlugin.getPageCache().get("fieldnodes");

		// The cached tree is reused only if it was built for this same entity number. Otherwise
		// the new number is recorded and the tree is rebuilt. This method and the newer overload
		// share the "fieldnodes" keys but build trees differently, so whichever ran first supplies
		// the cached tree for that entity.
		String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");
		if (StringUtils.isEmpty(entityNumberCache) || (!entityNumberCache.equals(entityNumber))) {
			formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
			fieldNodes = "";
		}

		if (StringUtils.isEmpty(fieldNodes)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
			// Non-physical fields are included so the filter can use fields without a column
			// alias.
			parameter.setOnlyPhysicsField(false);
			TreeNode rootNode = EntityParseHelper.buildBillTreeNodes(parameter);
			fieldNodes = SerializationUtils.toJsonString(rootNode);
			formPlugin.getPageCache().put("fieldnodes", fieldNodes);
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_wfbillfilter");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));

		// 设置上下文
		formPlugin.getPageCache().put("entryrowindex", String.valueOf(entryRow));

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The view is refreshed, then the modal filter form is shown; its result returns through
		// the close callback with the given action id.
		view.updateView();
		view.showForm(showParameter);
	}
	
	/**
	 * @param formPlugin 当前表单插件
	 * @param dataModel 当前表单模型
	 * @param entityNumber 实体编码
	 * @param entryRow 分录行号
	 * @param filterCondiKey 条件筛选字段
	 * @param closeCallBackActionId 关闭窗口回调
	 * @param showHighCondition 是否显示高级
	 */
	public static void showEntryFieldFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel,
			String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId, boolean showHighCondition) {

		// Same flow as the deprecated overload, but the view comes from the plugin itself, and the
		// tree is built by EntityParseNewHelper.
		String conditionJson = (String) dataModel.getValue(filterCondiKey, entryRow);

		String fieldNodes = formPlugin.getPageCache().get("fieldnodes");

		String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");
		if (StringUtils.isEmpty(entityNumberCache) || (!entityNumberCache.equals(entityNumber))) {
			formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
			fieldNodes = "";
		}

		if (StringUtils.isEmpty(fieldNodes)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
			parameter.setOnlyPhysicsField(false);
			// filterAssist true drops flex (auxiliary) fields from the tree shown in the filter
			// editor.
			TreeNode rootNode = EntityParseNewHelper.buildBillTreeNodes(parameter, true);
			fieldNodes = SerializationUtils.toJsonString(rootNode);
			formPlugin.getPageCache().put("fieldnodes", fieldNodes);
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_wfbillfilter");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
		// Hiding the advanced condition part is done by attaching ConditionHiddenPlugin to the
		// dialog. When showHighCondition is true, the dialog opens without it.
		if(!showHighCondition){
			showParameter.addCustPlugin(ConditionHiddenPlugin.class.getName());
		}
		
		// 设置上下文
		formPlugin.getPageCache().put("entryrowindex", String.valueOf(entryRow));
		

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		IFormView view = formPlugin.getView();
		view.updateView();
		view.showForm(showParameter);
	}
	
	/**
	 * 展示一个动态表单参数设置页面
	 * 
	 * @param formPlugin 当前表单插件
	 * @param dataModel 当前表单模型
	 * @param entityNumber 实体编码
	 * @param entryRow 分录行号
	 * @param filterCondiKey 条件筛选字段
	 * @param closeCallBackActionId 关闭窗口回调
	 */
	public static void showEntryFieldFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel,
			String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId) {
		// By default the advanced condition part is hidden.
		showEntryFieldFilterForm(formPlugin, dataModel, entityNumber, entryRow, filterCondiKey, closeCallBackActionId, false);
	}

	/**
	 * 展示一个动态表单参数设置页面，只显示单据头字段
	 * 
	 * 
	 * @param formPlugin
	 *            当前表单插件
	 * @param dataModel
	 *            当前表单模型
	 */
	public static void showEntryFieldFilterForm1(AbstractFormPlugin formPlugin, IDataModel dataModel,
			String entityNumber, int entryRow, String filterCondiKey, String closeCallBackActionId) {
		// Uses its own cache keys ("fieldnodes1", "isdeletefiltercachekey",
		// "isdeleteentryrowindex"). This keeps the head-only tree and the row index from
		// overwriting the values used by showEntryFieldFilterForm on the same page.
		String conditionJson = (String) dataModel.getValue(filterCondiKey, entryRow);

		String fieldNodes = formPlugin.getPageCache().get("fieldnodes1");

		String entityNumberCache = formPlugin.getPageCache().get("isdeletefiltercachekey");
		if (StringUtils.isEmpty(entityNumberCache) || (!entityNumberCache.equals(entityNumber))) {
			formPlugin.getPageCache().put("isdeletefiltercachekey", entityNumber);
			fieldNodes = "";
		}

		if (StringUtils.isEmpty(fieldNodes)) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
			parameter.setOnlyPhysicsField(false);
			// Restricting the selected entities to the main type's own name limits the tree to
			// head fields. This adds to the parameter's own selected-entity set.
			HashSet<String> selectedEntity = new HashSet<String>(16);
			selectedEntity.add(mainType.getName());
			parameter.getSelectedEntity().addAll(selectedEntity);

			TreeNode rootNode = EntityParseHelper.buildBillTreeNodes(parameter);
			fieldNodes = SerializationUtils.toJsonString(rootNode);
			formPlugin.getPageCache().put("fieldnodes1", fieldNodes);
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_wfbillfilter");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		// 只显示单据头字段
		showParameter.getCustomParams().put("onlyheadfield", String.valueOf(true));
		showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));

		// 设置上下文
		formPlugin.getPageCache().put("isdeleteentryrowindex", String.valueOf(entryRow));

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		IFormView view = formPlugin.getView();
		view.updateView();
		view.showForm(showParameter);
	}

	/**
	 * 弹出配置的字段树页面。
	 * 
	 * @param formPlugin
	 * @param entityNumber
	 *            要进行配置的字段所在的实体。
	 * @param filterFields
	 *            过滤掉不需要展示的字段。
	 * @param dataTypes
	 *            字段类型过滤条件。
	 */
	public static void showSubEColsTreePage(AbstractFormPlugin formPlugin, String entityNumber,
			IColsSelectStrategy strategy, String key, int currSubIndex, List<String> filterFields,
			PropertyDataType... dataTypes) {

		// 0. 默认给一个策略 如果传入的策略为空给一个默认策略
		IColsSelectStrategy selectStrategy = strategy;
		// A null strategy is replaced so MetaHelper always receives one. showSubEColsTree3Page
		// does not do this.
		if (selectStrategy == null) {
			selectStrategy = new SimpleStrategy();
		}

		// 1. 构建树的json
		SelectParams params = new SelectParams();
		MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
		// MetaHelper turns the entity's fields into tree JSON, excluding filterFields and keeping
		// only the given data types.
		String jsonTree = metaHelper.buildTree2JSON(filterFields, dataTypes);
		params.setJsonTree(jsonTree);

		// 2. 准备一个回调事件。
		formPlugin.getPageCache().put("subindex", String.valueOf(currSubIndex));
		FormShowParameter fp = FormUtils.readyColsTreePage(params, new CloseCallBack(formPlugin, key));

		// 3. 弹出页面
		formPlugin.getView().showForm(fp);
	}

	/**
	 * <p>弹出配置的字段树页面</p>
	 * <p>只使用第一个匹配属性</p>
	 *
	 * @param formPlugin
	 * @param entityNumber
	 *            要进行配置的字段所在的实体。
	 * @param filterFields
	 *            过滤掉不需要展示的字段。
	 * @param properties
	 *            匹配属性。
	 */
	public static void showSubEColsTree3Page(AbstractFormPlugin formPlugin, String entityNumber,
			IColsSelectStrategy strategy, String key, int currSubIndex, List<String> filterFields,
			IDataEntityProperty... properties) {
		// Only properties[0] is used as the matched property. With no properties, the tree is
		// built without a match restriction.
		SelectParams params = new SelectParams();
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);

		PropTreeBuildOption option = new PropTreeBuildOption();
		// The platform builder is asked for physical fields only, the primary key, and entry keys
		// as field-key prefixes. Strategy filtering later relies on those "entry.field" ids.
		option.setOnlyPhysicsField(true);
		option.setIncludePKField(true);
		option.setIncludeEntryEntityAsKeyPrefix(true);
		if (properties != null && properties.length > 0) {
			option.setMatchedProperty(properties[0]);
		}
		// 1、构建树
		TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
		// 2、清空第二层节点的子节点
		removeChildren(node);
		// 3、过滤字段
		filterField(type, node, filterFields, strategy);

		params.setJsonTree(SerializationUtils.toJsonString(node));
		// 4、弹出树形列表
		formPlugin.getPageCache().put("subindex", String.valueOf(currSubIndex));
		FormShowParameter fp = FormUtils.readyColsTreePage(params, new CloseCallBack(formPlugin, key));
		formPlugin.getView().showForm(fp);

	}

	/**
	 * 过滤字段树中的字段
	 * 
	 * @param type
	 *            字段树来源实体
	 * @param node
	 *            字段树节点
	 * @param filterFields
	 *            过滤掉的字段
	 * @param strategy
	 *            字段策略
	 */
	private static void filterField(MainEntityType type, TreeNode node, List<String> filterFields,
			IColsSelectStrategy strategy) {
		// Walks the root's children and, under each, removes child nodes whose id is in
		// filterFields or is rejected by the strategy. It then recurses into kept nodes, whose own
		// children are pruned the same way. filterFields must not be null. The iterator's remove
		// is used because nodes are deleted while the list is traversed.
		List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (TreeNode node1 : children) {
				List<TreeNode> children1 = node1.getChildren();
				if (CollectionUtils.isNotEmpty(children1)) {
					Iterator<TreeNode> iterator = children1.iterator();
					while (iterator.hasNext()) {
						TreeNode next = iterator.next();
						String field = next.getId();
						if (filterFields.contains(field)) {
							iterator.remove();
						} else {
							if (strategyFilter(strategy, type, field)) {
								iterator.remove();
							} else {
								// 子节点过滤
								filterField(type, next, filterFields, strategy);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 使用具体的策略过滤字段，返回结果为 true 字段需要过滤掉 否者 不需要过滤
	 * 
	 * @param strategy
	 *            业务策略
	 * @param type
	 *            字段树来源实体
	 * @param field
	 *            字段key
	 * @return 是否过滤
	 */
	private static boolean strategyFilter(IColsSelectStrategy strategy, MainEntityType type, String field) {
		// Without a strategy, nothing is removed.
		if (strategy == null) {
			return false;
		}

		// The node id is resolved to a property by its dot segments. A single segment is looked up
		// on the main type. Two segments such as "billentry.qty" are looked up as property "qty"
		// on entity "billentry". Ids with three or more segments, and unresolved properties, are
		// kept.
		String[] splitKey = field.split("\\.");
		IDataEntityProperty property = null;
		if (splitKey.length == 1) {
			property = type.findProperty(field);
		} else if (splitKey.length == 2) {
			property = ((EntityType) type.getAllEntities().get(splitKey[0])).getProperty(splitKey[1]);
		} else {
			return false;
		}

		if (property == null) {
			return false;
		}

		// filterPro returning true means keep, so the result is inverted to mean "remove".
		return !strategy.filterPro(property);
	}

	/**
	 * 清空第二级节点的子节点
	 *
	 * @param node
	 *            字段树根节点
	 */
	private static void removeChildren(TreeNode node) {
		// For each first-level node, the children of every second-level node are set to null. This
		// leaves second-level nodes as leaves, so basedata sub-fields are no longer offered.
		if(null == node || null == node.getChildren()) {
			return;
		}
		node.getChildren().forEach(firstLevelNode -> {
			if(null == firstLevelNode || null == firstLevelNode.getChildren()) {
				return;
			}
			List<String> removeIds = new ArrayList<>();
			firstLevelNode.getChildren().forEach(secondLevelNode -> {
				if(null != secondLevelNode) {
					if(CollectionUtils.isNotEmpty(secondLevelNode.getChildren())) {
						removeIds.add(secondLevelNode.getId());
					}
					secondLevelNode.setChildren(null);
				}
			});
		});

	}

    /**
     * 获取打开基础资料页面的参数
     *
     * @param bdEntity
     * @param dataQFilter
     * @return
     */
    public static ListShowParameter getBaseDataListParam(String bdEntity, QFilter dataQFilter) {
        // Selects ids of the rows matching the filter, or of all rows when the filter is null.
        // These ids are passed as the list's link-query keys, so an empty result gives an empty
        // key collection.
        DynamicObjectCollection results = QueryServiceHelper.query(bdEntity, "id",
                dataQFilter == null ? new QFilter[0] : dataQFilter.toArray());
        LinkQueryPkIdCollection lkIds = new LinkQueryPkIdCollection();
        for (DynamicObject result : results) {
            lkIds.add(new LinkQueryPkId(result.get("id")));
        }
        ListShowParameter params = new ListShowParameter();
        params.setBillFormId(bdEntity);
        // The same filter is also set as the list filter, so the list applies it directly besides
        // the key collection.
        if (dataQFilter != null) {
            ListFilterParameter filterParam = new ListFilterParameter();
            filterParam.setFilter(dataQFilter);
            params.setListFilterParameter(filterParam);
        }
        // The standard list form opens in a new main tab with the filter panel and the quick
        // filter hidden.
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.setFormId("bos_list");
        params.setShowFilter(false);
        params.setShowQuickFilter(false);
        params.setLinkQueryPkIdCollection(lkIds);

        return params;
    }
	
	/**
	 * 
	 * <p>显示单据编辑页面 </p>
	 *
	 * @param entityName
	 */
	public static void showBillEdit(IFormView view, String entityName, Object pkValue) {
		// Opens the bill with the given primary key in a new main tab in view (read-only) status.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entityName);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setPkId(pkValue);
		showParameter.setStatus(OperationStatus.VIEW);
		
		view.showForm(showParameter);
	}
	
}
