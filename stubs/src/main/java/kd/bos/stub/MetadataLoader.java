// Stand-in of the Cosmic host: kd.bos.stub.MetadataLoader, the stand-in's reader of metadata/<number>.json into entity types.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * Reads the metadata of a form or entity from {@code metadata/<number>.json} on the class path.
 *
 * <pre>
 * {
 *   "number": "msmod_writeofftype",      the form / entity number (the file name)
 *   "name": "核销类别",                    display name
 *   "kind": "bill" | "base",             bill gives a BillEntityType (with "billNo", "billStatus" keys), else MainEntityType
 *   "table": "t_msmod_writeofftype",     header table (primary key column fid); no table: a form without data
 *   "pkType": "long" | "string",         type of the primary key "id" (long by default)
 *   "dbRoute": "scm",                    route key of the entity's database
 *   "inherit": "msmod_xxxtpl",           number of the template this form inherits from
 *   "codeRule": true,                    the entity numbers its bills by a coding rule
 *   "app": "mscommon",                   the application the form belongs to
 *   "fields": [                          header fields
 *     {"key": "number", "type": "text", "name": "编码", "column": "fnumber", "table": "t_xxx_r"}
 *       type: text, largetext, multilangtext, combo, boolean, integer, long, bigint, decimal, qty, price,
 *             amount, date, datetime, itemclasstype, basedata, org, user, material, assistant, flex, itemclass
 *       column: defaults to "f" + key;  table: a split table "<table>_<group>" holding the column
 *       basedata-like types: "entity": the referenced entity; the row also gets "<key>_id"
 *       mulbasedata: a multi-select base data field of "entity", rows holding the items under "fbasedataid" (forms without a table only)
 *       qty / amount: "control": the unit / currency field;  itemclass: "typeProp": the itemclasstype field,
 *       itemclasstype: "entities": the entities it may name
 *       "default": the field's default value
 *   ],
 *   "entries": [                         entries: rows with "id" (fentryid), "seq" (fseq), parent fid
 *     {"key": "entryentity", "table": "t_xxx_entry", "fields": [...],
 *      "entries": [ sub-entries: "id" (fdetailid), "seq" (fseq), parent fentryid ]}
 *     "link": true makes an entry a link entry (LinkEntryType): billhead_lk under the header, <entry>_lk under an entry
 *   ],
 *   "plugins": ["form plug-in class", ...],
 *   "controls": [{"key": "entryentity", "type": "control class"}],
 *       a container: "items": the keys of the controls it holds (declared controls, or fields whose edits it shows)
 *   "operations": [{"key": "save", "type": "save", "name": "保存", "plugins": ["op plug-in class"], "validators": ["class"]}]
 *   "listPlugins": ["list plug-in class", ...],   the entity's list (FormView.openList): its plug-ins; its grid is "billlistap"
 *   "listControls": [{"key": "toolbarap", "type": "control class"}]   other controls of the list its plug-ins look up
 * }
 * </pre>
 * The types are cached; the JSON stays readable through {@link #getJson(String)} for the form runtime.
 */
public final class MetadataLoader {

	private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	private MetadataLoader() {
	}

	public static boolean exists(String number) {
		return number != null && (JSONS.containsKey(number)
				|| MetadataLoader.class.getClassLoader().getResource("metadata/" + number + ".json") != null);
	}

	/** The metadata file of a form or entity as read. */
	public static JSONObject getJson(String number) {
		JSONObject json = JSONS.get(number);
		if (json != null) {
			return json;
		}
		try (InputStream in = MetadataLoader.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("No metadata for " + number);
			}
			json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read metadata of " + number, e);
		}
		JSONS.put(number, json);
		return json;
	}

	public static MainEntityType getType(String number) {
		MainEntityType type = TYPES.get(number);
		if (type == null) {
			type = build(getJson(number));
			MainEntityType known = TYPES.putIfAbsent(number, type);
			if (known != null) {
				return known;
			}
		}
		return type;
	}

	/** The numbers of every metadata file on the class path. */
	public static List<String> allNumbers() {
		TreeSet<String> numbers = new TreeSet<>();
		try {
			Enumeration<URL> dirs = MetadataLoader.class.getClassLoader().getResources("metadata");
			while (dirs.hasMoreElements()) {
				URL url = dirs.nextElement();
				if ("file".equals(url.getProtocol())) {
					File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
					for (File file : files == null ? new File[0] : files) {
						addNumber(numbers, file.getName());
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith("metadata/") && name.indexOf('/', 9) < 0) {
							addNumber(numbers, name.substring(9));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot list the metadata", e);
		}
		return new ArrayList<>(numbers);
	}

	private static void addNumber(TreeSet<String> numbers, String fileName) {
		if (fileName.endsWith(".json")) {
			numbers.add(fileName.substring(0, fileName.length() - 5));
		}
	}

	private static MainEntityType build(JSONObject json) {
		String number = json.getString("number");
		MainEntityType type;
		if ("bill".equals(json.getString("kind"))) {
			BillEntityType bill = new BillEntityType(number);
			if (json.containsKey("billNo")) {
				bill.setBillNo(json.getString("billNo"));
			}
			if (json.containsKey("billStatus")) {
				bill.setBillStatus(json.getString("billStatus"));
			}
			type = bill;
		} else {
			type = new MainEntityType(number);
		}
		if (json.containsKey("name")) {
			type.setDisplayName(new LocaleString(json.getString("name")));
		}
		if (json.containsKey("dbRoute")) {
			type.setDBRouteKey(json.getString("dbRoute"));
		}
		type.setInheritPath(json.getString("inherit"));
		type.setAppId(json.getString("app"));
		type.setAlias(json.getString("table"));
		DynamicProperty pk = "string".equals(json.getString("pkType")) ? new TextProp() : new LongProp();
		addKey(type, pk, "id", "fid");
		addFields(type, json.getJSONArray("fields"));
		addEntries(type, json.getJSONArray("entries"), false);
		return type;
	}

	private static void addEntries(EntityType parent, JSONArray entries, boolean sub) {
		if (entries == null) {
			return;
		}
		for (int i = 0; i < entries.size(); i++) {
			JSONObject json = entries.getJSONObject(i);
			String key = json.getString("key");
			EntryType entry = json.getBooleanValue("link") ? new LinkEntryType(key) : sub ? new SubEntryType(key) : new EntryType(key);
			entry.setAlias(json.getString("table"));
			if (json.containsKey("name")) {
				entry.setDisplayName(new LocaleString(json.getString("name")));
			}
			addKey(entry, new LongProp(), "id", sub ? "fdetailid" : "fentryid");
			addKey(entry, new IntegerProp(), "seq", "fseq");
			addFields(entry, json.getJSONArray("fields"));
			EntryProp prop = sub ? new SubEntryProp(key, entry) : new EntryProp(key, entry);
			parent.addProperty(prop);
			addEntries(entry, json.getJSONArray("entries"), true);
		}
	}

	private static void addKey(EntityType type, DynamicProperty prop, String name, String column) {
		prop.setName(name);
		prop.setAlias(column);
		if (prop instanceof LongProp && "id".equals(name)) {
			((LongProp) prop).setPrimaryKey(true);
		}
		type.addProperty(prop);
	}

	private static void addFields(EntityType type, JSONArray fields) {
		if (fields == null) {
			return;
		}
		for (int i = 0; i < fields.size(); i++) {
			JSONObject json = fields.getJSONObject(i);
			String key = json.getString("key");
			if ("mulbasedata".equals(json.getString("type"))) {
				// a multi-select base data field of a form without data: its rows hold the chosen items
				if (type.getAlias() != null) {
					throw new IllegalArgumentException("Multi-select base data " + key + " of a stored entity is not stood in");
				}
				MulBasedataProp mul = new MulBasedataProp(key, json.getString("entity"));
				mul.setDisplayName(new LocaleString(json.getString("name")));
				type.addProperty(mul);
				continue;
			}
			FieldProp prop = newProp(json.getString("type"), key);
			prop.setName(key);
			prop.setAlias(json.containsKey("column") ? json.getString("column") : "f" + key);
			if (json.containsKey("name")) {
				prop.setDisplayName(new LocaleString(json.getString("name")));
			}
			prop.setDefValue(json.get("default"));
			String table = json.getString("table");
			if (table != null && !table.equals(type.getAlias())) {
				String prefix = type.getAlias() + "_";
				if (!table.startsWith(prefix)) {
					throw new IllegalArgumentException("Split table " + table + " of " + key + " must be named " + prefix + "<group>");
				}
				prop.setTableGroup(table.substring(prefix.length()));
			}
			type.addProperty(prop);
			if (prop instanceof DecimalProp) {
				((DecimalProp) prop).setControlPropName(json.getString("control"));
			}
			if (prop instanceof ItemClassTypeProp && json.containsKey("entities")) {
				((ItemClassTypeProp) prop).setBaseEntityIds(json.getJSONArray("entities").toJavaList(String.class));
			}
			if (prop instanceof ItemClassProp) {
				((ItemClassProp) prop).setTypePropName(json.getString("typeProp"));
			}
			if (prop instanceof BasedataProp) {
				((BasedataProp) prop).setBaseEntityId(json.getString("entity"));
				type.addProperty(new DynamicSimpleProperty(key + "_id", Object.class));
			}
		}
	}

	private static final Map<String, Class<? extends FieldProp>> PROP_TYPES = new LinkedHashMap<>();

	static {
		PROP_TYPES.put("text", TextProp.class);
		PROP_TYPES.put("largetext", LargeTextProp.class);
		PROP_TYPES.put("multilangtext", MuliLangTextProp.class);
		PROP_TYPES.put("combo", ComboProp.class);
		PROP_TYPES.put("boolean", BooleanProp.class);
		PROP_TYPES.put("integer", IntegerProp.class);
		PROP_TYPES.put("long", LongProp.class);
		PROP_TYPES.put("bigint", BigIntProp.class);
		PROP_TYPES.put("decimal", DecimalProp.class);
		PROP_TYPES.put("qty", QtyProp.class);
		PROP_TYPES.put("price", PriceProp.class);
		PROP_TYPES.put("amount", AmountProp.class);
		PROP_TYPES.put("date", DateProp.class);
		PROP_TYPES.put("datetime", DateTimeProp.class);
		PROP_TYPES.put("itemclasstype", ItemClassTypeProp.class);
		PROP_TYPES.put("basedata", BasedataProp.class);
		PROP_TYPES.put("org", OrgProp.class);
		PROP_TYPES.put("user", UserProp.class);
		PROP_TYPES.put("material", MaterielProp.class);
		PROP_TYPES.put("assistant", AssistantProp.class);
		PROP_TYPES.put("flex", FlexProp.class);
		PROP_TYPES.put("itemclass", ItemClassProp.class);
	}

	private static FieldProp newProp(String typeName, String key) {
		Class<? extends FieldProp> cls = PROP_TYPES.get(typeName == null ? "text" : typeName);
		if (cls == null) {
			throw new IllegalArgumentException("Unknown field type " + typeName + " of " + key);
		}
		try {
			return cls.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
