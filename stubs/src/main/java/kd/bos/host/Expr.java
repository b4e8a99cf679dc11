// Stands in for the platform's data set expression language: the terms the app writes in DataSet.select, filter
// and where (fields by name, dotted names included; numbers, 'strings', null, true/false; = <> != < <= > >=,
// + - * /, and, or, not, is [not] null, [not] in (...), case when ... then ... [else ...] end). As in SQL, a
// comparison with null is false: only is [not] null tests for null.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Expr {

    private final List<String> tokens = new ArrayList<>();
    private final List<String> columns;
    private int pos;

    private Expr(String text, List<String> columns) {
        this.columns = columns;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                i = text.indexOf('\'', i + 1) + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_.".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
            } else if (i + 1 < text.length() && ("<>".equals(text.substring(i, i + 2)) || "<=".equals(text.substring(i, i + 2))
                    || ">=".equals(text.substring(i, i + 2)) || "!=".equals(text.substring(i, i + 2)))) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(text.substring(start, i));
        }
    }

    /** Compiles the expression over rows of the given columns. */
    public static Function<Object[], Object> compile(String text, List<String> columns) {
        Expr expr = new Expr(text, columns);
        Function<Object[], Object> result = expr.or();
        if (expr.pos < expr.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression at '" + expr.tokens.get(expr.pos) + "': " + text);
        }
        return result;
    }

    /** The index of a column by name, else -1. */
    public static int indexOf(List<String> columns, String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Orders values with null first; numbers by value, flags and others by their natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(EntityMeta.isTrue(a), EntityMeta.isTrue(b));
        }
        if (a.getClass().isInstance(b) && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " in expression " + String.join(" ", tokens));
        }
    }

    private Function<Object[], Object> or() {
        Function<Object[], Object> left = and();
        while (accept("or")) {
            Function<Object[], Object> l = left;
            Function<Object[], Object> r = and();
            left = row -> EntityMeta.isTrue(l.apply(row)) || EntityMeta.isTrue(r.apply(row));
        }
        return left;
    }

    private Function<Object[], Object> and() {
        Function<Object[], Object> left = not();
        while (accept("and")) {
            Function<Object[], Object> l = left;
            Function<Object[], Object> r = not();
            left = row -> EntityMeta.isTrue(l.apply(row)) && EntityMeta.isTrue(r.apply(row));
        }
        return left;
    }

    private Function<Object[], Object> not() {
        if (accept("not")) {
            Function<Object[], Object> inner = not();
            // A comparison with null gives plain false here, not unknown, so not (x = null) is
            // true, and so is a null value tested with not in. SQL's three-valued logic leaves
            // both unknown, and a filter would drop that row.
            return row -> !EntityMeta.isTrue(inner.apply(row));
        }
        return comparison();
    }

    private Function<Object[], Object> comparison() {
        Function<Object[], Object> left = sum();
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return row -> (left.apply(row) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Function<Object[], Object>> items = new ArrayList<>();
            do {
                items.add(sum());
            } while (accept(","));
            expect(")");
            return row -> {
                Object value = left.apply(row);
                boolean found = false;
                for (Function<Object[], Object> item : items) {
                    found |= value != null && compare(value, item.apply(row)) == 0;
                }
                return found != negate;
            };
        }
        for (String op : new String[]{"=", "<>", "!=", "<=", ">=", "<", ">"}) {
            if (accept(op)) {
                Function<Object[], Object> right = sum();
                return row -> test(op, left.apply(row), right.apply(row));
            }
        }
        return left;
    }

    private static boolean test(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        switch (op) {
            case "=":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            default:
                return c >= 0;
        }
    }

    private Function<Object[], Object> sum() {
        Function<Object[], Object> left = product();
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            Function<Object[], Object> l = left;
            Function<Object[], Object> r = product();
            left = row -> arithmetic(op, l.apply(row), r.apply(row));
        }
        return left;
    }

    private Function<Object[], Object> product() {
        Function<Object[], Object> left = primary();
        while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
            String op = tokens.get(pos++);
            Function<Object[], Object> l = left;
            Function<Object[], Object> r = primary();
            left = row -> arithmetic(op, l.apply(row), r.apply(row));
        }
        return left;
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return x.divide(y, MathContext.DECIMAL128);
        }
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private Function<Object[], Object> primary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("expression ends early: " + String.join(" ", tokens));
        }
        String token = tokens.get(pos++);
        if ("(".equals(token)) {
            Function<Object[], Object> inner = or();
            expect(")");
            return inner;
        }
        if ("-".equals(token)) {
            Function<Object[], Object> inner = primary();
            return row -> arithmetic("-", BigDecimal.ZERO, inner.apply(row));
        }
        if (token.startsWith("'")) {
            String text = token.substring(1, token.length() - 1);
            return row -> text;
        }
        if ("null".equalsIgnoreCase(token)) {
            return row -> null;
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            Boolean flag = Boolean.valueOf(token.toLowerCase());
            return row -> flag;
        }
        if ("case".equalsIgnoreCase(token)) {
            List<Function<Object[], Object>> whens = new ArrayList<>();
            List<Function<Object[], Object>> thens = new ArrayList<>();
            while (accept("when")) {
                whens.add(or());
                expect("then");
                thens.add(or());
            }
            Function<Object[], Object> otherwise = accept("else") ? or() : row -> null;
            expect("end");
            return row -> {
                for (int i = 0; i < whens.size(); i++) {
                    if (EntityMeta.isTrue(whens.get(i).apply(row))) {
                        return thens.get(i).apply(row);
                    }
                }
                return otherwise.apply(row);
            };
        }
        if (Character.isDigit(token.charAt(0))) {
            BigDecimal number = new BigDecimal(token);
            Object value = number.scale() <= 0 ? (Object) number.longValue() : number;
            return row -> value;
        }
        int index = indexOf(columns, token);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + token + " in " + columns);
        }
        return row -> row[index];
    }
}
