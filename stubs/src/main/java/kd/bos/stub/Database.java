// Stand-in of the Cosmic host: kd.bos.stub.Database, the stand-in's one H2 in-memory database: tables from the metadata, transactions, ids.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * One H2 in-memory database for every entity. Its tables are created from the metadata on first use:
 * the header table (fid), entry tables (fentryid, fid, fseq), sub-entry tables (fdetailid, fentryid, fseq),
 * split tables "<table>_<group>" keyed like their owner, multi-language tables "<table>_L" (one row per row and locale), and t_meta_formdesign (fid, fnumber, finheritpath)
 * with one row per form, and the KDTX tables. Statements run on the connection of the current transaction, or on their own.
 */
public final class Database {

	/**
	 * Every entity and route shares this one H2 in-memory database in this stub. It lives as long
	 * as the JVM (DB_CLOSE_DELAY=-1) and starts empty on each run, whereas on the host each route
	 * reaches its own configured database.
	 */
	private static final String URL = "jdbc:h2:mem:cosmic;DB_CLOSE_DELAY=-1";
	private static final AtomicLong IDS = new AtomicLong(1000000000L);
	private static final Set<String> READY = ConcurrentHashMap.newKeySet();
	private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);
	private static volatile boolean started;

	private Database() {
	}

	// ---- schema ----

	private static synchronized void start() {
		if (started) {
			return;
		}
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			try (Statement st = conn.createStatement()) {
				st.execute("create table if not exists t_meta_formdesign (fid varchar(100) primary key, fnumber varchar(100), finheritpath varchar(100))");
				// the KDTX tables of the sys route (see KdtxTables)
				st.execute("create table if not exists t_cbs_dtx_transaction (fxid varchar(64) primary key, fstatus int, fcreate_time timestamp)");
				st.execute("create table if not exists t_cbs_dtx_business (fid bigint primary key, fxid varchar(64), fbusiness_type varchar(100), fbusiness_id varchar(255), fcreate_time timestamp)");
			}
			started = true;
			for (String number : MetadataLoader.allNumbers()) {
				ensure(conn, number);
			}
			// every form is also a row of the host's entity list
			try (PreparedStatement ps = conn.prepareStatement(
					"merge into t_meta_entityobject (fid, fnumber, fname) key (fid) values (?, ?, ?)")) {
				for (String number : MetadataLoader.allNumbers()) {
					ps.setString(1, number);
					ps.setString(2, number);
					ps.setString(3, MetadataLoader.getJson(number).getString("name"));
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot start the database", e);
		}
	}

	/** Creates the tables of an entity, if not yet there. */
	public static void ensureTables(String number) {
		start();
		if (READY.contains(number)) {
			return;
		}
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			ensure(conn, number);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot create the tables of " + number, e);
		}
	}

	private static synchronized void ensure(Connection conn, String number) throws SQLException {
		if (READY.contains(number)) {
			return;
		}
		MainEntityType type = MetadataLoader.getType(number);
		try (PreparedStatement ps = conn.prepareStatement("merge into t_meta_formdesign (fid, fnumber, finheritpath) key (fid) values (?, ?, ?)")) {
			ps.setString(1, number);
			ps.setString(2, number);
			ps.setString(3, type.getInheritPath() == null ? "" : type.getInheritPath());
			ps.executeUpdate();
		}
		if (type.getAlias() != null) {
			createTables(conn, type);
		}
		READY.add(number);
	}

	private static void createTables(Connection conn, EntityType type) throws SQLException {
		if (type.getAlias() == null) {
			return;
		}
		String pk = type.getPrimaryKey().getAlias();
		String pkType = columnType(type.getPrimaryKey());
		Map<String, List<String>> tables = new LinkedHashMap<>();
		tables.put(type.getAlias(), new ArrayList<>());
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof FieldProp && !prop.getName().equals("id")) {
				tables.computeIfAbsent(tableOf(type, prop), t -> new ArrayList<>())
						.add(prop.getAlias() + " " + columnType(prop));
			}
		}
		try (Statement st = conn.createStatement()) {
			for (Map.Entry<String, List<String>> table : tables.entrySet()) {
				st.execute("create table if not exists " + table.getKey() + " (" + pk + " " + pkType + " primary key)");
				List<String> columns = new ArrayList<>(table.getValue());
				String parent = parentColumn(type);
				if (parent != null) {
					// the parent's key type: a header with a string key has entries linked by that string
					columns.add(0, parent + ("fid".equals(parent) && String.class.equals(
							((MainEntityType) type.getParent()).getPrimaryKey().getPropertyType())
							? " varchar default ''" : " bigint default 0"));
				}
				for (String column : columns) {
					st.execute("alter table " + table.getKey() + " add column if not exists " + column);
				}
			}
			String lang = langTable(type);
			if (lang != null) {
				st.execute("create table if not exists " + lang + " (fpkid varchar primary key, " + pk + " " + pkType + ", flocaleid varchar default '')");
				for (IDataEntityProperty prop : type.getProperties()) {
					if (prop instanceof MuliLangTextProp) {
						st.execute("alter table " + lang + " add column if not exists " + prop.getAlias() + " varchar default ''");
					}
				}
			}
		}
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				createTables(conn, ((EntryProp) prop).getItemType());
			}
		}
	}

	/** The column that links an entry row to its parent: fid for entries, fentryid for sub-entries. */
	public static String parentColumn(EntityType type) {
		if (type instanceof MainEntityType) {
			return null;
		}
		return type instanceof SubEntryType || type.getParent() instanceof EntryType ? "fentryid" : "fid";
	}

	/** The table that holds a field's column: the type's own or its split table. */
	public static String tableOf(EntityType type, IDataEntityProperty prop) {
		String group = prop.getTableGroup();
		return group == null || group.isEmpty() ? type.getAlias() : type.getAlias() + "_" + group;
	}

	/** The table "<table>_L" that keeps a type's multi-language fields (fpkid, the row's key, flocaleid), as on the host; null without such fields. */
	public static String langTable(EntityType type) {
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof MuliLangTextProp) {
				return type.getAlias() + "_L";
			}
		}
		return null;
	}

	private static String columnType(IDataEntityProperty prop) {
		if (prop instanceof BasedataProp) {
			String entity = ((BasedataProp) prop).getBaseEntityId();
			boolean text = entity != null && MetadataLoader.exists(entity)
					&& MetadataLoader.getType(entity).getPrimaryKey() != null
					&& String.class.equals(MetadataLoader.getType(entity).getPrimaryKey().getPropertyType());
			return text ? "varchar default ''" : "bigint default 0";
		}
		if (prop instanceof BooleanProp) {
			return "char(1) default '0'";
		}
		if (prop instanceof IntegerProp) {
			return "int default 0";
		}
		if (prop instanceof LongProp) {
			return "bigint default 0";
		}
		if (prop instanceof DecimalProp) {
			return "decimal(23,10) default 0";
		}
		if (prop instanceof DateTimeProp) {
			return "timestamp";
		}
		return "varchar default ''";
	}

	// ---- ids ----

	public static long nextId() {
		// Ids here come from one counter per JVM that rises by one per call, so the first id is
		// 1,000,000,001. The host's id generator does not hand out a plain sequence like this.
		return IDS.incrementAndGet();
	}

	// ---- statements ----

	/** Work on a connection. */
	public interface Work<T> {
		T run(Connection conn) throws SQLException;
	}

	/** Runs work on the current transaction's connection, or on a connection of its own. */
	public static <T> T run(Work<T> work) {
		start();
		Scope scope = SCOPES.get().peek();
		try {
			if (scope != null && scope.tx != null) {
				return work.run(scope.tx.conn);
			}
			try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
				return work.run(conn);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static int update(String sql, Object... params) {
		return run(conn -> {
			try (PreparedStatement ps = conn.prepareStatement(trim(sql))) {
				bind(ps, params);
				return ps.executeUpdate();
			}
		});
	}

	public static int[] batch(String sql, List<Object[]> paramsList) {
		return run(conn -> {
			try (PreparedStatement ps = conn.prepareStatement(trim(sql))) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	/** The rows of a query, each by lower-case column name. */
	public static List<Map<String, Object>> select(String sql, Object... params) {
		return run(conn -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			try (PreparedStatement ps = conn.prepareStatement(trim(sql))) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Map<String, Object> row = new LinkedHashMap<>();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), value(rs, i));
						}
						rows.add(row);
					}
				}
			}
			return rows;
		});
	}

	/** A query's result as a DataSet, its fields named by lower-case column label. */
	public static MemDataSet queryDataSet(String sql, Object... params) {
		return run(conn -> {
			try (PreparedStatement ps = conn.prepareStatement(trim(sql))) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					Field[] fields = new Field[md.getColumnCount()];
					for (int i = 1; i <= fields.length; i++) {
						fields[i - 1] = new Field(md.getColumnLabel(i).toLowerCase(Locale.ROOT), dataType(md.getColumnType(i)));
					}
					List<Object[]> rows = new ArrayList<>();
					while (rs.next()) {
						Object[] row = new Object[fields.length];
						for (int i = 1; i <= fields.length; i++) {
							row[i - 1] = value(rs, i);
						}
						rows.add(row);
					}
					return new MemDataSet(new RowMeta(fields), rows);
				}
			}
		});
	}

	private static String trim(String sql) {
		String s = sql.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = Expr.plain(params[i]);
			if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
				p = new Timestamp(((Date) p).getTime());
			} else if (p instanceof Boolean) {
				p = (Boolean) p ? "1" : "0";
			}
			ps.setObject(i + 1, p);
		}
	}

	private static Object value(ResultSet rs, int i) throws SQLException {
		Object value = rs.getObject(i);
		if (value instanceof Timestamp || value instanceof java.sql.Date) {
			return new Date(((Date) value).getTime());
		}
		if (value instanceof java.sql.Clob) {
			return rs.getString(i);
		}
		return value;
	}

	private static DataType dataType(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return DataType.LongType;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return DataType.IntegerType;
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return DataType.BigDecimalType;
			case Types.BOOLEAN:
				return DataType.BooleanType;
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return DataType.DateType;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.CLOB:
				return DataType.StringType;
			default:
				return DataType.AnyType;
		}
	}

	// ---- transactions ----

	private static final class Tx {
		final Connection conn;
		final List<CommitListener> listeners = new ArrayList<>();
		boolean rollback;

		Tx(Connection conn) {
			this.conn = conn;
		}
	}

	private static final class Scope implements TXHandle {
		final Tx tx;
		final boolean owner;
		boolean closed;

		Scope(Tx tx, boolean owner) {
			this.tx = tx;
			this.owner = owner;
		}

		@Override
		public void markRollback() {
			if (tx != null) {
				tx.rollback = true;
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Deque<Scope> scopes = SCOPES.get();
			scopes.remove(this);
			if (owner) {
				finish(tx);
			}
		}
	}

	/** Opens a scope: "required" joins the current transaction, "requiresNew" opens its own, "notSupported" suspends it. */
	public static TXHandle begin(String kind) {
		start();
		Deque<Scope> scopes = SCOPES.get();
		Scope current = scopes.peek();
		Scope scope;
		if ("notSupported".equals(kind)) {
			scope = new Scope(null, false);
		} else if ("required".equals(kind) && current != null && current.tx != null) {
			scope = new Scope(current.tx, false);
		} else {
			try {
				Connection conn = DriverManager.getConnection(URL, "sa", "");
				conn.setAutoCommit(false);
				scope = new Scope(new Tx(conn), true);
			} catch (SQLException e) {
				throw new IllegalStateException("Cannot open a transaction", e);
			}
		}
		scopes.push(scope);
		return scope;
	}

	private static void finish(Tx tx) {
		boolean committed = false;
		try {
			if (tx.rollback) {
				tx.conn.rollback();
			} else {
				tx.conn.commit();
				committed = true;
			}
		} catch (SQLException e) {
			try {
				tx.conn.rollback();
			} catch (SQLException ignored) {
				e.addSuppressed(ignored);
			}
			throw new IllegalStateException("Commit failed", e);
		} finally {
			try {
				tx.conn.close();
			} catch (SQLException e) {
				System.err.println("Database: closing a connection failed: " + e.getMessage());
			}
			for (CommitListener listener : tx.listeners) {
				if (committed) {
					listener.onCommitted();
				} else {
					listener.onRollbacked();
				}
				listener.onEnded(!committed);
			}
		}
	}

	public static boolean inTx() {
		Scope scope = SCOPES.get().peek();
		return scope != null && scope.tx != null;
	}

	public static void markRollback() {
		Scope scope = SCOPES.get().peek();
		if (scope != null) {
			scope.markRollback();
		}
	}

	/** Tells the listener when the current transaction ends; without one, at once. */
	public static void addCommitListener(CommitListener listener) {
		Scope scope = SCOPES.get().peek();
		if (scope != null && scope.tx != null) {
			scope.tx.listeners.add(listener);
		} else {
			listener.onCommitted();
			listener.onEnded(false);
		}
	}
}
