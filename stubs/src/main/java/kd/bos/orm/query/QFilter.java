// Stand-in of the Cosmic host: kd.bos.orm.query.QFilter, a query condition (property, comparison, value) joined with and/or.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	/** An expression given as text (QFilter.of), with its parameters. */
	private final String expression;
	private final Object[] expressionParams;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, null, null);
	}

	private QFilter(String property, String cp, Object value, String expression, Object[] expressionParams) {
		this.property = property;
		this.cp = cp == null ? null : cp.trim().toLowerCase();
		this.value = value;
		this.expression = expression;
		this.expressionParams = expressionParams;
	}

	public static QFilter of(String expression, Object... params) {
		return new QFilter(null, null, null, expression, params);
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, QCP.is_null, null);
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public String getExpression() {
		return expression;
	}

	public Object[] getExpressionParams() {
		return expressionParams;
	}

	public List<QFilterNest> getNests() {
		return Collections.unmodifiableList(nests);
	}

	/** The condition as text that {@link #fromSerializedString(String)} reads back. */
	public String toSerializedString() {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(this);
			out.flush();
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static QFilter fromSerializedString(String serialized) {
		byte[] bytes = Base64.getDecoder().decode(serialized);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (QFilter) in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
		}
		return sb.toString();
	}

	/** A condition joined to this one with and/or. */
	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}

	public QFilter copy() {
		return fromSerializedString(toSerializedString());
	}

	/** The properties this condition compares (its joined conditions not included). */
	public String[] getProperties() {
		if (property != null) {
			return new String[] {property};
		}
		if (expression != null) {
			return kd.bos.stub.Expr.parse(expression, expressionParams).names().toArray(new String[0]);
		}
		return new String[0];
	}

	/** The joined conditions; deep: also those joined to them, and so on. */
	public List<QFilterNest> getNests(boolean deep) {
		List<QFilterNest> all = new ArrayList<>(nests);
		if (deep) {
			for (QFilterNest nest : nests) {
				all.addAll(nest.getFilter().getNests(true));
			}
		}
		return all;
	}
}
