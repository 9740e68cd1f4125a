// Stand-in of the Cosmic host: kd.bos.stub.Expr, the stand-in's evaluator of filter and field expressions (QFilter.of, DataSet filters, select items).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A small SQL-like expression: literals ('text', 12, 1.5, true, false, null, ? parameters), names
 * (property paths such as {@code entry.org.number}), + - * / %, comparisons (= == <> != < > <= >=),
 * [not] in (...), [not] like, is [not] null, and / or / not, and the functions abs, long, int, string.
 */
public final class Expr {

	/** Gives the value of a name (a field or property path). */
	public interface Resolver {
		Object get(String name);
	}

	private final Node root;

	private Expr(Node root) {
		this.root = root;
	}

	public static Expr parse(String text, Object... params) {
		return parseWith(text, false, params);
	}

	/**
	 * A DataSet's filter: unlike the database, a comparison with null is decided in Java, so null equals
	 * only null and differs from every value (a left join's missing side passes "a <> b").
	 */
	public static Expr parseDataSetFilter(String text) {
		return parseWith(text, true);
	}

	private static Expr parseWith(String text, boolean nullComparable, Object... params) {
		Parser parser = new Parser(text, params == null ? new Object[0] : params);
		parser.nullComparable = nullComparable;
		Node node = parser.or();
		if (parser.peek() != null) {
			throw new IllegalArgumentException("Unexpected '" + parser.peek().text + "' in: " + text);
		}
		return new Expr(node);
	}

	/** A condition "left cp value" as QFilter holds it. */
	public static Expr condition(Expr left, String cp, Object value) {
		String op = cp.trim().toLowerCase(Locale.ROOT);
		switch (op) {
			case "is null":
				return new Expr(new IsNull(left.root, false));
			case "is not null":
				return new Expr(new IsNull(left.root, true));
			case "in":
			case "not in":
				return new Expr(new In(left.root, constants(values(value)), "not in".equals(op)));
			case "like":
			case "not like":
				return new Expr(new Like(left.root, new Const(value), "not like".equals(op)));
			default:
				if (value == null && ("=".equals(op) || "==".equals(op))) {
					return new Expr(new IsNull(left.root, false));
				}
				if (value == null && ("!=".equals(op) || "<>".equals(op))) {
					return new Expr(new IsNull(left.root, true));
				}
				return new Expr(new Compare(op, left.root, new Const(value), false));
		}
	}

	public static Expr and(Expr a, Expr b) {
		return new Expr(new Logic(true, a.root, b.root));
	}

	public static Expr or(Expr a, Expr b) {
		return new Expr(new Logic(false, a.root, b.root));
	}

	public Object eval(Resolver resolver) {
		return root.eval(resolver);
	}

	public boolean test(Resolver resolver) {
		return Boolean.TRUE.equals(root.eval(resolver));
	}

	/** The names (property paths) the expression reads. */
	public Set<String> names() {
		Set<String> names = new LinkedHashSet<>();
		root.names(names);
		return names;
	}

	/** The expression is a bare name, e.g. "org.number". */
	public boolean isName() {
		return root instanceof Name;
	}

