// Stand-in of the Cosmic host: kd.bos.stub.MemDataSet, the stand-in's DataSet: rows held in memory.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A DataSet over rows in memory. Iterating consumes it, as the host's does; the operations see all its rows. */
public class MemDataSet implements DataSet {

	private RowMeta meta;
	private List<Object[]> rows;
	private int cursor;

	public MemDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
		AlgoScope.register(this);
	}

	public List<Object[]> rows() {
		return rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	private int index(String name) {
		int i = meta.getFieldIndex(name);
		if (i < 0) {
			throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(meta.getFieldNames()));
		}
		return i;
	}

	private Expr.Resolver resolver(Object[] row) {
		return name -> row[index(name)];
	}

	@Override
	public DataSet filter(String expression) {
		Expr expr = Expr.parseDataSetFilter(expression);
		List<Object[]> kept = new ArrayList<>();
		for (Object[] row : rows) {
			if (expr.test(resolver(row))) {
				kept.add(row);
			}
		}
		return new MemDataSet(meta, kept);
	}

	/** The host's other name of filter. */
	@Override
	public DataSet where(String expression) {
		return filter(expression);
	}

	@Override
	public DataSet select(String fields) {
		return select(Expr.splitList(fields).toArray(new String[0]));
	}

	@Override
	public DataSet select(String... fields) {
		List<String> items = new ArrayList<>();
		for (String field : fields) {
			items.addAll(Expr.splitList(field));
		}
		Field[] outFields = new Field[items.size()];
		Expr[] exprs = new Expr[items.size()];
		for (int i = 0; i < items.size(); i++) {
			String[] parts = Expr.splitAlias(items.get(i));
			exprs[i] = Expr.parse(parts[0]);
			int source = exprs[i].isName() ? meta.getFieldIndex(parts[0]) : -1;
			outFields[i] = new Field(parts[1], source >= 0 ? meta.getFields()[source].getDataType() : DataType.AnyType);
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rows) {
			Object[] values = new Object[exprs.length];
			for (int i = 0; i < exprs.length; i++) {
				values[i] = exprs[i].eval(resolver(row));
			}
			out.add(values);
		}
		return new MemDataSet(new RowMeta(outFields), out);
	}

	/** Sets a field of every row to the value of an expression over the row. */
	@Override
	public DataSet updateField(String field, String expression) {
		// Unlike the host, whose updateField gives a new DataSet, this stub writes into the row
		// arrays in place and returns this same set. Sets made from it by filter, top, orderBy or
		// union share those arrays, so they see the new value too.
		int target = index(field);
		Expr expr = Expr.parse(expression);
		for (Object[] row : rows) {
			row[target] = expr.eval(resolver(row));
		}
		return this;
	}

	@Override
	public DataSet union(DataSet... dataSets) {
		List<Object[]> all = new ArrayList<>(rows);
		for (DataSet other : dataSets) {
			// Each other set is cast to MemDataSet, so a DataSet of any other class fails here
			// with a ClassCastException.
			all.addAll(((MemDataSet) other).rows);
		}
		return new MemDataSet(meta, all);
	}

	@Override
	public DataSet copy() {
		List<Object[]> copied = new ArrayList<>();
		for (Object[] row : rows) {
			copied.add(row.clone());
		}
		return new MemDataSet(meta, copied);
	}

	@Override
	public DataSet top(int count) {
		return new MemDataSet(meta, new ArrayList<>(rows.subList(0, Math.min(count, rows.size()))));
	}

	@Override
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> order = null;
		for (String field : fields) {
			String[] parts = field.trim().split("\\s+");
			int i = index(parts[0]);
			boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
			Comparator<Object[]> next = (a, b) -> compareNullsFirst(a[i], b[i]);
			next = desc ? next.reversed() : next;
			order = order == null ? next : order.thenComparing(next);
		}
		List<Object[]> sorted = new ArrayList<>(rows);
		if (order != null) {
			sorted.sort(order);
		}
		return new MemDataSet(meta, sorted);
	}

	static int compareNullsFirst(Object a, Object b) {
		if (Expr.plain(a) == null || Expr.plain(b) == null) {
			return Expr.plain(a) == null ? (Expr.plain(b) == null ? 0 : -1) : 1;
		}
		return Expr.compare(a, b);
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupBy(fields == null ? new String[0] : fields);
	}

	@Override
	public JoinDataSet join(DataSet other) {
		return join(other, JoinType.INNER);
	}

	@Override
	public JoinDataSet join(DataSet other, JoinType type) {
		// Only LEFT is honoured: any other JoinType runs here as an inner join. The other set must
		// also be a MemDataSet.
		return new Join((MemDataSet) other, type == JoinType.LEFT);
	}

	@Override
	public JoinDataSet leftJoin(DataSet other) {
		return join(other, JoinType.LEFT);
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public void close() {
		// Close here only drops the rows and resets the cursor, so the set reads as empty
		// afterwards and can still be used.
		rows = new ArrayList<>();
		cursor = 0;
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(meta, rows.get(cursor++));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
		for (Object[] row : rows) {
			sb.append('\n').append(Arrays.toString(row));
		}
		return sb.toString();
	}

	/** Rows grouped by fields, with the sums of other fields. */
	private final class GroupBy implements GroupbyDataSet {
		private final String[] keys;
		private final List<String> sums = new ArrayList<>();

		GroupBy(String[] keys) {
			this.keys = keys;
		}

		@Override
		public GroupbyDataSet sum(String field) {
			sums.add(field);
			return this;
		}

		@Override
		public DataSet finish() {
			int[] keyIdx = new int[keys.length];
			Field[] fields = new Field[keys.length + sums.size()];
			for (int i = 0; i < keys.length; i++) {
				keyIdx[i] = index(keys[i]);
				fields[i] = new Field(meta.getFields()[keyIdx[i]].getName(), meta.getFields()[keyIdx[i]].getDataType());
			}
			int[] sumIdx = new int[sums.size()];
			for (int i = 0; i < sumIdx.length; i++) {
				sumIdx[i] = index(sums.get(i));
				fields[keys.length + i] = new Field(meta.getFields()[sumIdx[i]].getName(), DataType.BigDecimalType);
			}
			Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
			for (Object[] row : rows) {
				List<Object> key = new ArrayList<>();
				for (int i : keyIdx) {
					key.add(Expr.plain(row[i]));
				}
				Object[] group = groups.get(key);
				if (group == null) {
					group = new Object[fields.length];
					for (int i = 0; i < keyIdx.length; i++) {
						group[i] = row[keyIdx[i]];
					}
					groups.put(key, group);
				}
				for (int i = 0; i < sumIdx.length; i++) {
					BigDecimal value = Expr.number(row[sumIdx[i]]);
					if (value != null) {
						Object total = group[keys.length + i];
						group[keys.length + i] = total == null ? value : ((BigDecimal) total).add(value);
					}
				}
			}
			return new MemDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
		}
	}

	/** Two DataSets joined on equal fields. */
	private final class Join implements JoinDataSet {
		private final MemDataSet right;
		private final boolean left;
		private final List<String[]> on = new ArrayList<>();
		private String[] leftFields;
		private String[] rightFields;

		Join(MemDataSet right, boolean left) {
			this.right = right;
			this.left = left;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			on.add(new String[] {leftField, rightField});
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			this.leftFields = leftFields;
			this.rightFields = rightFields;
			return this;
		}

		@Override
		public JoinDataSet select(String... fields) {
			List<String> l = new ArrayList<>();
			List<String> r = new ArrayList<>();
			for (String field : fields) {
				String name = Expr.splitAlias(field)[0];
				(meta.getFieldIndex(name) >= 0 ? l : r).add(field);
			}
			return select(l.toArray(new String[0]), r.toArray(new String[0]));
		}

		@Override
		public DataSet finish() {
			String[] lf = leftFields == null ? meta.getFieldNames() : leftFields;
			String[] rf = rightFields == null ? right.meta.getFieldNames() : rightFields;
			int[] li = new int[lf.length];
			int[] ri = new int[rf.length];
			Field[] fields = new Field[lf.length + rf.length];
			for (int i = 0; i < lf.length; i++) {
				String[] parts = Expr.splitAlias(lf[i]);
				li[i] = index(parts[0]);
				fields[i] = new Field(parts[1], meta.getFields()[li[i]].getDataType());
			}
			for (int i = 0; i < rf.length; i++) {
				String[] parts = Expr.splitAlias(rf[i]);
				ri[i] = right.index(parts[0]);
				fields[lf.length + i] = new Field(parts[1], right.meta.getFields()[ri[i]].getDataType());
			}
			int[] lk = new int[on.size()];
			int[] rk = new int[on.size()];
			for (int i = 0; i < on.size(); i++) {
				lk[i] = index(on.get(i)[0]);
				rk[i] = right.index(on.get(i)[1]);
			}
			List<Object[]> out = new ArrayList<>();
			for (Object[] l : rows) {
				boolean matched = false;
				for (Object[] r : right.rows) {
					if (matches(l, r, lk, rk)) {
						matched = true;
						out.add(combine(l, r, li, ri));
					}
				}
				if (!matched && left) {
					out.add(combine(l, null, li, ri));
				}
			}
			return new MemDataSet(new RowMeta(fields), out);
		}

		private boolean matches(Object[] l, Object[] r, int[] lk, int[] rk) {
			for (int i = 0; i < lk.length; i++) {
				Integer c = Expr.compare(l[lk[i]], r[rk[i]]);
				if (c == null || c != 0) {
					return false;
				}
			}
			return true;
		}

		private Object[] combine(Object[] l, Object[] r, int[] li, int[] ri) {
			Object[] row = new Object[li.length + ri.length];
			for (int i = 0; i < li.length; i++) {
				row[i] = l[li[i]];
			}
			for (int i = 0; i < ri.length; i++) {
				row[li.length + i] = r == null ? null : r[ri[i]];
			}
			return row;
		}
	}

	/** One row of a MemDataSet. */
	public static final class MemRow implements Row {
		private final RowMeta meta;
		private final Object[] values;

		public MemRow(RowMeta meta, Object[] values) {
			this.meta = meta;
			this.values = values;
		}

		@Override
		public Object get(String field) {
			int i = meta.getFieldIndex(field);
			if (i < 0) {
				throw new IllegalArgumentException("No field " + field + " in " + Arrays.toString(meta.getFieldNames()));
			}
			return values[i];
		}

		@Override
		public Object get(int index) {
			return values[index];
		}

		@Override
		public String getString(String field) {
			Object value = Expr.plain(get(field));
			return value == null ? null : value.toString();
		}

		@Override
		public Long getLong(String field) {
			BigDecimal value = Expr.number(get(field));
			return value == null ? null : value.longValue();
		}

		@Override
		public Integer getInteger(String field) {
			BigDecimal value = Expr.number(get(field));
			return value == null ? null : value.intValue();
		}

		@Override
		public BigDecimal getBigDecimal(String field) {
			return Expr.number(get(field));
		}

		@Override
		public Boolean getBoolean(String field) {
			Object value = Expr.plain(get(field));
			if (value == null || value instanceof Boolean) {
				return (Boolean) value;
			}
			return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
		}

		@Override
		public Date getDate(String field) {
			return (Date) get(field);
		}

		@Override
		public String toString() {
			return Arrays.toString(values);
		}
	}
}
