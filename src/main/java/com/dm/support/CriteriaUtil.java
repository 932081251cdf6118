package com.dm.support;

import com.alibaba.fastjson.JSON;
import com.dm.bean.OrderPair;

import java.util.Date;

/**
 * Builds the query criteria that list requests send in their "criteria" field, and the "order"
 * field of orderByRule.
 *
 * Format (one text, parsed by the server):
 * <pre>
 * clause   := field op value | field between value and value
 * op       := = | != | > | >= | < | <= | like
 * value    := number (dates as epoch milliseconds) | true | false
 *           | 'text' (a quote inside is doubled) | field (a bare name compares two fields)
 * criteria := clause | (criteria) and (criteria) ... | (criteria) or (criteria) ...
 * </pre>
 * "like" takes % for any run of characters. Empty or null parts are left out of and/or; when no
 * part is left the result is an empty string, and a single part is returned as it is.
 * Example: (state = 1) and (vdate >= 1700000000000) and (name like '%Li%').
 */
public class CriteriaUtil {

    public static String and(String... criteria) {
        return join(" and ", criteria);
    }

    public static String or(String... criteria) {
        return join(" or ", criteria);
    }

    private static String join(String operator, String... criteria) {
        StringBuilder sb = new StringBuilder();
        String single = null;
        int count = 0;
        if (criteria != null) {
            for (String c : criteria) {
                if (c == null || c.trim().isEmpty()) {
                    continue;
                }
                if (count > 0) {
                    sb.append(operator);
                }
                sb.append('(').append(c).append(')');
                single = c;
                count++;
            }
        }
        if (count == 0) {
            return "";
        }
        return count == 1 ? single : sb.toString();
    }

    private static String quote(String value) {
        return value == null ? "''" : "'" + value.replace("'", "''") + "'";
    }

    private static String clause(String field, String op, String value) {
        return field + " " + op + " " + value;
    }

    public static String eq(String field, int value) {
        return clause(field, "=", String.valueOf(value));
    }

    public static String eq(String field, long value) {
        return clause(field, "=", String.valueOf(value));
    }

    public static String eq(String field, Integer value) {
        return clause(field, "=", String.valueOf(value));
    }

    public static String eq(String field, String value) {
        return clause(field, "=", quote(value));
    }

    public static String eq(String field, boolean value) {
        return clause(field, "=", String.valueOf(value));
    }

    public static String eq(String field, Date value) {
        return clause(field, "=", String.valueOf(value.getTime()));
    }

    public static String ne(String field, int value) {
        return clause(field, "!=", String.valueOf(value));
    }

    public static String ne(String field, String value) {
        return clause(field, "!=", quote(value));
    }

    public static String neq(String field, int value) {
        return clause(field, "!=", String.valueOf(value));
    }

    /**
     * Not equal between two fields of the same record.
     */
    public static String nef(String field, String otherField) {
        return clause(field, "!=", otherField);
    }

    public static String gt(String field, int value) {
        return clause(field, ">", String.valueOf(value));
    }

    public static String gt(String field, float value) {
        return clause(field, ">", String.valueOf(value));
    }

    public static String gt(String field, Date value) {
        return clause(field, ">", String.valueOf(value.getTime()));
    }

    public static String ge(String field, int value) {
        return clause(field, ">=", String.valueOf(value));
    }

    public static String ge(String field, Date value) {
        return clause(field, ">=", String.valueOf(value.getTime()));
    }

    public static String lt(String field, int value) {
        return clause(field, "<", String.valueOf(value));
    }

    public static String lt(String field, float value) {
        return clause(field, "<", String.valueOf(value));
    }

    public static String lt(String field, Date value) {
        return clause(field, "<", String.valueOf(value.getTime()));
    }

    /**
     * Records whose field holds the text anywhere.
     */
    public static String like(String field, String value) {
        return clause(field, "like", quote("%" + value + "%"));
    }

    public static String contain(String field, String value) {
        return clause(field, "like", quote("%" + value + "%"));
    }

    /**
     * Both ends included.
     */
    public static String between(String field, Date start, Date end) {
        return field + " between " + start.getTime() + " and " + end.getTime();
    }

    /**
     * The same JSON as an OrderPair, the form of the "order" field elsewhere.
     */
    public static String orderByRule(String field, int direction) {
        return JSON.toJSONString(new OrderPair(field, direction));
    }
}
