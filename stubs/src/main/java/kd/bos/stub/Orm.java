// Stand-in of the Cosmic host: kd.bos.stub.Orm, the stand-in's ORM: entity rows loaded, queried, saved and deleted in the database.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

/**
 * Entity rows in the database as DynamicObjects. Queries load an entity's rows, spread them over the entries
 * their paths name (one flat row per header, entry and sub-entry row, as an outer join), keep the rows the
 * filters accept (evaluated in Java) and take the selected paths ("org.number", "entry.id", "x as y").
 * Referenced base data is loaded two levels deep, further on demand.
 */
public final class Orm {

	private static final int REFERENCE_DEPTH = 2;

	private Orm() {
	}

	/** The rows loaded during one call, by entity and depth. */
	private static final class Session {
		final Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();
	}

	public static MainEntityType type(String entity) {
		MainEntityType type = MetadataLoader.getType(entity);
		Database.ensureTables(entity);
		return type;
	}

	// ---- loading ----

	private static Map<Object, DynamicObject> loadAll(MainEntityType type, Session s, int depth) {
		String key = type.getName() + "#" + depth;
		Map<Object, DynamicObject> rows = s.loaded.get(key);
		if (rows == null) {
			rows = new LinkedHashMap<>();
			s.loaded.put(key, rows);
			if (type.getAlias() != null) {
				Database.ensureTables(type.getName());
				for (Map<String, Object> cols : readRows(type).values()) {
					DynamicObject obj = build(type, cols, s, depth);
					rows.put(obj.getPkValue(), obj);
				}
				for (IDataEntityProperty prop : type.getProperties()) {
					if (prop instanceof EntryProp) {
						readEntries(((EntryProp) prop).getItemType(), rows, s, depth);
					}
				}
			}
		}
		return rows;
	}

