// Stand-in for the backend's storage: in-memory tables of JSON records, one table per api module.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Field names are matched without regard to case, because the app writes the same field as
 * "shopName" in its JSON and "shopname" in its form fields.
 */
final class Records {

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();

    List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    JSONObject insert(String table, JSONObject record) {
        // accounts and employees draw from one sequence: a boss's employee id is its account id (the store's ownerId)
        int id = lastIds.merge(table.equals("account") ? "employee" : table, 1, Integer::sum);
        record.put(key(record, "id"), id);
        if (get(record, "cdate") == null) {
            record.put("cdate", System.currentTimeMillis());
        }
        table(table).add(record);
        return record;
    }

    java.util.Set<String> tableNames() {
        return tables.keySet();
    }

    JSONObject byId(String table, int id) {
        for (JSONObject r : table(table)) {
            if (intOf(get(r, "id"), -1) == id) {
                return r;
            }
        }
        return null;
    }

    JSONObject first(String table, Predicate<JSONObject> test) {
        for (JSONObject r : table(table)) {
            if (test.test(r)) {
                return r;
            }
        }
        return null;
    }

    List<JSONObject> all(String table, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table(table)) {
            if (test.test(r)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Removes the record; it is kept, with its delete time ddate, in table "NAME.deleted" (valid=false queries). */
    boolean delete(String table, int id) {
        JSONObject r = byId(table, id);
        if (r == null) {
            return false;
        }
        table(table).remove(r);
        r.put("ddate", System.currentTimeMillis());
        table(table + ".deleted").add(r);
        return true;
    }

    static Object get(JSONObject r, String field) {
        if (r == null || field == null) {
            return null;
        }
        if (r.containsKey(field)) {
            return r.get(field);
        }
        for (Map.Entry<String, Object> e : r.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        int dot = field.indexOf('.');
        if (dot > 0) {
            Object inner = get(r, field.substring(0, dot));
            if (inner instanceof JSONObject) {
                return get((JSONObject) inner, field.substring(dot + 1));
            }
        }
        return null;
    }

    static String str(JSONObject r, String field) {
        Object o = get(r, field);
        return o == null ? null : String.valueOf(o);
    }

    /**
     * The record's own spelling of field, or field itself when the record lacks it.
     */
    static String key(JSONObject r, String field) {
        if (r.containsKey(field)) {
            return field;
        }
        for (String k : r.keySet()) {
            if (k.equalsIgnoreCase(field)) {
                return k;
            }
        }
        return field;
    }

    /** Sets field under r's spelling; a record the app sent with two spellings (ChargeActivity: addValue, addvalue) keeps them alike. */
    static void set(JSONObject r, String field, Object value) {
        for (String k : new ArrayList<>(r.keySet())) {
            if (k.equalsIgnoreCase(field)) {
                r.put(k, value);
            }
        }
        r.put(key(r, field), value);
    }

    /**
     * Copies every field of changes into r, under r's spelling of the name.
     */
    static void merge(JSONObject r, Map<String, Object> changes) {
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            if (e.getKey().equalsIgnoreCase("id")) {
                continue;
            }
            set(r, e.getKey(), e.getValue());
        }
    }

    static int intOf(Object o, int fallback) {
        Double d = Criteria.number(o);
        return d == null ? fallback : d.intValue();
    }

    static JSONObject copy(JSONObject r) {
        return JSON.parseObject(r.toJSONString());
    }

    /**
     * order is an OrderPair as JSON ({field, direction}, direction 1 = descending), a JSON array
     * of them, or "field:asc,field:desc". Records equal in every field keep the order of their ids, the later
     * record first where the last field is descending (two made in the same millisecond, newest first).
     */
    static Comparator<JSONObject> order(String order) {
        Comparator<JSONObject> byId = Comparator.comparingInt(r -> intOf(get(r, "id"), 0));
        if (order == null || order.trim().isEmpty()) {
            return byId;
        }
        List<Object[]> pairs = new ArrayList<>();
        String t = order.trim();
        if (t.startsWith("{")) {
            JSONObject o = JSON.parseObject(t);
            pairs.add(new Object[]{o.getString("field"), o.getIntValue("direction")});
        } else if (t.startsWith("[")) {
            JSONArray a = JSON.parseArray(t);
            for (int i = 0; i < a.size(); i++) {
                JSONObject o = a.getJSONObject(i);
                pairs.add(new Object[]{o.getString("field"), o.getIntValue("direction")});
            }
        } else {
            for (String p : t.split(",")) {
                String[] s = p.split(":");
                pairs.add(new Object[]{s[0].trim(), s.length > 1 && s[1].trim().equals("asc") ? 0 : 1});
            }
        }
        Comparator<JSONObject> c = null;
        boolean descending = false;
        for (Object[] p : pairs) {
            String field = (String) p[0];
            Comparator<JSONObject> one = (a, b) -> Criteria.compare(get(a, field), get(b, field));
            descending = (Integer) p[1] == 1;
            if (descending) {
                one = one.reversed();
            }
            c = c == null ? one : c.thenComparing(one);
        }
        return c == null ? byId : c.thenComparing(descending ? byId.reversed() : byId);
    }
}
