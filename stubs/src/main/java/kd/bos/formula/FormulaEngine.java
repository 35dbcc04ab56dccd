// Stand-in for the host platform's class: parses and runs spreadsheet-like formulas: numbers, "text", variables (a.b),
// + - * / & = <> < > <= >=, and/or/not, IF/AND/OR/NOT and the functions handed in.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.UDFunction;

public class FormulaEngine {
    private static final Set<String> BUILT_IN = Set.of("IF", "AND", "OR", "NOT");

    public static boolean isBuiltIn(String function) {
        return BUILT_IN.contains(function.toUpperCase(Locale.ROOT));
    }

    public static Expr parseFormula(String formula) {
        Parser p = new Parser(formula);
        Expr e = p.or();
        if (p.peek() != null) {
            throw new FormulaException("unexpected " + p.peek() + " in " + formula);
        }
        return e;
    }

    public static String[] extractVariables(String formula) {
        Set<String> vars = new LinkedHashSet<>();
        parseFormula(formula).accept(e -> {
            if ("VAR".equals(e.kind)) {
                vars.add(e.name);
            }
        });
        return vars.toArray(new String[0]);
    }

    public static Object execExcelFormula(String formula, Map<String, Object> values) {
        return execExcelFormula(parseFormula(formula), values, null);
    }

    public static Object execExcelFormula(String formula, Map<String, Object> values, UDFunction[] functions) {
        return execExcelFormula(parseFormula(formula), values, functions);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> values, UDFunction[] functions) {
        return eval(expr, values, functions);
    }

    private static Object eval(Expr e, Map<String, Object> values, UDFunction[] functions) {
        switch (e.kind) {
            case "VAR":
                return values == null ? null : values.get(e.name);
            case "CALL":
                return call(e, values, functions);
            case "OP":
                return op(e, values, functions);
            default:
                return e.value;
        }
    }

    private static Object call(Expr e, Map<String, Object> values, UDFunction[] functions) {
        String upper = e.name.toUpperCase(Locale.ROOT);
        if ("IF".equals(upper)) {
            boolean c = truth(eval(e.args.get(0), values, functions));
            return e.args.size() > (c ? 1 : 2) ? eval(e.args.get(c ? 1 : 2), values, functions) : Boolean.valueOf(c);
        }
        List<Object> args = new ArrayList<>();
        for (Expr a : e.args) {
            args.add(eval(a, values, functions));
        }
        switch (upper) {
            case "AND":
                return args.stream().allMatch(FormulaEngine::truth);
            case "OR":
                return args.stream().anyMatch(FormulaEngine::truth);
            case "NOT":
                return !truth(args.get(0));
            default:
                for (UDFunction f : functions == null ? new UDFunction[0] : functions) {
                    if (f != null && f.getName().equalsIgnoreCase(e.name)) {
                        return f.call(args.toArray());
                    }
                }
                throw new FormulaException("unknown function " + e.name);
        }
    }