	private static void readEntries(EntryType type, Map<Object, DynamicObject> parents, Session s, int depth) {
		List<Map<String, Object>> all = new ArrayList<>(readRows(type).values());
		all.sort(Comparator.comparing(cols -> Expr.number(cols.get("fseq")) == null ? 0 : Expr.number(cols.get("fseq")).intValue()));
		String parentColumn = Database.parentColumn(type);
		Map<Object, DynamicObject> rows = new LinkedHashMap<>();
		for (Map<String, Object> cols : all) {
			DynamicObject parent = parents.get(cols.get(parentColumn));
			if (parent != null) {
				DynamicObject row = build(type, cols, s, depth);
				parent.getDynamicObjectCollection(type.getName()).add(row);
				rows.put(row.getPkValue(), row);
			}
		}
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				readEntries(((EntryProp) prop).getItemType(), rows, s, depth);
			}
		}
	}

	/** The rows of a type's tables (its own and its split tables), by primary key. */
	private static Map<Object, Map<String, Object>> readRows(EntityType type) {
		String pk = type.getPrimaryKey().getAlias().toLowerCase(Locale.ROOT);
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
		boolean main = true;
		for (String table : tables(type)) {
			for (Map<String, Object> cols : Database.select("select * from " + table + " order by " + pk)) {
				Map<String, Object> row = rows.get(cols.get(pk));
				if (row == null && main) {
					rows.put(cols.get(pk), cols);
				} else if (row != null) {
					row.putAll(cols);
				}
			}
			main = false;
		}
		return rows;
	}

	private static List<String> tables(EntityType type) {
		Set<String> tables = new LinkedHashSet<>();
		tables.add(type.getAlias());
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof FieldProp) {
				tables.add(Database.tableOf(type, prop));
			}
		}
		return new ArrayList<>(tables);
	}

	private static DynamicObject build(EntityType type, Map<String, Object> cols, Session s, int depth) {
		DynamicObject obj = new DynamicObject(type);
		obj.getDataEntityState().setFromDatabase(true);
		for (IDataEntityProperty prop : type.getProperties()) {
			if (!(prop instanceof FieldProp)) {
				continue;
			}
			Object raw = cols.get(prop.getAlias().toLowerCase(Locale.ROOT));
			if (prop instanceof BasedataProp) {
				DynamicObject ref = depth > 0 ? reference(s, ((BasedataProp) prop).getBaseEntityId(), raw, depth - 1) : null;
				obj.set(prop.getName(), ref);
				obj.set(prop.getName() + "_id", raw);
			} else {
				obj.set(prop.getName(), fromColumn(prop, raw));
			}
		}
		return obj;
	}

	private static DynamicObject reference(Session s, String entity, Object id, int depth) {
		if (isEmptyId(id) || entity == null || !MetadataLoader.exists(entity)) {
			return null;
		}
		Map<Object, DynamicObject> rows = loadAll(MetadataLoader.getType(entity), s, depth);
		DynamicObject ref = rows.get(id);
		if (ref == null) {
			for (DynamicObject row : rows.values()) {
				Integer c = Expr.compare(row.getPkValue(), id);
				if (c != null && c == 0) {
					return row;
				}
			}
		}
		return ref;
	}

	/** The row of base data an id refers to, or null. */
	public static DynamicObject loadReference(String entity, Object id) {
		return reference(new Session(), entity, id, REFERENCE_DEPTH - 1);
	}

	public static boolean isEmptyId(Object id) {
		id = Expr.plain(id);
		if (id == null) {
			return true;
		}
		if (id instanceof Number) {
			return ((Number) id).longValue() == 0L;
		}
		return id.toString().trim().isEmpty();
	}

	private static Object fromColumn(IDataEntityProperty prop, Object raw) {
		if (prop instanceof BooleanProp) {
			return raw != null && ("1".equals(raw.toString().trim()) || "true".equalsIgnoreCase(raw.toString().trim()));
		}
		if (prop instanceof IntegerProp) {
			return raw == null ? 0 : Expr.number(raw).intValue();
		}
		if (prop instanceof LongProp) {
			return raw == null ? 0L : Expr.number(raw).longValue();
		}
		if (prop instanceof DecimalProp) {
			return raw == null ? BigDecimal.ZERO : Expr.number(raw);
		}
		if (prop instanceof DateTimeProp) {
			return raw;
		}
		if (prop instanceof MuliLangTextProp) {
			return new LocaleString(raw == null ? "" : raw.toString());
		}
		return raw == null ? "" : raw.toString();
	}

	private static Object toColumn(IDataEntityProperty prop, Object value) {
		value = Expr.plain(value);
		if (prop instanceof BooleanProp) {
			return value != null && Expr.compare(value, Boolean.TRUE) == 0 ? "1" : "0";
		}
		if (prop instanceof IntegerProp) {
			return value == null || "".equals(value) ? 0 : Expr.number(value).intValue();
		}
		if (prop instanceof LongProp) {
			return value == null || "".equals(value) ? 0L : Expr.number(value).longValue();
		}
		if (prop instanceof DecimalProp) {
			BigDecimal d = Expr.number(value);
			return d == null ? BigDecimal.ZERO : d;
		}
		if (prop instanceof DateTimeProp) {
			return value == null ? null : new Timestamp(((Date) value).getTime());
		}
		return value == null ? "" : value.toString();
	}

	// ---- paths and queries ----

	/** Where a path leads: the entries it passes (with their parents) and its last property. */
	private static final class PathInfo {
		final Set<EntityType> entries = new LinkedHashSet<>();
		IDataEntityProperty prop;
	}

	private static EntityType entryHolding(MainEntityType type, String key) {
		for (EntityType entity : type.getAllEntities().values()) {
			if (entity != type && entity.getProperties().containsKey(key)) {
				return entity;
			}
		}
		return null;
	}

	private static PathInfo walk(MainEntityType type, String path) {
		PathInfo info = new PathInfo();
		String[] segs = path.split("\\.");
		Map<String, EntityType> all = type.getAllEntities();
		DynamicObjectType current;
		int i = 0;
		if (all.containsKey(segs[0]) && all.get(segs[0]) != type) {
			current = all.get(segs[0]);
			addEntry(info, (EntityType) current);
			i = 1;
		} else if (type.getProperties().containsKey(segs[0])) {
			current = type;
		} else {
			EntityType entry = entryHolding(type, segs[0]);
			if (entry == null) {
				throw new IllegalArgumentException("No property " + path + " in " + type.getName());
			}
			addEntry(info, entry);
			current = entry;
		}
		boolean inEntity = true;
		for (; i < segs.length; i++) {
			IDataEntityProperty prop = property(current, segs[i]);
			if (prop instanceof EntryProp) {
				current = ((EntryProp) prop).getItemType();
				if (inEntity) {
					addEntry(info, (EntityType) current);
				}
				continue;
			}
			if (prop == null) {
				throw new IllegalArgumentException("No property " + path + " in " + type.getName());
			}
			if (i < segs.length - 1) {
				String ref = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
				if (prop instanceof BasedataProp && (ref == null || !MetadataLoader.exists(ref))) {
					return info;
				}
				if (ref == null) {
					throw new IllegalArgumentException("No property " + path + " in " + type.getName());
				}
				current = MetadataLoader.getType(ref);
				inEntity = false;
				continue;
			}
			info.prop = prop;
		}
		if (info.prop == null) {
			info.prop = current.getPrimaryKey();
		}
		return info;
	}

	private static void addEntry(PathInfo info, EntityType entry) {
		IDataEntityType parent = entry.getParent();
		if (parent instanceof EntryType) {
			addEntry(info, (EntityType) parent);
		}
		info.entries.add(entry);
	}

	/** A field of the type by its key; as on the host, a query's field key is matched regardless of case (entry.billId). */
	private static IDataEntityProperty property(DynamicObjectType type, String key) {
		IDataEntityProperty prop = type.getProperties().get(key);
		for (IDataEntityProperty each : prop == null ? type.getProperties() : Collections.<IDataEntityProperty>emptyList()) {
			prop = each.getName().equalsIgnoreCase(key) ? each : prop;
		}
		return prop;
	}

	private static Object resolve(MainEntityType type, Map<String, DynamicObject> ctx, String path, Session s) {
		String[] segs = path.split("\\.");
		Map<String, EntityType> all = type.getAllEntities();
		DynamicObject current;
		int i = 0;
		if (all.containsKey(segs[0]) && all.get(segs[0]) != type) {
			current = ctx.get(segs[0]);
			i = 1;
		} else if (type.getProperties().containsKey(segs[0])) {
			current = ctx.get(type.getName());
		} else {
			EntityType entry = entryHolding(type, segs[0]);
			if (entry == null) {
				throw new IllegalArgumentException("No property " + path + " in " + type.getName());
			}
			current = ctx.get(entry.getName());
		}
		for (; i < segs.length; i++) {
			if (current == null) {
				return null;
			}
			IDataEntityProperty prop = property(current.getDynamicObjectType(), segs[i]);
			segs[i] = prop == null ? segs[i] : prop.getName();
			boolean last = i == segs.length - 1;
			if (prop instanceof EntryProp) {
				current = ctx.get(segs[i]);
				continue;
			}
			if (prop == null) {
				throw new IllegalArgumentException("No property " + path + " in " + type.getName());
			}
			if (prop instanceof BasedataProp) {
				Object id = current.get(segs[i] + "_id");
				Object value = current.get(segs[i]);
				DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value : null;
				if (isEmptyId(id) && ref != null) {
					id = ref.getPkValue();
				}
				if (last) {
					return id;
				}
				if (ref == null) {
					ref = reference(s, ((BasedataProp) prop).getBaseEntityId(), id, 1);
				}
				current = ref;
				continue;
			}
			if (!last) {
				throw new IllegalArgumentException("No property " + path + " in " + type.getName());
			}
			return Expr.plain(current.get(segs[i]));
		}
		return current == null ? null : current.getPkValue();
	}

	private static Expr toExpr(QFilter filter) {
		Expr expr = filter.getExpression() != null
				? Expr.parse(filter.getExpression(), filter.getExpressionParams())
				: Expr.condition(Expr.parse(filter.getProperty()), filter.getCP(), filter.getValue());
		for (QFilter.QFilterNest nest : filter.getNests()) {
			Expr next = toExpr(nest.getFilter());
			expr = "or".equalsIgnoreCase(nest.getOp()) ? Expr.or(expr, next) : Expr.and(expr, next);
		}
		return expr;
	}

	private static Expr toExpr(QFilter[] filters) {
		Expr all = null;
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null) {
				all = all == null ? toExpr(filter) : Expr.and(all, toExpr(filter));
			}
		}
		return all;
	}

	private static final class Order {
		final String path;
		final boolean desc;

		Order(String item) {
			String[] parts = item.trim().split("\\s+");
			path = parts[0];
			desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
		}
	}

	/** The flat rows of an entity that the filters accept, in order. */
	private static List<Map<String, DynamicObject>> select(MainEntityType type, QFilter[] filters, String orderBy,
			Collection<String> paths, Session s) {
		Expr filter = toExpr(filters);
		List<Order> orders = new ArrayList<>();
		for (String item : Expr.splitList(orderBy)) {
			orders.add(new Order(item));
		}
		Set<String> names = new LinkedHashSet<>(paths);
		if (filter != null) {
			names.addAll(filter.names());
		}
		for (Order order : orders) {
			names.add(order.path);
		}
		Set<EntityType> entries = new LinkedHashSet<>();
		for (String name : names) {
			entries.addAll(walk(type, name).entries);
		}
		List<EntityType> byDepth = new ArrayList<>(entries);
		byDepth.sort(Comparator.comparingInt(Orm::depth));

		List<Map<String, DynamicObject>> flat = new ArrayList<>();
		for (DynamicObject header : loadAll(type, s, REFERENCE_DEPTH).values()) {
			Map<String, DynamicObject> ctx = new HashMap<>();
			ctx.put(type.getName(), header);
			flat.add(ctx);
		}
		for (EntityType entry : byDepth) {
			String parent = ((DynamicObjectType) entry.getParent()).getName();
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> ctx : flat) {
				DynamicObject owner = ctx.get(parent);
				List<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(entry.getName());
				if (rows.isEmpty()) {
					Map<String, DynamicObject> copy = new HashMap<>(ctx);
					copy.put(entry.getName(), null);
					next.add(copy);
				}
				for (DynamicObject row : rows) {
					Map<String, DynamicObject> copy = new HashMap<>(ctx);
					copy.put(entry.getName(), row);
					next.add(copy);
				}
			}
			flat = next;
		}
		List<Map<String, DynamicObject>> kept = new ArrayList<>();
		for (Map<String, DynamicObject> ctx : flat) {
			if (filter == null || filter.test(name -> resolve(type, ctx, name, s))) {
				kept.add(ctx);
			}
		}
		Comparator<Map<String, DynamicObject>> comparator = null;
		for (Order order : orders) {
			Comparator<Map<String, DynamicObject>> next = (a, b) -> MemDataSet.compareNullsFirst(
					resolve(type, a, order.path, s), resolve(type, b, order.path, s));
			next = order.desc ? next.reversed() : next;
			comparator = comparator == null ? next : comparator.thenComparing(next);
		}
		if (comparator != null) {
			kept.sort(comparator);
		}
		return kept;
	}

	private static int depth(EntityType entry) {
		int depth = 0;
		for (IDataEntityType t = entry; t != null && !(t instanceof MainEntityType); t = t.getParent()) {
			depth++;
		}
		return depth;
	}

	/** A flat query: the selected items ("path", "path as alias", expressions) of the accepted rows. */
	public static MemDataSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		MainEntityType type = type(entity);
		List<String> items = Expr.splitList(selectFields);
		String[] aliases = new String[items.size()];
		Expr[] exprs = new Expr[items.size()];
		Field[] fields = new Field[items.size()];
		Set<String> paths = new LinkedHashSet<>();
		for (int i = 0; i < items.size(); i++) {
			String[] parts = Expr.splitAlias(items.get(i));
			exprs[i] = Expr.parse(parts[0]);
			aliases[i] = parts[1];
			paths.addAll(exprs[i].names());
			DataType dataType = DataType.AnyType;
			if (exprs[i].isName()) {
				dataType = dataType(walk(type, parts[0]).prop);
			}
			fields[i] = new Field(aliases[i], dataType);
		}
		Session s = new Session();
		List<Object[]> rows = new ArrayList<>();
		for (Map<String, DynamicObject> ctx : select(type, filters, orderBy, paths, s)) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			Object[] row = new Object[exprs.length];
			for (int i = 0; i < exprs.length; i++) {
				row[i] = Expr.plain(exprs[i].eval(name -> resolve(type, ctx, name, s)));
			}
			rows.add(row);
		}
		return new MemDataSet(new RowMeta(fields), rows);
	}

	/** The flat query's rows as plain DynamicObjects (type "PlainObject", as the host names them) whose properties are the selected names. */
	public static DynamicObjectCollection queryObjects(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		MemDataSet dataSet = query(entity, selectFields, filters, orderBy, top);
		DynamicObjectType rowType = new DynamicObjectType("PlainObject");
		for (Field field : dataSet.getRowMeta().getFields()) {
			rowType.registerSimpleProperty(field.getName(), javaType(field.getDataType()));
		}
		DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
		for (Object[] values : dataSet.rows()) {
			DynamicObject row = new DynamicObject(rowType);
			for (int i = 0; i < values.length; i++) {
				row.set(i, values[i]);
			}
			result.add(row);
		}
		return result;
	}

	private static DataType dataType(IDataEntityProperty prop) {
		Class<?> cls = prop == null ? Object.class : prop.getPropertyType();
		if (prop instanceof BasedataProp) {
			String ref = ((BasedataProp) prop).getBaseEntityId();
			boolean text = ref != null && MetadataLoader.exists(ref)
					&& String.class.equals(MetadataLoader.getType(ref).getPrimaryKey().getPropertyType());
			return text ? DataType.StringType : DataType.LongType;
		}
		if (Long.class.equals(cls)) {
			return DataType.LongType;
		}
		if (Integer.class.equals(cls)) {
			return DataType.IntegerType;
		}
		if (BigDecimal.class.equals(cls)) {
			return DataType.BigDecimalType;
		}
		if (Boolean.class.equals(cls)) {
			return DataType.BooleanType;
		}
		if (Date.class.equals(cls)) {
			return DataType.DateType;
		}
		return String.class.equals(cls) ? DataType.StringType : DataType.AnyType;
	}

	private static Class<?> javaType(DataType type) {
		if (type == DataType.LongType) {
			return Long.class;
		}
		if (type == DataType.IntegerType) {
			return Integer.class;
		}
		if (type == DataType.BigDecimalType) {
			return BigDecimal.class;
		}
		if (type == DataType.BooleanType) {
			return Boolean.class;
		}
		if (type == DataType.DateType) {
			return Date.class;
		}
		return type == DataType.StringType ? String.class : Object.class;
	}

	/** The whole rows of an entity that the filters accept, each once, in order. */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		MainEntityType type = type(entity);
		List<DynamicObject> rows = new ArrayList<>();
		Set<DynamicObject> seen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		for (Map<String, DynamicObject> ctx : select(type, filters, orderBy, Collections.emptyList(), new Session())) {
			DynamicObject header = ctx.get(type.getName());
			if (seen.add(header)) {
				rows.add(header);
			}
		}
		return rows;
	}

	/** The whole rows of an entity with these primary keys, in the order of the keys. */
	public static List<DynamicObject> load(String entity, Object[] pks) {
		Map<Object, DynamicObject> all = loadAll(type(entity), new Session(), REFERENCE_DEPTH);
		List<DynamicObject> rows = new ArrayList<>();
		for (Object pk : pks == null ? new Object[0] : pks) {
			for (DynamicObject row : all.values()) {
				Integer c = Expr.compare(row.getPkValue(), pk);
				if (c != null && c == 0) {
					rows.add(row);
					break;
				}
			}
		}
		return rows;
	}

	/** The primary keys of the headers the filters accept. */
	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject row : load(entity, filters, orderBy)) {
			if (top >= 0 && pks.size() >= top) {
				break;
			}
			pks.add(row.getPkValue());
		}
		return pks;
	}

	/** Sets the referenced rows of the base data fields (header and entries) from their ids. */
	public static void loadReferences(Object[] dataEntities) {
		Session s = new Session();
		for (Object entity : dataEntities == null ? new Object[0] : dataEntities) {
			if (entity instanceof DynamicObject) {
				fillReferences((DynamicObject) entity, s);
			}
		}
	}

	private static void fillReferences(DynamicObject row, Session s) {
		for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
			if (prop instanceof BasedataProp) {
				Object id = row.get(prop.getName() + "_id");
				if (!isEmptyId(id)) {
					DynamicObject ref = reference(s, ((BasedataProp) prop).getBaseEntityId(), id, REFERENCE_DEPTH - 1);
					if (ref != null) {
						row.set(prop.getName(), ref);
					}
				}
			} else if (prop instanceof EntryProp) {
				for (DynamicObject child : row.getDynamicObjectCollection(prop.getName())) {
					fillReferences(child, s);
				}
			}
		}
	}

	// ---- saving and deleting ----

	/** Stores the rows with their entries; new rows and entry rows get their ids. */
	public static Object[] save(DynamicObject[] dataEntities) {
		TXHandle tx = Database.begin("required");
		try {
			for (DynamicObject obj : dataEntities) {
				if (!(obj.getDataEntityType() instanceof MainEntityType)) {
					throw new IllegalArgumentException("Not an entity's row: " + obj.getDataEntityType());
				}
				MainEntityType type = type(obj.getDataEntityType().getName());
				MainEntityType own = (MainEntityType) obj.getDataEntityType();
				if (isEmptyId(obj.getPkValue())) {
					obj.set("id", newId(own));
				}
				assignIds(obj);
				deleteRows(type, obj.getPkValue());
				insert(own, obj, null);
				obj.getDataEntityState().setFromDatabase(true);
			}
		} catch (RuntimeException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
		return dataEntities;
	}

	/** Stores one entry row of a stored header (its fields and sub-entries), as the host's update of a row does. */
	public static void updateRow(DynamicObject row) {
		if (!(row.getDataEntityType() instanceof EntryType) || !(row.getParent() instanceof DynamicObject)) {
			throw new IllegalArgumentException("Not an entry's row: " + row.getDataEntityType());
		}
		EntityType type = (EntityType) row.getDataEntityType();
		TXHandle tx = Database.begin("required");
		try {
			assignIds(row);
			for (IDataEntityProperty prop : type.getProperties()) {
				if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getAlias() != null) {
					for (String table : tables(((EntryProp) prop).getItemType())) {
						Database.update("delete from " + table + " where fentryid = ?", row.getPkValue());
					}
					deleteLangRows(((EntryProp) prop).getItemType());
				}
			}
			for (String table : tables(type)) {
				Database.update("delete from " + table + " where " + type.getPrimaryKey().getAlias() + " = ?", row.getPkValue());
			}
			deleteLangRows(type);
			insert(type, row, ((DynamicObject) row.getParent()).getPkValue());
		} catch (RuntimeException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
	}

	private static Object newId(EntityType type) {
		long id = Database.nextId();
		boolean text = type.getPrimaryKey() != null && String.class.equals(type.getPrimaryKey().getPropertyType());
		return text ? String.valueOf(id) : (Object) id;
	}

	private static void assignIds(DynamicObject row) {
		for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
			if (prop instanceof EntryProp) {
				int seq = 1;
				for (DynamicObject child : row.getDynamicObjectCollection(prop.getName())) {
					if (isEmptyId(child.getPkValue())) {
						child.set("id", newId(((EntryProp) prop).getItemType()));
					}
					child.set("seq", seq++);
					assignIds(child);
				}
			}
		}
	}

	private static void insert(EntityType type, DynamicObject row, Object parentId) {
		if (type.getAlias() == null) {
			return;
		}
		Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
		String parentColumn = Database.parentColumn(type);
		for (String table : tables(type)) {
			Map<String, Object> cols = new LinkedHashMap<>();
			cols.put(type.getPrimaryKey().getAlias(), row.getPkValue());
			if (parentColumn != null) {
				cols.put(parentColumn, parentId);
			}
			tables.put(table, cols);
		}
		String lang = Database.langTable(type);
		if (lang != null) {
			Map<String, Object> cols = new LinkedHashMap<>();
			cols.put("fpkid", String.valueOf(Database.nextId()));
			cols.put(type.getPrimaryKey().getAlias(), row.getPkValue());
			// Only the request's language gets a row in the multi-language table. On the host, a
			// multi-language text keeps one row per language it holds. Because save deletes the
			// header's rows and their language rows before inserting, a save here keeps just the
			// current language's text.
			cols.put("flocaleid", RequestContext.get().getLang().name());
			tables.put(lang, cols);
		}
		for (IDataEntityProperty prop : type.getProperties()) {
			if (!(prop instanceof FieldProp) || "id".equals(prop.getName())) {
				continue;
			}
			Object value;
			if (prop instanceof BasedataProp) {
				Object id = row.get(prop.getName() + "_id");
				Object ref = row.get(prop.getName());
				if (isEmptyId(id) && ref instanceof DynamicObject) {
					id = ((DynamicObject) ref).getPkValue();
				}
				value = isEmptyId(id) ? (dataType(prop) == DataType.StringType ? "" : (Object) 0L) : Expr.plain(id);
			} else {
				value = toColumn(prop, row.get(prop.getName()));
			}
			tables.get(Database.tableOf(type, prop)).put(prop.getAlias(), value);
			if (prop instanceof MuliLangTextProp) {
				tables.get(lang).put(prop.getAlias(), value);
			}
		}
		for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
			Map<String, Object> cols = table.getValue();
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < cols.size(); i++) {
				marks.append(i == 0 ? "?" : ", ?");
			}
			Database.update("insert into " + table.getKey() + " (" + String.join(", ", cols.keySet()) + ") values (" + marks + ")",
					cols.values().toArray());
		}
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				for (DynamicObject child : row.getDynamicObjectCollection(prop.getName())) {
					insert(((EntryProp) prop).getItemType(), child, row.getPkValue());
				}
			}
		}
	}

	/** Deletes the stored rows of one header: sub-entries, entries, then the header, from all their tables. */
	private static void deleteRows(MainEntityType type, Object pk) {
		if (type.getAlias() == null) {
			return;
		}
		List<EntityType> entries = new ArrayList<>(type.getAllEntities().values());
		entries.remove(type);
		entries.sort(Comparator.comparingInt(Orm::depth).reversed());
		for (EntityType entry : entries) {
			if (entry.getAlias() == null) {
				continue;
			}
			IDataEntityType parent = entry.getParent();
			String where = parent instanceof MainEntityType ? "fid = ?"
					: "fentryid in (select fentryid from " + ((EntityType) parent).getAlias() + " where fid = ?)";
			for (String table : tables(entry)) {
				Database.update("delete from " + table + " where " + where, pk);
			}
			deleteLangRows(entry);
		}
		for (String table : tables(type)) {
			Database.update("delete from " + table + " where fid = ?", pk);
		}
		deleteLangRows(type);
	}

	/** Deletes the multi-language rows whose row is no longer stored. */
	private static void deleteLangRows(EntityType type) {
		String lang = Database.langTable(type);
		if (lang != null) {
			String pk = type.getPrimaryKey().getAlias();
			Database.update("delete from " + lang + " where " + pk + " not in (select " + pk + " from " + type.getAlias() + ")");
		}
	}

	/** Deletes the rows with these primary keys; returns how many there were. */
	public static int delete(String entity, Collection<Object> pks) {
		MainEntityType type = type(entity);
		int count = load(entity, pks.toArray()).size();
		TXHandle tx = Database.begin("required");
		try {
			for (Object pk : pks) {
				deleteRows(type, pk);
			}
		} catch (RuntimeException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.close();
		}
		return count;
	}
}
