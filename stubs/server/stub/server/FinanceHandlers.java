// Stand-in for the backend's cashier service: the takings each person on duty holds, shift hand-over, extraction and supply.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The takings an employee holds are the "cash" field of its employee record; the boss's (the app sends the store's
 * ownerId as the boss's employee id) are the "cash" field of the store record. Every movement is logged in table
 * "cashierlog" (storeId, type duty|take|supply|takeby, fromId, toId, money, remark). Passwords arrive as the app's MD5
 * form and are checked against the person's account: the boss's own, an employee's bound one.
 */
final class FinanceHandlers {

    private FinanceHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        Server.Handler employeeQuery = h.get("api/employee/query.do");
        h.put("api/employee/query.do", (s, p) -> {
            JSONObject boss = boss(s, p, Server.intParam(p, "id"));
            if (boss != null) {
                return Server.data(boss, "获取成功");
            }
            return employeeQuery != null ? employeeQuery.handle(s, p) : s.generic("api/employee/query.do", p);
        });
        h.put("api/cashier/duty.do", (s, p) -> move(s, p, "duty"));
        h.put("api/cashier/take.do", (s, p) -> move(s, p, "take"));
        h.put("api/cashier/supply.do", (s, p) -> move(s, p, "supply"));
        h.put("api/cashier/takeby.do", (s, p) -> move(s, p, "takeby"));
    }

    static JSONObject store(Server s, Map<String, String> p) {
        return s.db.byId("store", Server.intParam(p, "storeid"));
    }

    /** The boss of the request's store as an employee (id = the store's ownerId), or null when id is not that. */
    static JSONObject boss(Server s, Map<String, String> p, int id) {
        JSONObject store = store(s, p);
        if (store == null || Records.intOf(Records.get(store, "ownerId"), -2) != id) {
            return null;
        }
        JSONObject a = s.db.byId("account", id);
        JSONObject e = new JSONObject(true);
        e.put("id", id);
        e.put("name", a == null ? "老板" : a.getString("name"));
        e.put("role", "BOSS");
        e.put("storeId", store.get("id"));
        e.put("cash", cash(store));
        return e;
    }

    static float cash(JSONObject holder) {
        Object c = Records.get(holder, "cash");
        return c == null ? 0f : Criteria.number(c).floatValue();
    }

    /** The record that holds a person's takings: the store for its boss, else the store's employee with that id. */
    static JSONObject holder(Server s, Map<String, String> p, int id) {
        JSONObject store = store(s, p);
        if (store == null) {
            return null;
        }
        if (Records.intOf(Records.get(store, "ownerId"), -2) == id) {
            return store;
        }
        JSONObject e = s.db.byId("employee", id);
        return e != null && Records.intOf(Records.get(e, "storeId"), -1) == Records.intOf(store.get("id"), -2) ? e : null;
    }

    /** The person on duty: the token's account as the store's boss or as one of its employees. */
    static JSONObject onDuty(Server s, Map<String, String> p) {
        JSONObject a = s.accountByToken(p);
        JSONObject store = store(s, p);
        if (a == null || store == null) {
            return null;
        }
        int accountId = a.getIntValue("id");
        if (Records.intOf(Records.get(store, "ownerId"), -2) == accountId) {
            return store;
        }
        return s.db.first("employee", e -> Records.intOf(Records.get(e, "accountId"), -1) == accountId
                && Records.intOf(Records.get(e, "storeId"), -1) == Records.intOf(store.get("id"), -2));
    }

    /** The MD5 password given is the one of the account behind holder (the boss's, or the employee's bound account). */
    static boolean passwordOf(Server s, JSONObject holder, Map<String, String> p) {
        int accountId = Records.get(holder, "shopName") != null
                ? Records.intOf(Records.get(holder, "ownerId"), -1) : Records.intOf(Records.get(holder, "accountId"), -1);
        JSONObject a = s.db.byId("account", accountId);
        return a != null && a.getString("password") != null && a.getString("password").equals(p.get("password"));
    }

    static Object move(Server s, Map<String, String> p, String type) {
        JSONObject duty = onDuty(s, p);
        if (duty == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject other = holder(s, p, Server.intParam(p, "employeeid"));
        if (other == null) {
            return Server.resp(9004, "没有这个员工");
        }
        Double m = Criteria.number(p.get("money"));
        float money = m == null ? -1 : m.floatValue();
        if (money < 0 || (type.equals("supply") && money == 0)) {
            return Server.resp(9002, "金额错误");
        }
        if (!type.equals("takeby") && !passwordOf(s, other, p)) {
            return Server.resp(9003, "密码错误");
        }
        JSONObject from = type.equals("supply") ? null : type.equals("takeby") ? other : duty;
        if (type.equals("takeby") && duty != store(s, p)) {
            return Server.resp(9002, "只有老板才能提取员工的营业款");
        }
        if (from != null && money > cash(from)) {
            return Server.resp(9002, "金额不能大于剩余营业款" + cash(from) + "元");
        }
        JSONObject to = type.equals("duty") ? other : type.equals("supply") ? duty : null;
        if (from != null) {
            Records.set(from, "cash", cash(from) - money);
        }
        if (to != null) {
            Records.set(to, "cash", cash(to) + money);
        }
        JSONObject log = new JSONObject(true);
        log.put("storeId", Server.intParam(p, "storeid"));
        log.put("type", type);
        log.put("fromId", from == null ? null : from.get("id"));
        log.put("toId", to == null ? null : to.get("id"));
        log.put("employeeId", Server.intParam(p, "employeeid"));
        log.put("money", money);
        log.put("remark", p.get("remark"));
        s.db.insert("cashierlog", log);
        return Server.data(log, "操作成功");
    }
}