    private static Object op(Expr e, Map<String, Object> values, UDFunction[] functions) {
        String o = e.name;
        Object a = eval(e.args.get(0), values, functions);
        if ("and".equals(o) || "or".equals(o)) {
            boolean left = truth(a);
            if ("and".equals(o) ? !left : left) {
                return left;
            }
            return truth(eval(e.args.get(1), values, functions));
        }
        if ("not".equals(o)) {
            return !truth(a);
        }
        if ("neg".equals(o)) {
            return number(a).negate();
        }
        Object b = eval(e.args.get(1), values, functions);
        switch (o) {
            case "&":
                return text(a) + text(b);
            case "+":
                return number(a).add(number(b));
            case "-":
                return number(a).subtract(number(b));
            case "*":
                return number(a).multiply(number(b));
            case "/":
                return number(a).divide(number(b), MathContext.DECIMAL64);
            default:
                int c = compare(a, b);
                switch (o) {
                    case "=":
                        return c == 0;
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case ">":
                        return c > 0;
                    case "<=":
                        return c <= 0;
                    default:
                        return c >= 0;
                }
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    private static String text(Object v) {
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    private static BigDecimal number(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v != null && v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (isNumber(a) && isNumber(b)) {
            return number(a).compareTo(number(b));
        }
        return text(a).compareTo(text(b));
    }

    /** A recursive-descent parser over the formula's tokens. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"' || c == '\'') {
                    int end = s.indexOf(c, i + 1);
                    if (end < 0) {
                        throw new FormulaException("unclosed text in " + s);
                    }
                    tokens.add(s.substring(i, end + 1));
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if (List.of("<>", "<=", ">=", "==", "!=", "&&", "||").contains(two)) {
                        tokens.add(two);
                        i += 2;
                    } else if ("+-*/&=<>(),!".indexOf(c) >= 0) {
                        tokens.add(String.valueOf(c));
                        i++;
                    } else {
                        throw new FormulaException("unexpected '" + c + "' in " + s);
                    }
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean take(String... options) {
            String t = peek();
            for (String o : options) {
                if (o.equalsIgnoreCase(t)) {
                    pos++;
                    return true;
                }
            }
            return false;
        }

        private static Expr op(String name, Expr... operands) {
            Expr e = new Expr("OP", name, null);
            e.args.addAll(List.of(operands));
            return e;
        }

        Expr or() {
            Expr e = and();
            while (take("or", "||")) {
                e = op("or", e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = compare();
            while (take("and", "&&")) {
                e = op("and", e, compare());
            }
            return e;
        }

        private Expr compare() {
            Expr e = concat();
            String t = peek();
            if (t != null && List.of("=", "==", "<>", "!=", "<", ">", "<=", ">=").contains(t)) {
                pos++;
                String o = "==".equals(t) ? "=" : "!=".equals(t) ? "<>" : t;
                e = op(o, e, concat());
            }
            return e;
        }

        private Expr concat() {
            Expr e = add();
            while (take("&")) {
                e = op("&", e, add());
            }
            return e;
        }

        private Expr add() {
            Expr e = mul();
            for (String t = peek(); "+".equals(t) || "-".equals(t); t = peek()) {
                pos++;
                e = op(t, e, mul());
            }
            return e;
        }

        private Expr mul() {
            Expr e = unary();
            for (String t = peek(); "*".equals(t) || "/".equals(t); t = peek()) {
                pos++;
                e = op(t, e, unary());
            }
            return e;
        }

        private Expr unary() {
            if (take("-")) {
                return op("neg", unary());
            }
            if (take("!", "not")) {
                return op("not", unary());
            }
            return primary();
        }

        private Expr primary() {
            String t = peek();
            if (t == null) {
                throw new FormulaException("formula ends too soon");
            }
            pos++;
            if ("(".equals(t)) {
                Expr e = or();
                if (!take(")")) {
                    throw new FormulaException("missing )");
                }
                return e;
            }
            char c = t.charAt(0);
            if (c == '"' || c == '\'') {
                return new Expr("STR", null, t.substring(1, t.length() - 1));
            }
            if (Character.isDigit(c)) {
                return new Expr("NUM", null, new BigDecimal(t));
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                if (take("(")) {
                    Expr call = new Expr("CALL", t, null);
                    if (!take(")")) {
                        do {
                            call.args.add(or());
                        } while (take(","));
                        if (!take(")")) {
                            throw new FormulaException("missing ) after arguments of " + t);
                        }
                    }
                    return call;
                }
                if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                    return new Expr("BOOL", null, Boolean.valueOf(t.toLowerCase(Locale.ROOT)));
                }
                if ("null".equalsIgnoreCase(t)) {
                    return new Expr("NULL", null, null);
                }
                return new Expr("VAR", t, null);
            }
            throw new FormulaException("unexpected " + t);
        }
    }
}
