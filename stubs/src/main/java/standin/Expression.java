// Stand-in for the host platform's data-set expressions: evaluates "cast(case when a = '1' then b else 0 end as integer)" and the like on a row.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.alibaba.fastjson.util.TypeUtils;

/** Literals ('text', numbers), fields, + - * /, comparisons, and / or, case when ... then ... else ... end, cast(x as type), year/month/day(x). */
public final class Expression {
    private final List<String> tokens = new ArrayList<>();
    private final Function<String, Object> field;
    private int pos;

    private Expression(String text, Function<String, Object> field) {
        this.field = field;
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("'[^']*'|\\d+(\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|>=|<=|<>|!=|[-+*/(),=<>]").matcher(text);
        while (m.find()) {
            tokens.add(m.group());
        }
    }

    /** The expression's value on a row whose fields the function gives. */
    public static Object eval(String text, Function<String, Object> field) {
        Expression e = new Expression(text, field);
        Object v = e.or();
        if (e.pos != e.tokens.size()) {
            throw new IllegalArgumentException("cannot read " + text);
        }
        return v;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " at " + peek());
        }
    }

    private Object or() {
        Object v = and();
        while (accept("or")) {
            Object w = and();
            v = truth(v) || truth(w);
        }
        return v;
    }

    private Object and() {
        Object v = comparison();
        while (accept("and")) {
            Object w = comparison();
            v = truth(v) && truth(w);
        }
        return v;
    }

    private Object comparison() {
        Object v = sum();
        String op = peek();
        if (List.of("=", "<>", "!=", ">", ">=", "<", "<=").contains(op)) {
            pos++;
            Object w = sum();
            int c = compare(v, w);
            switch (op) {
                case "=": return c == 0;
                case "<>": case "!=": return c != 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                default: return c <= 0;
            }
        }
        return v;
    }

    private Object sum() {
        Object v = product();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = tokens.get(pos++);
            BigDecimal w = number(product());
            v = "+".equals(op) ? number(v).add(w) : number(v).subtract(w);
        }
        return v;
    }

    private Object product() {
        Object v = primary();
        while ("*".equals(peek()) || "/".equals(peek())) {
            String op = tokens.get(pos++);
            BigDecimal w = number(primary());
            v = "*".equals(op) ? number(v).multiply(w) : number(v).divide(w, 10, java.math.RoundingMode.HALF_UP);
        }
        return v;
    }

    private Object primary() {
        String t = tokens.get(pos++);
        if ("(".equals(t)) {
            Object v = or();
            expect(")");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        String word = t.toLowerCase(Locale.ROOT);
        if ("case".equals(word)) {
            Object result = null;
            boolean done = false;
            while (accept("when")) {
                Object cond = or();
                expect("then");
                Object then = or();
                if (!done && truth(cond)) {
                    result = then;
                    done = true;
                }
            }
            if (accept("else")) {
                Object other = or();
                if (!done) {
                    result = other;
                }
            }
            expect("end");
            return result;
        }
        if ("cast".equals(word)) {
            expect("(");
            Object v = or();
            expect("as");
            String type = tokens.get(pos++).toLowerCase(Locale.ROOT);
            expect(")");
            if (v == null) {
                return null;
            }
            if ("integer".equals(type) || "int".equals(type) || "long".equals(type)) {
                return number(v).longValue();
            }
            return "double".equals(type) || "decimal".equals(type) ? number(v) : v.toString();
        }
        if (("year".equals(word) || "month".equals(word) || "day".equals(word)) && "(".equals(peek())) {
            expect("(");
            Object v = or();
            expect(")");
            if (v == null) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            c.setTime(v instanceof Date ? (Date) v : TypeUtils.castToDate(v));
            return "year".equals(word) ? c.get(Calendar.YEAR) : "month".equals(word) ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
        }
        if ("null".equals(word)) {
            return null;
        }
        return field.apply(t);
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v != null && !"0".equals(v.toString());
    }

    private static BigDecimal number(Object v) {
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        try {
            return number(a).compareTo(number(b));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }
}