	/** Splits "a, f(b, c), 'x,y' as z" at the commas that are not inside parentheses or quotes. */
	public static List<String> splitList(String text) {
		List<String> parts = new ArrayList<>();
		if (text == null) {
			return parts;
		}
		int depth = 0;
		boolean quoted = false;
		StringBuilder current = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				addPart(parts, current);
				continue;
			}
			current.append(c);
		}
		addPart(parts, current);
		return parts;
	}

	private static void addPart(List<String> parts, StringBuilder current) {
		String part = current.toString().trim();
		if (!part.isEmpty()) {
			parts.add(part);
		}
		current.setLength(0);
	}

	private static final Pattern AS = Pattern.compile("(?i)\\s+as\\s+");

	/** Splits "expr as alias" into {expr, alias}; without alias the alias is the expression's text. */
	public static String[] splitAlias(String item) {
		String text = item.trim();
		java.util.regex.Matcher m = AS.matcher(text);
		int start = -1;
		int end = -1;
		while (m.find()) {
			start = m.start();
			end = m.end();
		}
		if (start > 0 && text.indexOf('\'', end) < 0) {
			return new String[] {text.substring(0, start).trim(), text.substring(end).trim()};
		}
		return new String[] {text, text};
	}

	// ---- values ----

	/** The elements of a collection, an array or a single value. */
	public static List<Object> values(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
				list.add(java.lang.reflect.Array.get(value, i));
			}
			return list;
		}
		List<Object> list = new ArrayList<>();
		list.add(value);
		return list;
	}

	private static List<Node> constants(List<Object> values) {
		List<Node> nodes = new ArrayList<>();
		for (Object value : values) {
			nodes.add(new Const(value));
		}
		return nodes;
	}

	/** The value as compared: rows by their id, texts in all languages as text. */
	public static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		if (value instanceof Character) {
			return value.toString();
		}
		return value;
	}

	public static BigDecimal number(Object value) {
		value = plain(value);
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}

	private static boolean isNumeric(Object value) {
		if (value instanceof Number) {
			return true;
		}
		return value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?");
	}

	/** Compares two values as the database would; null when one of them is null. */
	public static Integer compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(truth(a), truth(b));
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof Date && b instanceof String || a instanceof String && b instanceof Date) {
			// a date and a text: the text is read as a date, as the database reads it
			Date left = a instanceof Date ? (Date) a : date((String) a);
			Date right = b instanceof Date ? (Date) b : date((String) b);
			if (left != null && right != null) {
				return Long.compare(left.getTime(), right.getTime());
			}
		}
		if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
			return number(a).compareTo(number(b));
		}
		// Other values compare as Java strings, by character code and case-sensitively, not by a
		// database collation; for example, "B" sorts before "a".
		return a.toString().compareTo(b.toString());
	}

	/** A date written as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; null for other text. */
	private static Date date(String text) {
		String trimmed = text.trim();
		try {
			return trimmed.length() <= 10 ? java.sql.Date.valueOf(trimmed) : java.sql.Timestamp.valueOf(trimmed);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean truth(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		String text = value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	// ---- nodes ----

	private abstract static class Node {
		abstract Object eval(Resolver r);

		void names(Set<String> out) {
		}
	}

	private static final class Const extends Node {
		final Object value;

		Const(Object value) {
			this.value = value;
		}

		@Override
		Object eval(Resolver r) {
			return value;
		}
	}

	private static final class Name extends Node {
		final String name;

		Name(String name) {
			this.name = name;
		}

		@Override
		Object eval(Resolver r) {
			return r.get(name);
		}

		@Override
		void names(Set<String> out) {
			out.add(name);
		}
	}

	private static final class Compare extends Node {
		final String op;
		final Node left;
		final Node right;
		final boolean nullComparable;

		Compare(String op, Node left, Node right, boolean nullComparable) {
			this.op = op;
			this.left = left;
			this.right = right;
			this.nullComparable = nullComparable;
		}

		@Override
		Object eval(Resolver r) {
			Object a = left.eval(r);
			Object b = right.eval(r);
			Integer c = compare(a, b);
			if (c == null && nullComparable && ("=".equals(op) || "==".equals(op) || "!=".equals(op) || "<>".equals(op))) {
				c = plain(a) == null && plain(b) == null ? 0 : 1;
			}
			if (c == null) {
				return Boolean.FALSE;
			}
			switch (op) {
				case "=":
				case "==":
					return c == 0;
				case "!=":
				case "<>":
					return c != 0;
				case "<":
					return c < 0;
				case ">":
					return c > 0;
				case "<=":
					return c <= 0;
				case ">=":
					return c >= 0;
				default:
					throw new IllegalArgumentException("Unknown comparison " + op);
			}
		}

		@Override
		void names(Set<String> out) {
			left.names(out);
			right.names(out);
		}
	}

	private static final class In extends Node {
		final Node left;
		final List<Node> items;
		final boolean not;

		In(Node left, List<Node> items, boolean not) {
			this.left = left;
			this.items = items;
			this.not = not;
		}

		@Override
		Object eval(Resolver r) {
			Object value = left.eval(r);
			if (plain(value) == null) {
				return Boolean.FALSE;
			}
			for (Node item : items) {
				for (Object candidate : values(item.eval(r))) {
					Integer c = compare(value, candidate);
					// A null item compares as null and is simply skipped. So "3 not in (1, null)"
					// yields true here, whereas SQL yields unknown and drops the row.
					if (c != null && c == 0) {
						return !not;
					}
				}
			}
			return not;
		}

		@Override
		void names(Set<String> out) {
			left.names(out);
			for (Node item : items) {
				item.names(out);
			}
		}
	}

	private static final class Like extends Node {
		final Node left;
		final Node pattern;
		final boolean not;

		Like(Node left, Node pattern, boolean not) {
			this.left = left;
			this.pattern = pattern;
			this.not = not;
		}

		@Override
		Object eval(Resolver r) {
			Object value = plain(left.eval(r));
			Object like = plain(pattern.eval(r));
			if (value == null || like == null) {
				return Boolean.FALSE;
			}
			// Only % and _ act as wildcards and no ESCAPE clause is parsed, so a literal % or _
			// cannot be matched the way SQL's LIKE ... ESCAPE allows; the match is also
			// case-sensitive.
			StringBuilder regex = new StringBuilder();
			for (char c : like.toString().toCharArray()) {
				if (c == '%') {
					regex.append(".*");
				} else if (c == '_') {
					regex.append('.');
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches() != not;
		}

		@Override
		void names(Set<String> out) {
			left.names(out);
			pattern.names(out);
		}
	}

	private static final class IsNull extends Node {
		final Node left;
		final boolean not;

		IsNull(Node left, boolean not) {
			this.left = left;
			this.not = not;
		}

		@Override
		Object eval(Resolver r) {
			return (plain(left.eval(r)) == null) != not;
		}

		@Override
		void names(Set<String> out) {
			left.names(out);
		}
	}

	private static final class Logic extends Node {
		final boolean and;
		final Node left;
		final Node right;

		Logic(boolean and, Node left, Node right) {
			this.and = and;
			this.left = left;
			this.right = right;
		}

		@Override
		Object eval(Resolver r) {
			// A null or non-boolean side counts as false, so there is no unknown value as in SQL's
			// three-valued logic.
			boolean a = Boolean.TRUE.equals(left.eval(r));
			if (and ? !a : a) {
				return a;
			}
			return Boolean.TRUE.equals(right.eval(r));
		}

		@Override
		void names(Set<String> out) {
			left.names(out);
			right.names(out);
		}
	}

	private static final class Not extends Node {
		final Node inner;

		Not(Node inner) {
			this.inner = inner;
		}

		@Override
		Object eval(Resolver r) {
			// A comparison with null gives false, so its negation gives true: "not (a = 1)" passes
			// a row whose a is null, which SQL would drop as unknown.
			return !Boolean.TRUE.equals(inner.eval(r));
		}

		@Override
		void names(Set<String> out) {
			inner.names(out);
		}
	}

	private static final class Arith extends Node {
		final char op;
		final Node left;
		final Node right;

		Arith(char op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		Object eval(Resolver r) {
			Object a = plain(left.eval(r));
			Object b = plain(right.eval(r));
			// + joins texts unless both sides read as numbers. For example, 'a' + 1 gives "a1"
			// while '2' + 3 gives 5, whereas standard SQL concatenates with || and a database may
			// reject 'a' + 1.
			if (op == '+' && (a instanceof String || b instanceof String) && !(isNumeric(a) && isNumeric(b))) {
				return a == null || b == null ? null : a.toString() + b;
			}
			BigDecimal x = number(a);
			BigDecimal y = number(b);
			if (x == null || y == null) {
				return null;
			}
			switch (op) {
				case '+':
					return x.add(y);
				case '-':
					return x.subtract(y);
				case '*':
					return x.multiply(y);
				case '/':
					// Division keeps ten decimal places, rounded half up: 1 / 3 gives 0.3333333333
					// and 2 / 3 gives 0.6666666667. In a database, the result scale follows the
					// column types instead. A zero divisor throws ArithmeticException.
					return x.divide(y, 10, BigDecimal.ROUND_HALF_UP);
				default:
					return x.remainder(y);
			}
		}

		@Override
		void names(Set<String> out) {
			left.names(out);
			right.names(out);
		}
	}

	private static final class Call extends Node {
		final String function;
		final List<Node> args;

		Call(String function, List<Node> args) {
			this.function = function.toLowerCase(Locale.ROOT);
			this.args = args;
		}

		@Override
		Object eval(Resolver r) {
			Object value = args.isEmpty() ? null : plain(args.get(0).eval(r));
			switch (function) {
				case "abs":
					return value == null ? null : number(value).abs();
				case "long":
					return value == null ? null : number(value).longValue();
				case "int":
					return value == null ? null : number(value).intValue();
				case "string":
					return value == null ? null : value.toString();
				default:
					throw new IllegalArgumentException("Unknown function " + function);
			}
		}

		@Override
		void names(Set<String> out) {
			for (Node arg : args) {
				arg.names(out);
			}
		}
	}

	// ---- parsing ----

	private static final class Token {
		final char kind; // n number, s string, i name, o operator, p parameter
		final String text;
		final Object value;

		Token(char kind, String text, Object value) {
			this.kind = kind;
			this.text = text;
			this.value = value;
		}

		boolean is(String word) {
			return (kind == 'i' || kind == 'o') && text.equalsIgnoreCase(word);
		}
	}

	private static final class Parser {
		final String source;
		final List<Token> tokens = new ArrayList<>();
		int pos;
		boolean nullComparable;

		Parser(String source, Object[] params) {
			this.source = source;
			int p = 0;
			int param = 0;
			String s = source;
			while (p < s.length()) {
				char c = s.charAt(p);
				if (Character.isWhitespace(c)) {
					p++;
				} else if (Character.isDigit(c)) {
					int start = p;
					while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
						p++;
					}
					String text = s.substring(start, p);
					Object value = text.indexOf('.') >= 0 ? new BigDecimal(text) : (Object) Long.valueOf(text);
					tokens.add(new Token('n', text, value));
				} else if (c == '\'' || c == '"') {
					StringBuilder text = new StringBuilder();
					p++;
					while (p < s.length()) {
						char d = s.charAt(p++);
						if (d == c) {
							if (p < s.length() && s.charAt(p) == c) {
								text.append(c);
								p++;
								continue;
							}
							break;
						}
						text.append(d);
					}
					tokens.add(new Token('s', text.toString(), text.toString()));
				} else if (Character.isLetter(c) || c == '_') {
					int start = p;
					while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) {
						p++;
					}
					tokens.add(new Token('i', s.substring(start, p), null));
				} else if (c == '?') {
					if (param >= params.length) {
						throw new IllegalArgumentException("Too few parameters for: " + source);
					}
					tokens.add(new Token('p', "?", params[param++]));
					p++;
				} else {
					String two = p + 1 < s.length() ? s.substring(p, p + 2) : "";
					if ("<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) || "==".equals(two)) {
						tokens.add(new Token('o', two, null));
						p += 2;
					} else if ("=<>+-*/%(),".indexOf(c) >= 0) {
						tokens.add(new Token('o', String.valueOf(c), null));
						p++;
					} else {
						throw new IllegalArgumentException("Unexpected '" + c + "' in: " + source);
					}
				}
			}
		}

		Token peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		boolean accept(String word) {
			Token t = peek();
			if (t != null && t.is(word)) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(String word) {
			if (!accept(word)) {
				throw new IllegalArgumentException("Expected '" + word + "' in: " + source);
			}
		}

		Node or() {
			Node node = and();
			while (accept("or")) {
				node = new Logic(false, node, and());
			}
			return node;
		}

		Node and() {
			Node node = not();
			while (accept("and")) {
				node = new Logic(true, node, not());
			}
			return node;
		}

		Node not() {
			if (accept("not")) {
				return new Not(not());
			}
			return comparison();
		}

		Node comparison() {
			Node left = additive();
			Token t = peek();
			if (t == null) {
				return left;
			}
			for (String op : new String[] {"=", "==", "<>", "!=", "<", ">", "<=", ">="}) {
				if (t.kind == 'o' && t.text.equals(op)) {
					pos++;
					return new Compare(op, left, additive(), nullComparable);
				}
			}
			if (accept("is")) {
				boolean not = accept("not");
				expect("null");
				return new IsNull(left, not);
			}
			boolean not = accept("not");
			if (accept("in")) {
				List<Node> items = new ArrayList<>();
				if (accept("(")) {
					do {
						items.add(additive());
					} while (accept(","));
					expect(")");
				} else {
					items.add(primary());
				}
				return new In(left, items, not);
			}
			if (accept("like")) {
				return new Like(left, additive(), not);
			}
			if (not) {
				throw new IllegalArgumentException("Expected in or like after not in: " + source);
			}
			return left;
		}

		Node additive() {
			Node node = multiplicative();
			while (true) {
				if (accept("+")) {
					node = new Arith('+', node, multiplicative());
				} else if (accept("-")) {
					node = new Arith('-', node, multiplicative());
				} else {
					return node;
				}
			}
		}

		Node multiplicative() {
			Node node = unary();
			while (true) {
				if (accept("*")) {
					node = new Arith('*', node, unary());
				} else if (accept("/")) {
					node = new Arith('/', node, unary());
				} else if (accept("%")) {
					node = new Arith('%', node, unary());
				} else {
					return node;
				}
			}
		}

		Node unary() {
			if (accept("-")) {
				return new Arith('-', new Const(0L), unary());
			}
			return primary();
		}

		Node primary() {
			Token t = peek();
			if (t == null) {
				throw new IllegalArgumentException("Unexpected end of: " + source);
			}
			pos++;
			switch (t.kind) {
				case 'n':
				case 's':
				case 'p':
					return new Const(t.value);
				case 'i':
					if (t.is("null")) {
						return new Const(null);
					}
					if (t.is("true") || t.is("false")) {
						return new Const(Boolean.valueOf(t.text.toLowerCase(Locale.ROOT)));
					}
					if (accept("(")) {
						List<Node> args = new ArrayList<>();
						if (!accept(")")) {
							do {
								args.add(or());
							} while (accept(","));
							expect(")");
						}
						return new Call(t.text, args);
					}
					return new Name(t.text);
				default:
					if (t.is("(")) {
						Node node = or();
						expect(")");
						return node;
					}
					throw new IllegalArgumentException("Unexpected '" + t.text + "' in: " + source);
			}
		}
	}
}
