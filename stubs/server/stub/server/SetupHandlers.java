// Stand-in for the backend's store set-up endpoints: recovery of deleted records and clearing store data.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Deleted records stay in "MODULE.deleted" (Records.delete); querylist with valid=false lists them
 * and MODULE/recovery.do puts one back. cleadata/*.do removes records for good after checking the
 * SMS code sent to the account's phone.
 */
public final class SetupHandlers {

    private static final String[] RECOVERABLE = {"customer", "employee", "grade", "service", "paytype", "title"};
    /** Tables of the store's consumption records. */
    private static final String[] CONSUME = {"consume", "order", "cashier", "knsale", "queue", "queue2"};

    private SetupHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        for (String m : RECOVERABLE) {
            h.put("api/" + m + "/recovery.do", (s, p) -> recover(s, m, Server.intParam(p, "id")));
        }
        for (String m : new String[]{"service", "grade", "good"}) {
            h.put("api/" + m + "/create.do", (s, p) -> named(save(s, m, p, true)));
            h.put("api/" + m + "/update.do", (s, p) -> named(save(s, m, p, false)));
        }
        h.put("api/service/halfprice.do", (s, p) -> {
            JSONObject r = s.db.byId("service", Server.intParam(p, "id"));
            if (r == null) {
                return Server.resp(9004, "要修改的记录不存在");
            }
            Records.set(r, "halfPrice", p.get("price"));
            return Server.data(r, "更新成功");
        });
        // the services WeChat reservations leave out (ids, a JSON array): each of the store's services is hidden or not (hideInWechat)
        h.put("api/service/hideInWhat.do", (s, p) -> {
            List<Object> ids = JSON.parseArray(p.get("ids") == null ? "[]" : p.get("ids"));
            for (JSONObject r : s.db.all("service", ReportHandlers.inStore(p))) {
                Records.set(r, "hideInWechat", ids.contains(Records.intOf(r.get("id"), -1)));
            }
            return Server.resp(200, "保存成功");
        });
        h.put("api/grade/queryprice.do", (s, p) -> prices(s, p, "grade", "service"));
        h.put("api/service/queryprice.do", (s, p) -> prices(s, p, "service", "grade"));
        h.put("api/good/queryprice.do", (s, p) -> prices(s, p, "good", "grade"));
        h.put("api/title/merge.do", (s, p) -> merge(s, p, "title"));
        // the backend hands each listed record with its display text ("item"), the name where the app sets none
        for (String m : new String[]{"good", "employee", "grade", "service"}) {
            for (String verb : new String[]{"querylist", "querylistall"}) {
                h.put("api/" + m + "/" + verb + ".do", (s, p) -> named(s.generic("api/" + m + "/" + verb + ".do", p)));
            }
        }
        for (String verb : new String[]{"create", "update"}) {
            h.put("api/employee/" + verb + ".do", (s, p) -> named(s.generic("api/employee/" + verb + ".do", p)));
        }
        // a recharge offer is listed with its name and its detail text (the amounts), which the app shows after the card type
        for (String verb : new String[]{"querylist", "create", "update"}) {
            h.put("api/chargeactivity/" + verb + ".do", (s, p) -> offers(named(s.generic("api/chargeactivity/" + verb + ".do", p))));
        }
        h.put("api/chargeactivity/sort.do", SetupHandlers::sortOffers);
        // the backend keeps an add/subtract item's type as its number, which the app's criteria ask for
        for (String verb : new String[]{"create", "update"}) {
            h.put("api/addminus/" + verb + ".do", (s, p) -> {
                Object r = s.generic("api/addminus/" + verb + ".do", p);
                JSONObject x = r instanceof JSONObject ? ((JSONObject) r).getJSONObject("object") : null;
                Object type = x == null ? null : Records.get(x, "type");
                if (type instanceof String && !((String) type).matches("-?\\d+")) {
                    Records.set(x, "type", com.dm.mms.enumerate.AddMinusType.valueOf((String) type).ordinal());
                }
                return r;
            });
        }
        // a payment type the store makes is of the category the app reads for it: OTHERS
        h.put("api/paytype/create.do", (s, p) -> {
            Object r = s.generic("api/paytype/create.do", p);
            JSONObject x = r instanceof JSONObject ? ((JSONObject) r).getJSONObject("object") : null;
            if (x != null && Records.get(x, "category") == null) {
                Records.set(x, "category", "OTHERS");
            }
            return r;
        });
        h.put("api/expense/create.do", SetupHandlers::stockIn);
        h.put("api/expense/querystatus.do", SetupHandlers::stock);
        h.put("api/expense/update.do", SetupHandlers::stockInChange);
        h.put("api/cleadata/clearaccount.do", (s, p) -> clear(s, p, "clearaccount"));
        h.put("api/cleadata/clearstore.do", (s, p) -> clear(s, p, "clearstore"));
        h.put("api/cleadata/clearconsume.do", (s, p) -> clear(s, p, "clearconsume"));
        h.put("api/cleadata/clearcustomer.do", (s, p) -> clear(s, p, "clearcustomer"));
    }

    /** A new store's 非会员 card type: the walk-in prices, read-only (the app neither adds nor deletes it). */
    static void walkInGrade(Server s, int storeId) {
        JSONObject g = new JSONObject(true);
        g.put("name", "非会员");
        g.put("readonly", 1);
        g.put("cardType", "NORMAL");
        g.put("termType", "FOREVER");
        g.put("storeId", storeId);
        s.db.insert("grade", g);
    }

    /** The records of table in the server's newest store; for tests. */
    public static int inNewestStore(Server s, String table) {
        List<JSONObject> stores = s.db.table("store");
        int store = stores.get(stores.size() - 1).getIntValue("id");
        return s.db.all(table, r -> Records.intOf(Records.get(r, "storeId"), -1) == store).size();
    }

    /** A stock-in (purchase) of one good: the expense record of type BUY; the good's stock ("count") rises. */
    private static Object stockIn(Server s, Map<String, String> p) {
        JSONObject g = s.db.byId("good", Server.intParam(p, "goodid"));
        if (g == null || p.get("expense") == null) {
            return Server.resp(9004, "要采购的商品不存在");
        }
        JSONObject e = JSON.parseObject(p.get("expense"));
        e.remove("id");
        int n = Records.intOf(Records.get(e, "goodCount"), 0);
        e.put("type", "BUY");
        e.put("goodId", Records.get(g, "id"));
        e.put("gname", Records.get(g, "name"));
        Server.scopeToStore(e, Server.intParam(p, "storeid"));
        s.db.insert("expense", e);
        Records.set(g, "count", Records.intOf(Records.get(g, "count"), 0) + n);
        return Server.data(e, "采购成功");
    }

    /** A stock-in's change: the good's stock moves by as much as the stock-in's quantity (goodCount) changes. */
    private static Object stockInChange(Server s, Map<String, String> p) {
        JSONObject e = s.db.byId("expense", Server.intParam(p, "id"));
        int before = e == null ? 0 : Records.intOf(Records.get(e, "goodCount"), 0);
        Object answer = s.generic("api/expense/update.do", p);
        JSONObject g = e == null || !"BUY".equals(Records.str(e, "type")) ? null : s.db.byId("good", Records.intOf(Records.get(e, "goodId"), -1));
        if (g != null) {
            Records.set(g, "count", Records.intOf(Records.get(g, "count"), 0) + Records.intOf(Records.get(e, "goodCount"), 0) - before);
        }
        return answer;
    }

    /**
     * Per good stocked in this store: its stock now (goodCount, the good's "count"), how many were bought in all
     * (totalCount) and what they cost in all (price), from the store's BUY records.
     */
    private static Object stock(Server s, Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        Map<Integer, JSONObject> byGood = new java.util.LinkedHashMap<>();
        for (JSONObject e : s.db.all("expense", r -> "BUY".equals(Records.str(r, "type"))
                && (storeId < 0 || Records.intOf(Records.get(r, "storeId"), -1) == storeId))) {
            int good = Records.intOf(Records.get(e, "goodId"), -1);
            JSONObject g = s.db.byId("good", good);
            JSONObject x = byGood.computeIfAbsent(good, k -> {
                JSONObject o = new JSONObject(true);
                o.put("goodId", k);
                o.put("gname", g == null ? null : Records.get(g, "name"));
                o.put("goodCount", g == null ? 0 : Records.intOf(Records.get(g, "count"), 0));
                o.put("totalCount", 0);
                o.put("price", 0.0);
                return o;
            });
            x.put("totalCount", x.getIntValue("totalCount") + Records.intOf(Records.get(e, "goodCount"), 0));
            x.put("price", x.getDoubleValue("price") + Criteria.number(Records.get(e, "price")));
        }
        return Server.page(new ArrayList<>(byGood.values()), -1, "查询成功");
    }

    /** Lets the account with this phone clear its data (the login's finance.clearData), as the backend grants it. */
    public static synchronized void allowClearData(Server s, String phone) {
        synchronized (s) {
            JSONObject a = s.account(phone);
            JSONObject finance = a.get("finance") instanceof JSONObject ? a.getJSONObject("finance") : new JSONObject(true);
            finance.put("sms", a.getIntValue("leftSms"));
            finance.put("clearData", true);
            a.put("finance", finance);
        }
    }

    /**
     * A service or card type with its side fields: "price" (id of the other side to price) and "points" are
     * JSON maps kept as such; the record itself is the JSON field named like the module, or the plain fields.
     */
    private static Object save(Server s, String module, Map<String, String> p, boolean create) {
        JSONObject r;
        if (create) {
            r = p.containsKey(module) ? JSON.parseObject(p.get(module)) : new JSONObject(true);
            r.remove("id");
            Server.scopeToStore(r, Server.intParam(p, "storeid"));
        } else {
            r = s.db.byId(module, Server.intParam(p, "id"));
            if (r == null) {
                return Server.resp(9004, "要修改的记录不存在");
            }
            if (p.containsKey(module)) {
                JSONObject given = JSON.parseObject(p.get(module));
                given.remove("id");
                Records.merge(r, given);
            }
        }
        for (Map.Entry<String, Object> e : Server.fields(p, module).entrySet()) {
            String v = (String) e.getValue();
            if (e.getKey().equals(module) || e.getKey().equalsIgnoreCase("id")) {
                continue;
            }
            // the form's names of a card type's term kind and counts-card services, under the record's own names
            if (e.getKey().equals("field") || e.getKey().equals("once_infos")) {
                Records.set(r, e.getKey().equals("field") ? "termType" : "onceCardInfos", v);
                continue;
            }
            Records.set(r, e.getKey(), v != null && (v.startsWith("{") || v.startsWith("[")) ? JSON.parse(v) : v);
        }
        if (create) {
            s.db.insert(module, r);
        } else {
            r.put(Records.key(r, "udate"), System.currentTimeMillis());
        }
        return Server.data(r, create ? "创建成功" : "更新成功");
    }

    /**
     * Price rows {id, price, points, MODULE, OTHER}: for the record of module with the id asked, one per record of
     * the other table in the store (a card type's per service, a service's or good's per card type). The price is
     * either side's price map entry for the other, else 0.
     */
    private static Object prices(Server s, Map<String, String> p, String module, String other) {
        int storeId = Server.intParam(p, "storeid");
        Predicate<JSONObject> inStore = r -> storeId < 0 || Records.intOf(Records.get(r, "storeId"), storeId) == storeId;
        JSONObject one = s.db.byId(module, Server.intParam(p, "id"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject x : s.db.all(other, inStore)) {
            JSONObject sp = new JSONObject(true);
            sp.put("id", Records.get(x, "id"));
            sp.put("price", priceOf(one, x, "price"));
            sp.put("points", (int) priceOf(one, x, "points"));
            sp.put(module, shown(one));
            sp.put(other, shown(x));
            items.add(sp);
        }
        return Server.page(items, -1, "查询成功");
    }

    /**
     * Copies the records of module from the boss's other store sourceid into this store, leaving out those whose
     * name this store has already; answers this store's records.
     */
    private static Object merge(Server s, Map<String, String> p, String module) {
        JSONObject a = s.accountByToken(p);
        int storeId = Server.intParam(p, "storeid");
        int source = Server.intParam(p, "sourceid");
        JSONObject from = s.db.byId("store", source);
        if (a == null || from == null || source == storeId || Records.intOf(Records.get(from, "cloudId"), -1) != a.getIntValue("id")) {
            return Server.resp(9002, "只能从自己的其他门店拷贝");
        }
        Predicate<JSONObject> here = r -> Records.intOf(Records.get(r, "storeId"), -1) == storeId;
        for (JSONObject r : s.db.all(module, r -> Records.intOf(Records.get(r, "storeId"), -1) == source)) {
            String name = Records.str(r, "name");
            if (s.db.first(module, here.and(x -> name != null && name.equals(Records.str(x, "name")))) == null) {
                JSONObject c = Records.copy(r);
                c.remove("id");
                c.remove("cdate");
                Records.set(c, "storeId", storeId);
                s.db.insert(module, c);
            }
        }
        return named(Server.page(s.db.all(module, here), -1, "拷贝成功"));
    }

    private static double priceOf(JSONObject grade, JSONObject service, String field) {
        for (JSONObject[] pair : new JSONObject[][]{{grade, service}, {service, grade}}) {
            if (pair[0] != null && pair[1] != null && Records.get(pair[0], field) instanceof JSONObject) {
                Object v = ((JSONObject) Records.get(pair[0], field)).get(String.valueOf(Records.get(pair[1], "id")));
                if (v != null) {
                    return Criteria.number(v);
                }
            }
        }
        return 0;
    }

    private static Object recover(Server s, String module, int id) {
        JSONObject r = s.db.byId(module + ".deleted", id);
        if (r == null) {
            return Server.resp(9004, "要恢复的记录不存在");
        }
        s.db.table(module + ".deleted").remove(r);
        r.remove("ddate");
        s.db.table(module).add(r);
        s.log("recovered " + module + " " + id);
        return Server.resp(200, "恢复成功");
    }

    private static Object clear(Server s, Map<String, String> p, String what) {
        JSONObject a = s.accountByToken(p);
        if (a == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        if (!s.codeMatches(a.getString("login"), p.get("code"))) {
            return Server.resp(9013, "验证码错误");
        }
        int accountId = a.getIntValue("id");
        int storeId = Server.intParam(p, "storeid");
        JSONObject store = s.db.byId("store", storeId);
        if (store == null || Records.intOf(Records.get(store, "cloudId"), -1) != accountId) {
            return Server.resp(9002, "只能清除自己门店的数据");
        }
        List<Integer> stores = new ArrayList<>();
        if (what.equals("clearaccount")) {
            for (JSONObject x : s.db.all("store", x -> Records.intOf(Records.get(x, "cloudId"), -1) == accountId)) {
                stores.add(Records.intOf(Records.get(x, "id"), -1));
            }
        } else {
            stores.add(storeId);
        }
        Predicate<JSONObject> inStores = r -> stores.contains(Records.intOf(Records.get(r, "storeId"), -1));
        int n = 0;
        for (String table : new ArrayList<>(s.db.tableNames())) {
            String base = table.endsWith(".deleted") ? table.substring(0, table.length() - 8) : table;
            Predicate<JSONObject> gone;
            switch (what) {
                case "clearconsume":
                    gone = contains(CONSUME, base) ? inStores : r -> false;
                    break;
                case "clearcustomer":
                    gone = base.equals("customer") ? inStores
                            : inStores.and(r -> Records.get(r, "customerId") != null);
                    break;
                case "clearaccount":
                    gone = base.equals("op") ? r -> Records.intOf(Records.get(r, "cloudId"), -1) == accountId : inStores;
                    break;
                default:
                    gone = inStores;
                    break;
            }
            if (base.equals("store") || base.equals("account")) {
                continue;
            }
            List<JSONObject> t = s.db.table(table);
            int before = t.size();
            t.removeIf(gone);
            n += before - t.size();
        }
        s.log(what + " by " + a.getString("login") + ": " + n + " records removed");
        return Server.resp(200, "清除成功，共清除" + n + "条记录");
    }

    /** The answer with its record(s) carrying their display text "item" (the name) where they have none. */
    static Object named(Object answer) {
        return each(answer, SetupHandlers::shown);
    }

    /** The answer with its record ("object") and listed records ("items") each replaced by how(record). */
    static Object each(Object answer, java.util.function.UnaryOperator<JSONObject> how) {
        if (answer instanceof JSONObject && ((JSONObject) answer).get("object") instanceof JSONObject) {
            ((JSONObject) answer).put("object", how.apply(((JSONObject) answer).getJSONObject("object")));
        }
        if (answer instanceof JSONObject && ((JSONObject) answer).get("items") instanceof List) {
            List<JSONObject> shown = new ArrayList<>();
            for (Object o : (List<?>) ((JSONObject) answer).get("items")) {
                shown.add(how.apply((JSONObject) o));
            }
            ((JSONObject) answer).put("items", shown);
        }
        return answer;
    }

    /** A copy of the record with its display text "item", the name where it has none. */
    static JSONObject shown(JSONObject record) {
        JSONObject r = record == null ? null : Records.copy(record);
        if (r != null && r.get("item") == null && r.get("name") != null) {
            r.put("item", r.get("name"));
        }
        return r;
    }

    /** Each recharge offer of the answer with its detail text "description": the amount to pay and the amount given. */
    private static Object offers(Object answer) {
        List<JSONObject> shown = new ArrayList<>();
        if (answer instanceof JSONObject && ((JSONObject) answer).get("object") instanceof JSONObject) {
            shown.add(((JSONObject) answer).getJSONObject("object"));
        }
        if (answer instanceof JSONObject && ((JSONObject) answer).get("items") instanceof List) {
            for (Object o : (List<?>) ((JSONObject) answer).get("items")) {
                shown.add((JSONObject) o);
            }
        }
        for (JSONObject r : shown) {
            r.put("description", "充值" + amount(Records.get(r, "chargeValue")) + "元，赠送" + amount(Records.get(r, "addValue")) + "元");
        }
        return answer;
    }

    /** The offers' order the manager saves (ids, a JSON array): each one's priority, which the list is asked by, is its place. */
    private static Object sortOffers(Server s, Map<String, String> p) {
        List<JSONObject> offers = new ArrayList<>();
        for (Object id : JSON.parseArray(p.get("ids") == null ? "[]" : p.get("ids"))) {
            JSONObject r = s.db.byId("chargeactivity", Records.intOf(id, -1));
            if (r == null || Records.intOf(Records.get(r, "storeId"), -1) != Server.intParam(p, "storeid")) {
                return Server.resp(9004, "充值活动不存在");
            }
            offers.add(r);
        }
        for (int i = 0; i < offers.size(); i++) {
            Records.set(offers.get(i), "priority", i);
        }
        return Server.resp(200, "排序已保存");
    }

    private static String amount(Object v) {
        return new java.math.BigDecimal(String.valueOf(v == null ? 0 : Criteria.number(v))).stripTrailingZeros().toPlainString();
    }

    private static boolean contains(String[] names, String name) {
        for (String x : names) {
            if (x.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
