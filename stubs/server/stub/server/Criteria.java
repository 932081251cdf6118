// Stand-in for the backend's query engine: parses the criteria text of com.dm.support.CriteriaUtil and tests records.
package stub.server;

import com.alibaba.fastjson.JSONObject;
import com.dm.mms.enumerate.AddMinusType;
import com.dm.mms.enumerate.ApplicantState;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.BalanceType;
import com.dm.mms.enumerate.CashierAction;
import com.dm.mms.enumerate.CommissionType;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grammar (see CriteriaUtil): expr := term (or term)*; term := factor (and factor)*;
 * factor := ( expr ) | field op value | field between value and value. Values are numbers,
 * true/false/null, 'quoted text' or a bare field name (compared with that field of the record).
 */
final class Criteria {

    interface Node {
        boolean test(JSONObject record);
    }

    /**
     * The fields (lower case) the app's criteria compare with an enum's ordinal (CriteriaUtil.eq("state",
     * ReservState.NEW.ordinal())), with the enums whose constants they hold; the records keep the name the app sent.
     */
    private static final Map<String, Class<?>[]> ENUMS = new HashMap<>();

    static {
        ENUMS.put("state", new Class<?>[]{ReservState.class, ApplicantState.class});
        ENUMS.put("action", new Class<?>[]{CustomerAction.class, CashierAction.class});
        ENUMS.put("type", new Class<?>[]{AddMinusType.class, CommissionType.class, BalanceType.class});
        ENUMS.put("assigntype", new Class<?>[]{AssignType.class});
        ENUMS.put("role", new Class<?>[]{Role.class});
    }

    private final List<String> tokens = new ArrayList<>();
    private final List<Boolean> quoted = new ArrayList<>();
    private int pos;

    static Node parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return r -> true;
        }
        Criteria c = new Criteria();
        c.tokenize(text);
        Node n = c.expr();
        if (c.pos != c.tokens.size()) {
            throw new IllegalArgumentException("criteria: unexpected '" + c.tokens.get(c.pos) + "' in " + text);
        }
        return n;
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length()) {
                    char c = s.charAt(i);
                    if (c == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(c);
                    i++;
                }
                add(sb.toString(), true);
            } else if (ch == '(' || ch == ')') {
                add(String.valueOf(ch), false);
                i++;
            } else if ("=!<>".indexOf(ch) >= 0) {
                int j = i + 1;
                if (j < s.length() && (s.charAt(j) == '=' || (ch == '<' && s.charAt(j) == '>'))) {
                    j++;
                }
                add(s.substring(i, j), false);
                i = j;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=!<>'".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                add(s.substring(i, j), false);
                i = j;
            }
        }
    }

    private void add(String t, boolean q) {
        tokens.add(t);
        quoted.add(q);
    }

    private boolean isWord(String w) {
        return pos < tokens.size() && !quoted.get(pos) && tokens.get(pos).equalsIgnoreCase(w);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("criteria: unexpected end");
        }
        return tokens.get(pos++);
    }

    private Node expr() {
        Node left = term();
        while (isWord("or")) {
            pos++;
            Node a = left, b = term();
            left = r -> a.test(r) || b.test(r);
        }
        return left;
    }

    private Node term() {
        Node left = factor();
        while (isWord("and")) {
            pos++;
            Node a = left, b = factor();
            left = r -> a.test(r) && b.test(r);
        }
        return left;
    }

    private Node factor() {
        if (isWord("(")) {
            pos++;
            Node n = expr();
            if (!isWord(")")) {
                throw new IllegalArgumentException("criteria: missing )");
            }
            pos++;
            return n;
        }
        String field = next();
        if (isWord("between")) {
            pos++;
            Value low = value();
            if (!isWord("and")) {
                throw new IllegalArgumentException("criteria: between without and");
            }
            pos++;
            Value high = value();
            return r -> {
                Object v = field(r, field, low.of(r));
                return compare(v, low.of(r)) >= 0 && compare(v, high.of(r)) <= 0;
            };
        }
        String op = next().toLowerCase();
        Value value = value();
        switch (op) {
            case "=":
                return r -> compare(field(r, field, value.of(r)), value.of(r)) == 0;
            case "!=":
            case "<>":
                return r -> compare(field(r, field, value.of(r)), value.of(r)) != 0;
            case ">":
                return r -> compare(field(r, field, value.of(r)), value.of(r)) > 0;
            case ">=":
                return r -> compare(field(r, field, value.of(r)), value.of(r)) >= 0;
            case "<":
                return r -> compare(field(r, field, value.of(r)), value.of(r)) < 0;
            case "<=":
                return r -> compare(field(r, field, value.of(r)), value.of(r)) <= 0;
            case "like":
                return r -> like(Records.get(r, field), value.of(r));
            default:
                throw new IllegalArgumentException("criteria: unknown operator " + op);
        }
    }

    /** The record's field as the app compares it with value: an enum constant's name as its ordinal against a number. */
    private static Object field(JSONObject r, String field, Object value) {
        Object v = Records.get(r, field);
        if (v instanceof String && value instanceof Number && ENUMS.containsKey(field.toLowerCase())) {
            for (Class<?> e : ENUMS.get(field.toLowerCase())) {
                for (Object c : e.getEnumConstants()) {
                    if (((Enum<?>) c).name().equals(v)) {
                        return ((Enum<?>) c).ordinal();
                    }
                }
            }
        }
        return v;
    }

    private interface Value {
        Object of(JSONObject record);
    }

    private Value value() {
        boolean q = pos < quoted.size() && quoted.get(pos);
        String t = next();
        if (q) {
            return r -> t;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return r -> b;
        }
        if (t.equalsIgnoreCase("null")) {
            return r -> null;
        }
        Double d = number(t);
        if (d != null) {
            return r -> d;
        }
        return r -> Records.get(r, t);
    }

    static Double number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String) {
            try {
                return Double.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A missing field counts as 0 against a number, false against a boolean, '' against text.
     */
    static int compare(Object a, Object b) {
        if (b instanceof Boolean || a instanceof Boolean) {
            boolean x = truth(a), y = truth(b);
            return Boolean.compare(x, y);
        }
        Double x = number(a), y = number(b);
        if (b instanceof Double || b instanceof Number) {
            if (a == null) {
                x = 0d;
            }
            if (x != null) {
                return Double.compare(x, y);
            }
        }
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        String s = a == null ? "" : String.valueOf(a);
        String t = b == null ? "" : String.valueOf(b);
        return s.compareTo(t);
    }

    private static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && ("true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString()));
    }

    private static boolean like(Object value, Object pattern) {
        String s = value == null ? "" : String.valueOf(value);
        String p = pattern == null ? "" : String.valueOf(pattern);
        StringBuilder re = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(s).matches();
    }
}
