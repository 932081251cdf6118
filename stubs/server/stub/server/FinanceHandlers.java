// Stand-in for the backend's cashier service: the takings each person on duty holds, shift hand-over, extraction and supply.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;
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
        h.put("api/employeePayRoll/send.do", FinanceHandlers::sendPay);
        h.put("api/employeePayRoll/update.do", FinanceHandlers::updatePay);
        h.put("api/employeePayRoll/querylist.do", (s, p) -> {
            int month = Server.intParam(p, "month");
            Integer only = p.get("employeeId") == null ? null : Server.intParam(p, "employeeId");
            List<JSONObject> items = s.db.all(PAYROLL, ReportHandlers.inStore(p).and(r -> Records.intOf(Records.get(r, "month"), 0) == month
                    && (only == null || Records.intOf(Records.get(r, "employee.id"), -1) == only)));
            items.sort(Comparator.comparingLong(ReportHandlers::time).reversed());
            return Server.data(items, "查询成功");
        });
    }

    /** Wage payments: the app's PayrollLog (employee, month, money in cents, paymentId, remark, cdate = pay time). */
    static final String PAYROLL = "employeepayroll";

    static Object sendPay(Server s, Map<String, String> p) {
        JSONObject employee = s.db.byId("employee", Server.intParam(p, "employeeId"));
        if (employee == null || Records.intOf(Records.get(employee, "storeId"), -1) != Server.intParam(p, "storeid")) {
            return Server.resp(9004, "没有这个员工");
        }
        int money = Server.intParam(p, "money");
        if (money <= 0) {
            return Server.resp(9002, "实发工资必须大于0");
        }
        JSONObject log = new JSONObject(true);
        log.put("storeId", Server.intParam(p, "storeid"));
        log.put("employee", Records.copy(employee));
        log.put("month", Server.intParam(p, "month"));
        log.put("money", money);
        log.put("paymentId", Server.intParam(p, "paymentid"));
        log.put("remark", p.get("remark"));
        log.put("cdate", p.get("payTime") == null ? null : Long.parseLong(p.get("payTime")));
        s.db.insert(PAYROLL, log);
        return Server.data(log, "发放成功");
    }

    static Object updatePay(Server s, Map<String, String> p) {
        JSONObject log = s.db.byId(PAYROLL, Server.intParam(p, "id"));
        if (log == null) {
            return Server.resp(9004, "发放记录不存在");
        }
        if (p.get("employeeId") != null) {
            JSONObject employee = s.db.byId("employee", Server.intParam(p, "employeeId"));
            if (employee == null) {
                return Server.resp(9004, "没有这个员工");
            }
            log.put("employee", Records.copy(employee));
        }
        if (p.get("money") != null && Server.intParam(p, "money") <= 0) {
            return Server.resp(9002, "实发工资必须大于0");
        }
        String[][] fields = {{"month", "month"}, {"money", "money"}, {"paymentid", "paymentId"}};
        for (String[] f : fields) {
            if (p.get(f[0]) != null) {
                log.put(f[1], Server.intParam(p, f[0]));
            }
        }
        if (p.get("remark") != null) {
            log.put("remark", p.get("remark"));
        }
        log.put("cdate", Long.parseLong(p.get("payTime")));
        return Server.data(log, "修改成功");
    }

    /**
     * The employee audit of a month (ReportHandlers answers it through this) carries each one's pay: base pay (the
     * title's salary), card and recharge commissions, prepayments ("loan") and wages already paid; totalSalary is what
     * is still to pay.
     * Adds each employee's pay of the month asked to the audit items; the first item (employee 0) sums them. */
    static Object pay(Server s, Map<String, String> p, Object answer) {
        if (!(answer instanceof JSONObject) || !(((JSONObject) answer).get("items") instanceof List)) {
            return answer;
        }
        List<?> items = (List<?>) ((JSONObject) answer).get("items");
        int month = Server.intParam(p, "month");
        JSONObject total = null;
        String[] sums = {"baseSalary", "cardDeductSalary", "chargeDeductSalary", "loan", "paidSalary", "totalSalary",
                "addSalary", "minusSalary"};
        for (Object o : items) {
            JSONObject x = (JSONObject) o;
            int id = x.getIntValue("employeeId");
            if (id == 0) {
                total = x;
                continue;
            }
            x.put("refId", id);
            JSONObject employee = s.db.byId("employee", id);
            Object title = employee == null ? null : Records.get(employee, "title");
            JSONObject stored = title instanceof JSONObject ? s.db.byId("title", Records.intOf(Records.get((JSONObject) title, "id"), -1)) : null;
            x.put("baseSalary", stored != null ? ReportHandlers.num(stored, "salary")
                    : title instanceof JSONObject ? ReportHandlers.num((JSONObject) title, "salary") : 0f);
            float card = 0, charge = 0;
            for (JSONObject c : ReportHandlers.within(s, "commission", p)) {
                if (Records.intOf(Records.get(c, "referId"), -1) == id) {
                    if ("CARD".equals(Records.str(c, "type"))) {
                        card += ReportHandlers.num(c, "money");
                    } else {
                        charge += ReportHandlers.num(c, "money");
                    }
                }
            }
            x.put("cardDeductSalary", card);
            x.put("chargeDeductSalary", charge);
            float loan = 0;
            for (JSONObject l : s.db.all("loan", ReportHandlers.inStore(p).and(r -> Records.intOf(Records.get(r, "month"), 0) == month
                    && Records.intOf(Records.get(r, "employee.id"), -1) == id))) {
                loan += ReportHandlers.num(l, "money");
            }
            x.put("loan", loan);
            float paid = 0;
            for (JSONObject l : s.db.all(PAYROLL, ReportHandlers.inStore(p).and(r -> Records.intOf(Records.get(r, "month"), 0) == month
                    && Records.intOf(Records.get(r, "employee.id"), -1) == id))) {
                paid += ReportHandlers.num(l, "money") / 100f;
            }
            x.put("paidSalary", paid);
            x.put("totalSalary", x.getFloatValue("baseSalary") + x.getFloatValue("deductSalary") + x.getFloatValue("sale")
                    + x.getFloatValue("sellDeductSalary") + card + charge + x.getFloatValue("addSalary")
                    - Math.abs(x.getFloatValue("minusSalary")) - loan - paid);
        }
        if (total != null) {
            JSONObject store = store(s, p);
            total.put("shopName", store == null ? null : Records.str(store, "shopName"));
            for (String f : sums) {
                float sum = 0;
                for (Object o : items) {
                    if (o != total) {
                        sum += ((JSONObject) o).getFloatValue(f);
                    }
                }
                total.put(f, sum);
            }
        }
        return answer;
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
        // who was on duty and what each side holds after the move, for the shift log (cashier/querycashierlist.do)
        log.put("dutyId", duty == store(s, p) ? Records.get(duty, "ownerId") : duty.get("id"));
        log.put("dutyCash", cash(duty));
        log.put("otherCash", cash(other));
        s.db.insert("cashierlog", log);
        return Server.data(log, "操作成功");
    }
}
