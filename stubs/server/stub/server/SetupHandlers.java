// Stand-in for the backend's store set-up endpoints: recovery of deleted records and clearing store data.
package stub.server;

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
        h.put("api/cleadata/clearaccount.do", (s, p) -> clear(s, p, "clearaccount"));
        h.put("api/cleadata/clearstore.do", (s, p) -> clear(s, p, "clearstore"));
        h.put("api/cleadata/clearconsume.do", (s, p) -> clear(s, p, "clearconsume"));
        h.put("api/cleadata/clearcustomer.do", (s, p) -> clear(s, p, "clearcustomer"));
    }

    /** Lets the account with this phone clear its data (the login's finance.clearData), as the backend grants it. */
    public static synchronized void allowClearData(Server s, String phone) {
        synchronized (s) {
            JSONObject a = s.account(phone);
            JSONObject finance = new JSONObject(true);
            finance.put("sms", a.getIntValue("leftSms"));
            finance.put("clearData", true);
            a.put("finance", finance);
        }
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

    private static boolean contains(String[] names, String name) {
        for (String x : names) {
            if (x.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
