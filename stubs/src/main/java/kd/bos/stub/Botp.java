// Stand-in of the Cosmic host: kd.bos.stub.Botp, the stand-in's conversion (BOTP) engine: rules of botp_crlist, push by a rule's field map, links kept on the target rows and traced from them.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Conversion rules are rows of botp_crlist: source and target entity, source and target entry, a field map
 * (target field -> source field, "entry.field" for an entry's field), plug-in classes, enabled. A push builds one
 * target bill per source bill, one target entry row per selected source row, and links each target row to its
 * source row in the target's link entries (billhead_lk; &lt;entry&gt;_lk with _stableid, _sbillid, _sid), which are
 * saved with the target bill. Tables are known by a stable id per entity and table key; the link tracking reads
 * the saved link entries.
 */
public final class Botp {

	public static final String RULES = "botp_crlist";

	private static final int MAX_DEPTH = 16;

	private static final Map<Long, String[]> TABLES = new ConcurrentHashMap<>();

	private Botp() {
	}

	// ---- rules

	/** The rule of the id, null when there is none. */
	public static ConvertRuleElement loadRule(String ruleId) {
		DynamicObject[] rows = ruleId == null ? new DynamicObject[0]
				: BusinessDataServiceHelper.load(new Object[] {ruleId}, MetadataLoader.getType(RULES));
		if (rows.length == 0) {
			return null;
		}
		DynamicObject row = rows[0];
		ConvertRuleElement rule = new ConvertRuleElement();
		rule.setId(String.valueOf(row.getPkValue()));
		rule.setName(row.getString("name"));
		rule.setSourceEntityNumber(row.getString("sourceentitynumber.number"));
		rule.setTargetEntityNumber(row.getString("targetentitynumber.number"));
		rule.setEnabled(row.getBoolean("enabled"));
		rule.getLinkEntityPolicy().setSourceEntryKey(row.getString("sourceentrykey"));
		rule.getLinkEntityPolicy().setTargetEntryKey(row.getString("targetentrykey"));
		for (DynamicObject map : row.getDynamicObjectCollection("fieldmapentry")) {
			rule.getFieldMap().put(map.getString("targetfield"), map.getString("sourcefield"));
		}
		String plugins = row.getString("plugins");
		for (String plugin : plugins == null ? new String[0] : plugins.split(",")) {
			if (!plugin.trim().isEmpty()) {
				rule.getPlugins().add(plugin.trim());
			}
		}
		return rule;
	}

	/** The rules from a source entity to a target entity. */
	public static List<ConvertRuleElement> loadRules(String source, String target) {
		QFilter filter = new QFilter("sourceentitynumber.number", "=", source).and("targetentitynumber.number", "=", target);
		List<ConvertRuleElement> rules = new ArrayList<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(RULES, "id", filter.toArray())) {
			rules.add(loadRule(String.valueOf(row.getPkValue())));
		}
		return rules;
	}

	// ---- push

	public static ConvertOperationResult push(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		String source = args.getSourceEntityNumber();
		String target = args.getTargetEntityNumber();
		result.setTargetEntityNumber(target);
		ConvertRuleElement rule = null;
		if (args.getRuleId() != null) {
			rule = loadRule(args.getRuleId());
		} else {
			for (ConvertRuleElement each : loadRules(source, target)) {
				rule = rule == null && each.isEnabled() ? each : rule;
			}
		}
		if (rule == null || !rule.isEnabled() || !rule.getSourceEntityNumber().equals(source)
				|| !rule.getTargetEntityNumber().equals(target)) {
			return fail(result, "没有从 " + source + " 到 " + target + " 的可用转换规则：" + args.getRuleId());
		}
		String srcEntry = emptyToNull(rule.getLinkEntityPolicy().getSourceEntryKey());
		String tgtEntry = emptyToNull(rule.getLinkEntityPolicy().getTargetEntryKey());
		MainEntityType srcType = MetadataLoader.getType(source);
		// 源单 -> 选中的分录行（null：整单）
		Map<Object, Set<Object>> selected = new LinkedHashMap<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			Set<Object> rows = selected.computeIfAbsent(row.getPrimaryKeyValue(), k -> new LinkedHashSet<>());
			if (row.getEntryPrimaryKeyValue() != null) {
				if (row.getEntryEntityKey() != null && !row.getEntryEntityKey().equals(srcEntry)) {
					return fail(result, "所选分录 " + row.getEntryEntityKey() + " 不是转换规则的源单分录");
				}
				rows.add(row.getEntryPrimaryKeyValue());
			}
		}
		if (selected.isEmpty()) {
			return fail(result, "没有选择源单");
		}
		Map<String, IDataEntityProperty> fldProperties = fieldProperties(srcType, srcEntry, rule);
		ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load(selected.keySet().toArray(), srcType);
		// Each source bill gives exactly one target bill in this stub, carrying every selected row
		// of that bill. The host's BOTP can also merge or split target bills by the rule's
		// grouping policies, and this stub has no such step.
		for (DynamicObject sourceBill : sourceBills) {
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
			map(rule, null, sourceBill, null, bill);
			link(bill, "billhead_lk", tableId(source, source), sourceBill.getPkValue(), sourceBill.getPkValue());
			ExtendedDataEntity head = new ExtendedDataEntity(bill, result.getTargetDataObjects().size());
			head.putValue("ConvertSource", Collections.singletonList(sourceBill));
			targets.add(target, head);
			if (tgtEntry != null) {
				Set<Object> ids = selected.get(sourceBill.getPkValue());
				List<DynamicObject> rows = srcEntry == null ? Collections.singletonList(sourceBill)
						: sourceBill.getDynamicObjectCollection(srcEntry);
				for (DynamicObject srcRow : rows) {
					if (srcEntry != null && !ids.isEmpty() && !ids.contains(srcRow.getPkValue())) {
						continue;
					}
					DynamicObject tgtRow = bill.getDynamicObjectCollection(tgtEntry).addNew();
					map(rule, tgtEntry, sourceBill, srcRow, tgtRow);
					link(tgtRow, tgtEntry + "_lk", tableId(source, srcEntry == null ? source : srcEntry),
							sourceBill.getPkValue(), srcRow.getPkValue());
					ExtendedDataEntity row = new ExtendedDataEntity(tgtRow, tgtRow.getInt("seq") - 1);
					row.putValue("ConvertSource", Collections.singletonList(srcRow));
					targets.add(tgtEntry, row);
				}
			}
			result.getTargetDataObjects().add(bill);
			result.getBillReports().add(new SourceBillReport());
		}
		if (sourceBills.length < selected.size()) {
			return fail(result, "源单不存在：" + selected.keySet());
		}
		OperateOption option = OperateOption.create();
		args.getCustomParams().forEach(option::setVariableValue);
		// Only afterFieldMapping is raised on each plug-in here, once, after every bill has been
		// mapped. The host's conversion also raises its other plug-in events, such as
		// afterConvert, and these plug-ins never get those calls in this stub.
		for (String className : rule.getPlugins()) {
			AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) kd.bos.dataentity.TypesContainer.createInstance(className);
			plugin.setOption(option);
			plugin.afterFieldMapping(new AfterFieldMappingEventArgs(targets, fldProperties));
		}
		return result;
	}

	private static ConvertOperationResult fail(ConvertOperationResult result, String message) {
		result.setSuccess(false);
		result.setMessage(message);
		result.getTargetDataObjects().clear();
		return result;
	}

	/** The target fields of the header (entry null) or of an entry row, from the source bill or its row. */
	private static void map(ConvertRuleElement rule, String tgtEntry, DynamicObject sourceBill, DynamicObject srcRow,
			DynamicObject tgt) {
		// Each map entry here is a plain copy of one source field's value into one target field.
		// The host's rules can also compute target values from expressions and limit source rows
		// by conditions, and this stub has neither.
		for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
			String[] tgtPath = field.getKey().split("\\.");
			if (tgtEntry == null ? tgtPath.length != 1 : tgtPath.length != 2 || !tgtPath[0].equals(tgtEntry)) {
				continue;
			}
			String[] srcPath = field.getValue().split("\\.");
			Object value = srcPath.length == 1 ? sourceBill.get(srcPath[0]) : srcRow.get(srcPath[1]);
			tgt.set(tgtPath[tgtPath.length - 1], value);
		}
	}

	/** The source fields the conversion reads, by "entry.field" key (the key alone for the header's). */
	private static Map<String, IDataEntityProperty> fieldProperties(MainEntityType srcType, String srcEntry,
			ConvertRuleElement rule) {
		Map<String, IDataEntityProperty> props = new HashMap<>();
		List<String> keys = new ArrayList<>(rule.getFieldMap().values());
		keys.add("id");
		if (srcEntry != null) {
			keys.add(srcEntry + ".id");
		}
		for (String key : keys) {
			String[] path = key.split("\\.");
			EntityType owner = path.length == 1 ? srcType : (EntityType) srcType.getAllEntities().get(path[0]);
			IDataEntityProperty prop = owner == null ? null : owner.getProperties().get(path[path.length - 1]);
			if (prop == null) {
				throw new IllegalArgumentException("转换规则的源单字段不存在：" + srcType.getName() + "." + key);
			}
			props.put(key, prop);
		}
		return props;
	}

	private static void link(DynamicObject row, String lkKey, long tableId, Object billId, Object rowId) {
		if (!row.getDynamicObjectType().getProperties().containsKey(lkKey)) {
			return;
		}
		DynamicObject link = row.getDynamicObjectCollection(lkKey).addNew();
		link.set(lkKey + "_stableid", tableId);
		link.set(lkKey + "_sbillid", billId);
		link.set(lkKey + "_sid", rowId);
	}

	// ---- tables

	/** The table of an entity: its main table (table key empty or the entity) or an entry's. */
	public static TableDefine tableDefine(String entity, String tableKey) {
		return new TableDefine(tableId(entity, tableKey), entity);
	}

	public static TableDefine tableDefine(Long tableId) {
		String[] table = TABLES.get(tableId);
		if (table == null) {
			for (String number : MetadataLoader.allNumbers()) {
				MetadataLoader.getType(number).getAllEntities().keySet().forEach(key -> tableId(number, key));
			}
			table = TABLES.get(tableId);
		}
		return table == null ? null : new TableDefine(tableId, table[0]);
	}

	private static long tableId(String entity, String tableKey) {
		String key = tableKey == null || tableKey.isEmpty() ? entity : tableKey;
		if (!key.equals(entity) && !MetadataLoader.getType(entity).getAllEntities().containsKey(key)) {
			throw new IllegalArgumentException("实体 " + entity + " 没有表 " + key);
		}
		// Table ids here are worked out from the entity and table key: the 32-bit hash of
		// "entity#key", plus one. On the host they are read from stored table definitions. So in
		// this stub the same names give the same id on every run, and each call also records the
		// id in TABLES.
		long id = ((entity + "#" + key).hashCode() & 0xffffffffL) + 1;
		TABLES.put(id, new String[] {entity, key});
		return id;
	}

	// ---- link tracking

	public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds) {
		List<BFRowLinkUpNode> nodes = new ArrayList<>();
		String key = entryKey == null || entryKey.isEmpty() ? entity : entryKey;
		for (DynamicObject row : rows(entity, key, billIds, entryIds)) {
			nodes.add(upNode(entity, key, row, 0));
		}
		return nodes;
	}

	public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds,
			Long[] entryIds) {
		List<BFRowLinkDownNode> nodes = new ArrayList<>();
		String key = entryKey == null || entryKey.isEmpty() ? entity : entryKey;
		for (DynamicObject row : rows(entity, key, billIds, entryIds)) {
			nodes.add(downNode(entity, key, billId(row), (Long) row.getPkValue(), 0));
		}
		return nodes;
	}

	/** The bills of an entity directly pushed from the given bills, by target entity. */
	public static Map<String, java.util.HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
		Map<String, java.util.HashSet<Long>> bills = new HashMap<>();
		for (BFRowLinkDownNode node : loadLinkDownNodes(entity, null, billIds, null)) {
			for (BFRowLinkDownNode target : node.getTNodes().values()) {
				String targetEntity = tableDefine(target.getRowId().getMainTableId()).getEntityNumber();
				bills.computeIfAbsent(targetEntity, k -> new java.util.HashSet<>()).add(target.getRowId().getBillId());
			}
		}
		return bills;
	}

	/** The bills (table key the entity) or entry rows asked for. */
	private static List<DynamicObject> rows(String entity, String key, Long[] billIds, Long[] entryIds) {
		MainEntityType type = MetadataLoader.getType(entity);
		Set<Object> ids = new LinkedHashSet<>();
		if (billIds != null) {
			Collections.addAll(ids, (Object[]) billIds);
		} else if (entryIds != null && !key.equals(entity)) {
			for (Long entryId : entryIds) {
				ids.addAll(billIdsOf(type, key, entryId));
			}
		}
		Set<Long> wanted = entryIds == null ? null : new java.util.HashSet<>(java.util.Arrays.asList(entryIds));
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), type)) {
			if (key.equals(entity)) {
				rows.add(bill);
				continue;
			}
			for (DynamicObject row : bill.getDynamicObjectCollection(key)) {
				if (wanted == null || wanted.contains(row.getPkValue())) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static List<Object> billIdsOf(MainEntityType type, String entryKey, Object entryId) {
		EntityType entry = (EntityType) type.getAllEntities().get(entryKey);
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> row : Database.select("select fid from " + entry.getAlias() + " where fentryid = ?", entryId)) {
			ids.add(row.get("fid"));
		}
		return ids;
	}

	private static Long billId(DynamicObject row) {
		DynamicObject bill = row;
		while (bill.getParent() instanceof DynamicObject) {
			bill = (DynamicObject) bill.getParent();
		}
		return (Long) bill.getPkValue();
	}

	private static BFRowId rowId(String entity, String key, Long billId, Long entryId) {
		return new BFRowId(tableId(entity, entity), tableId(entity, key), billId, entryId);
	}

	private static BFRowLinkUpNode upNode(String entity, String key, DynamicObject row, int depth) {
		Long billId = billId(row);
		BFRowLinkUpNode node = new BFRowLinkUpNode(rowId(entity, key, billId, (Long) row.getPkValue()));
		if (depth >= MAX_DEPTH) {
			return node;
		}
		List<DynamicObject[]> links = new ArrayList<>();
		if (key.equals(entity)) {
			// 单据的来源：表头与各分录的关联行，按来源单据
			for (EntityType lk : row.getDataEntityType() instanceof MainEntityType
					? ((MainEntityType) row.getDataEntityType()).getAllEntities().values() : new ArrayList<EntityType>()) {
				if (lk instanceof LinkEntryType) {
					collectLinks(row, lk, links);
				}
			}
		} else if (row.getDynamicObjectType().getProperties().containsKey(key + "_lk")) {
			for (DynamicObject link : row.getDynamicObjectCollection(key + "_lk")) {
				links.add(new DynamicObject[] {link});
			}
		}
		for (DynamicObject[] holder : links) {
			DynamicObject link = holder[0];
			String lk = link.getDataEntityType().getName();
			String[] table = tableKey(link.getLong(lk + "_stableid"));
			if (table == null) {
				continue;
			}
			Long sBillId = link.getLong(lk + "_sbillid");
			Long sId = link.getLong(lk + "_sid");
			String sKey = key.equals(entity) ? table[0] : table[1];
			DynamicObject[] sBills = BusinessDataServiceHelper.load(new Object[] {sBillId}, MetadataLoader.getType(table[0]));
			for (DynamicObject sBill : sBills) {
				DynamicObject sRow = sKey.equals(table[0]) ? sBill : find(sBill.getDynamicObjectCollection(sKey), sId);
				if (sRow != null) {
					BFRowLinkUpNode sNode = upNode(table[0], sKey, sRow, depth + 1);
					node.getSNodes().putIfAbsent(sNode.getRowId(), sNode);
				}
			}
		}
		return node;
	}

	private static void collectLinks(DynamicObject bill, EntityType lk, List<DynamicObject[]> links) {
		IDataEntityType parent = lk.getParent();
		if (parent instanceof MainEntityType) {
			for (DynamicObject link : bill.getDynamicObjectCollection(lk.getName())) {
				links.add(new DynamicObject[] {link});
			}
			return;
		}
		for (DynamicObject row : bill.getDynamicObjectCollection(((EntryType) parent).getName())) {
			for (DynamicObject link : row.getDynamicObjectCollection(lk.getName())) {
				links.add(new DynamicObject[] {link});
			}
		}
	}

	private static DynamicObject find(List<DynamicObject> rows, Long id) {
		for (DynamicObject row : rows) {
			if (id.equals(row.getPkValue())) {
				return row;
			}
		}
		return null;
	}

	private static String[] tableKey(long tableId) {
		return tableDefine(tableId) == null ? null : TABLES.get(tableId);
	}

	private static BFRowLinkDownNode downNode(String entity, String key, Long billId, Long rowId, int depth) {
		BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(entity, key, billId, rowId));
		if (depth >= MAX_DEPTH) {
			return node;
		}
		boolean head = key.equals(entity);
		for (Object[] lk : linkEntries()) {
			String tEntity = (String) lk[0];
			EntityType lkType = (EntityType) lk[1];
			String name = lkType.getName();
			IDataEntityProperty stable = lkType.getProperties().get(name + "_stableid");
			IDataEntityProperty sbill = lkType.getProperties().get(name + "_sbillid");
			IDataEntityProperty sid = lkType.getProperties().get(name + "_sid");
			String parentCol = Database.parentColumn(lkType);
			List<Map<String, Object>> hits;
			if (head) {
				hits = Database.select("select " + parentCol + " as pid, " + stable.getAlias() + " as tid from "
						+ lkType.getAlias() + " where " + sbill.getAlias() + " = ?", billId);
			} else {
				hits = Database.select("select " + parentCol + " as pid, " + stable.getAlias() + " as tid from "
						+ lkType.getAlias() + " where " + stable.getAlias() + " = ? and " + sid.getAlias() + " = ?",
						tableId(entity, key), rowId);
			}
			IDataEntityType parent = lkType.getParent();
			for (Map<String, Object> hit : hits) {
				String[] sTable = tableKey(((Number) hit.get("tid")).longValue());
				if (sTable == null || !sTable[0].equals(entity)) {
					continue;
				}
				Long pid = ((Number) hit.get("pid")).longValue();
				BFRowLinkDownNode tNode;
				if (parent instanceof MainEntityType) {
					tNode = downNode(tEntity, tEntity, pid, pid, depth + 1);
				} else {
					String tKey = ((EntityType) parent).getName();
					Long tBillId = ((Number) billIdsOf(MetadataLoader.getType(tEntity), tKey, pid).get(0)).longValue();
					tNode = head ? downNode(tEntity, tEntity, tBillId, tBillId, depth + 1)
							: downNode(tEntity, tKey, tBillId, pid, depth + 1);
				}
				node.getTNodes().putIfAbsent(tNode.getRowId(), tNode);
			}
		}
		return node;
	}

	private static List<Object[]> linkEntries;

	/** Every link entry of every entity: {entity, link entry type}. */
	private static synchronized List<Object[]> linkEntries() {
		if (linkEntries == null) {
			List<Object[]> entries = new ArrayList<>();
			for (String number : MetadataLoader.allNumbers()) {
				for (EntityType type : MetadataLoader.getType(number).getAllEntities().values()) {
					if (type instanceof LinkEntryType && type.getAlias() != null) {
						Database.ensureTables(number);
						entries.add(new Object[] {number, type});
					}
				}
			}
			linkEntries = entries;
		}
		return linkEntries;
	}

	private static String emptyToNull(String value) {
		return value == null || value.isEmpty() ? null : value;
	}
}
