// Stand-in for the backend's audit, statistics and log query services: every figure is computed from the stored records.
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Records read: "consume" (Consume as consume/create.do stores it, with its consumeDetail list of ConsumeDetail),
 * "customerlog" (member activity logs: action or type, customerId, money, bonus, debt, paymentId; answered as the
 * app's SecureLog with customer, fee1 money, fee4 bonus, fee5 debt), "customer" (Customer with grade, money, bonus, owCharge, owConsume, vdate), "balance"
 * (Balance), "employee". The period asked is start/end (millis) or month (yyyyMM, from 03:00 on the store's month start
 * day (sdate) to that day of the next month); records count by their cdate.
 */
final class ReportHandlers {

    private static final String[] ACTIONS = {"OPEN", "LOSS", "UNLOSS", "CHANGE", "CONSUME", "RECHARGE", "PASSWORD",
            "GRADE", "TRANSFERIN", "TRANSFEROUT", "RESETPASSWORD", "DELETE", "EDITCONSUME", "DELETECONSUME", "UNRECHARGE",
            "TURNQUEUE", "TERM", "FROZEN", "UNFROZEN", "EDITRECHARGE", "CREATE", "BACKCHARGE", "BACKCONSUME", "RESETPOINTS",
            "SELL", "DELETESELL", "POINTS", "ORDER_PAY", "ORDER_REFUND", "SIGNPOINTS", "MEMBERSHIP", "EDITSUPPLY",
            "REPAYCHARGE", "REPAYCONSUME", "CUSTOMER_UPDATE", "RECOVERY", "OLDCARD"};

    private ReportHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/audit2/querybusinessaudit.do", ReportHandlers::business);
        h.put("api/audit2/queryemployeeaudit.do", (s, p) -> FinanceHandlers.pay(s, p, employees(s, p)));
        // Each employee who served in the period, without the store's total.
        h.put("api/query/queryallemployeelist.do", (s, p) -> {
            JSONObject r = (JSONObject) employees(s, p);
            List<?> items = (List<?>) r.get("items");
            items.remove(0);
            items.removeIf(x -> ((JSONObject) x).getFloatValue("totalSalary") == 0 && ((JSONObject) x).size() <= 2);
            r.getJSONObject("page").put("total", items.size());
            return r;
        });
        h.put("api/query/querycustomeraudit.do", ReportHandlers::customers);
        h.put("api/query/querycashierstat.do", ReportHandlers::cashiers);
        h.put("api/audit2/rankdaily.do", (s, p) -> rank(s, p, d -> day(time(d.consume))));
        h.put("api/audit2/rankemployee.do", (s, p) -> rank(s, p, d -> Records.str(d.detail, "ename")));
        h.put("api/audit2/rankcustomer.do", ReportHandlers::rankCustomers);
        // Member activity logs are the "customerlog" records, read as the app's SecureLog.
        h.put("api/query/querylist.do", (s, p) -> {
            Predicate<JSONObject> test = Server.criteria(actionsAsOrdinals(p.get("criteria")));
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject l : memberLogs(s, inStore(p))) {
                if (test.test(l)) {
                    items.add(l);
                }
            }
            items.sort(Records.order(p.get("order")));
            return Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
        });
        // Consumption records; paymentid narrows them to the checkouts paid (in part) with that payment.
        h.put("api/consume/querylist.do", (s, p) -> {
            Predicate<JSONObject> test = inStore(p).and(Server.criteria(p.get("criteria")));
            if (p.get("paymentid") != null) {
                int pay = Server.intParam(p, "paymentid");
                test = test.and(c -> Records.intOf(Records.get(c, "majorPaymentId"), 0) == pay
                        || num(c, "secondaryPaymentValue") > 0 && Records.intOf(Records.get(c, "secondaryPaymentId"), 0) == pay);
            }
            List<JSONObject> items = s.db.all("consume", test);
            items.sort(Records.order(p.get("order")));
            // page one of the fast-checkout records (temperory = 1) starts with the period's totals (id 0)
            if (!items.isEmpty() && Server.intParam(p, "page") == 1 && String.valueOf(p.get("criteria")).matches("(?s).*temperory\\s*=\\s*1\\b.*")) {
                JSONObject total = new JSONObject(true);
                total.put("id", 0);
                total.put("temperory", 1);
                for (JSONObject c : items) {
                    for (String f : new String[]{"shouldPay", "realPay", "majorPaymentValue", "secondaryPaymentValue"}) {
                        add(total, f, num(c, f));
                    }
                }
                items.add(0, total);
            }
            // an empty list is answered as the app's list-empty code
            return items.isEmpty() ? Server.resp(9004, "没有相关的消费记录") : Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
        });
        h.put("api/query/queryservicelist.do", ReportHandlers::services);
        h.put("api/query/queryworklist.do", (s, p) -> Server.page(workLines(s, p), p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功"));
        h.put("api/knsale/querylist.do", ReportHandlers::serviceCommissions);
        h.put("api/expense/queryselllist.do", ReportHandlers::sales);
        h.put("api/query/queryemployeesellgroup.do", ReportHandlers::sellCommissions);
        h.put("api/balance/querylist.do", ReportHandlers::balances);
        h.put("api/query/queryworksummarylist.do", ReportHandlers::workSummary);
        h.put("api/excel/servicecountstat.do", ReportHandlers::serviceCounts);
        h.put("api/excel/servicestat.do", ReportHandlers::serviceStat);
        h.put("api/excel/cashierallstat.do", ReportHandlers::cashierTakings);
        h.put("api/excel/customerstat.do", ReportHandlers::memberActivity);
        h.put("api/audit2/queryemployeerecommendcardaudit.do", ReportHandlers::commissionAudit);
        h.put("api/commission/updaterecharge.do", ReportHandlers::updateRechargeCommissions);
        h.put("api/balance/create.do", ReportHandlers::createBalance);
        h.put("api/balance/querysummarylist.do", ReportHandlers::balanceSummary);
        h.put("api/cashier/querycashierlist.do", ReportHandlers::shiftLogs);
        // an add/subtract item of one month is dated by the "month" (yyyyMMdd) the app sends beside it
        for (String verb : new String[]{"create", "update"}) {
            Server.Handler prev = h.get("api/addminus/" + verb + ".do");
            h.put("api/addminus/" + verb + ".do", (s, p) -> {
                Object r = prev != null ? prev.handle(s, p) : s.generic("api/addminus/" + verb + ".do", p);
                JSONObject x = r instanceof JSONObject ? ((JSONObject) r).getJSONObject("object") : null;
                if (x != null && p.get("month") != null && p.get("month").matches("\\d{8}")) {
                    java.time.LocalDate d = java.time.LocalDate.parse(p.get("month"), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
                    Records.set(x, "cdate", d.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
                }
                if (x != null && Records.get(x, "udate") == null) {
                    Records.set(x, "udate", System.currentTimeMillis());
                }
                return r;
            });
        }
        h.put("api/addminus/querylist.do", ReportHandlers::addMinusItems);
        h.put("api/cashier/query.do", (s, p) -> {
            int id = Server.intParam(p, "id");
            for (JSONObject l : memberLogs(s, r -> Records.intOf(r.get("id"), -1) == id)) {
                return Server.data(l, "查询成功");
            }
            return Server.resp(9004, "没有这条记录");
        });
    }

    /** The hand-over, take, take-by and supply moves FinanceHandlers logged, read as the app's CashierLog (action = CashierAction ordinal). */
    static Object shiftLogs(Server s, Map<String, String> p) {
        List<String> types = java.util.Arrays.asList("duty", "take", "takeby", "supply");
        Predicate<JSONObject> test = Server.criteria(p.get("criteria"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject l : s.db.all("cashierlog", inStore(p))) {
            JSONObject x = new JSONObject(true);
            x.put("id", l.get("id"));
            x.put("storeId", l.get("storeId"));
            x.put("action", types.indexOf(Records.str(l, "type")));
            x.put("employeeId", l.get("employeeId"));
            x.put("name", personName(s, p, Records.intOf(l.get("employeeId"), -1)));
            JSONObject operator = new JSONObject(true);
            operator.put("id", l.get("dutyId"));
            operator.put("name", personName(s, p, Records.intOf(l.get("dutyId"), -1)));
            operator.put("item", operator.get("name"));
            x.put("operator", operator);
            x.put("cash", l.get("money"));
            x.put("cash1", l.get("dutyCash"));
            x.put("cash2", l.get("otherCash"));
            x.put("remark", l.get("remark"));
            x.put("cdate", l.get("cdate"));
            if (test.test(x)) {
                items.add(x);
            }
        }
        items.sort(Records.order(p.get("order")));
        return Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
    }

    /**
     * Add/subtract items: all of them with "all", else those of the month (yyyyMM) asked: the single-month ones dated in
     * it, the monthly ones made by its end (AddMinusType ordinals: 0 and 3 are monthly); criteria narrow them as ever.
     */
    static Object addMinusItems(Server s, Map<String, String> p) {
        String month = p.get("month");
        Predicate<JSONObject> test = inStore(p).and(Server.criteria(p.get("criteria")));
        if (p.get("all") == null && month != null && month.matches("\\d{6}")) {
            test = test.and(r -> {
                String made = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.ENGLISH).format(new java.util.Date(time(r)));
                int type = Records.intOf(Records.get(r, "type"), -1);
                return type == 0 || type == 3 ? made.compareTo(month) <= 0 : made.equals(month);
            });
        }
        List<JSONObject> items = s.db.all("addminus", test);
        items.sort(Records.order(p.get("order")));
        return Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
    }

    static String personName(Server s, Map<String, String> p, int id) {
        JSONObject boss = FinanceHandlers.boss(s, p, id);
        JSONObject e = boss != null ? boss : s.db.byId("employee", id);
        return e == null ? null : Records.str(e, "name");
    }

    /** The modules whose changes the store operation log keeps, in the order of the app's StoreActionEnum (its ordinal is the action). */
    private static final String[] LOGGED = {"addminus", "announcement", "applicant", "balance", "balanceitem", "bed",
            "chargeactivity", "commission", "employee", "grade", "loan", "paytype", "room", "service", "offer", "expense",
            "good", "vendor", "title", "token", "wxhactivity", "coupon", "employeepayroll"};

    /**
     * Runs a request; a create (type 0), update (1) or delete (2) of a logged module that succeeds leaves an
     * "actionlog" record (StoreActionEntity: action, type, content = the record's name, operatorName, cdate).
     */
    static Object logged(Server s, String route, Map<String, String> p, java.util.function.Supplier<Object> run) {
        String[] seg = route.split("/");
        int action = seg.length == 3 ? java.util.Arrays.asList(LOGGED).indexOf(seg[1].toLowerCase(Locale.ROOT)) : -1;
        String verb = action < 0 ? "" : seg[2].toLowerCase(Locale.ROOT);
        int type = verb.contains("sell") ? -1 : verb.startsWith("create") ? 0
                : verb.startsWith("update") || verb.startsWith("modify") ? 1 : verb.startsWith("delete") ? 2 : -1;
        int[] counts = new int[STAMPED.length];
        for (int i = 0; i < STAMPED.length; i++) {
            counts[i] = s.db.table(STAMPED[i]).size();
        }
        JSONObject before = type == 2 && p.get("id") != null ? s.db.byId(seg[1].toLowerCase(Locale.ROOT), Server.intParam(p, "id")) : null;
        String content = before == null ? null : recordName(before);
        Object answer = run.get();
        for (int i = 0; i < STAMPED.length; i++) {
            List<JSONObject> rows = s.db.table(STAMPED[i]);
            for (JSONObject r : rows.subList(Math.min(counts[i], rows.size()), rows.size())) {
                stampOperator(s, p, r);
            }
        }
        if (type < 0 || !(answer instanceof JSONObject) || ((JSONObject) answer).getIntValue("code") != 200) {
            return answer;
        }
        Object made = ((JSONObject) answer).get("object");
        if (content == null && made instanceof JSONObject) {
            content = recordName((JSONObject) made);
        }
        JSONObject operator = s.accountByToken(p);
        JSONObject log = new JSONObject(true);
        log.put("storeId", Server.intParam(p, "storeid"));
        log.put("action", action);
        log.put("type", type);
        log.put("content", content);
        log.put("operatorName", operator == null ? null : Records.str(operator, "name"));
        log.put("cdate", System.currentTimeMillis());
        s.db.insert("actionlog", log);
        return answer;
    }

    /** Records that carry the operator who made them (operatorId, operator, oname), the one the request's token names (the app sends operatorId 0). */
    private static final String[] STAMPED = {"customerlog", "consume", "balance", "expense"};

    static void stampOperator(Server s, Map<String, String> p, JSONObject r) {
        JSONObject account = s.accountByToken(p);
        if (account == null || Records.intOf(Records.get(r, "operatorId"), 0) > 0) {
            return;
        }
        // an employee's own account acts as that employee; the boss as the store's owner (its account)
        int accountId = account.getIntValue("id");
        JSONObject employee = s.db.first("employee", e -> Records.intOf(Records.get(e, "accountId"), -1) == accountId);
        JSONObject o = new JSONObject(true);
        o.put("id", employee != null ? employee.get("id") : accountId);
        o.put("name", employee != null ? Records.str(employee, "name") : Records.str(account, "name"));
        o.put("item", o.get("name"));
        r.put("operatorId", o.get("id"));
        r.putIfAbsent("oname", o.get("name"));
        if (Records.get(r, "operator") == null) {
            r.put("operator", o);
        }
    }

    /** balance/create.do: the record with its item (itemid) and the item's type. */
    static Object createBalance(Server s, Map<String, String> p) {
        Object answer = s.generic("api/balance/create.do", p);
        Object made = answer instanceof JSONObject ? ((JSONObject) answer).get("object") : null;
        JSONObject item = s.db.byId("balanceitem", Server.intParam(p, "itemid"));
        if (made instanceof JSONObject && item != null) {
            ((JSONObject) made).put("itemId", item.get("id"));
            ((JSONObject) made).put("balanceItem", item);
            ((JSONObject) made).put("type", Records.get(item, "type"));
        }
        return answer;
    }

    /** The balance records asked, each with its display text: the item's name, income or expense, money and remark. */
    static Object balances(Server s, Map<String, String> p) {
        Object answer = s.generic("api/balance/querylist.do", p);
        Object items = answer instanceof JSONObject ? ((JSONObject) answer).get("items") : null;
        if (items instanceof List) {
            List<JSONObject> shown = new ArrayList<>();
            for (Object o : (List<?>) items) {
                JSONObject b = Records.copy((JSONObject) o);
                Object item = Records.get(b, "balanceItem");
                b.put("item", (item instanceof JSONObject ? Records.str((JSONObject) item, "name") : "未分类") + "，"
                        + ("RECEIPT".equals(Records.str(b, "type")) ? "收入" : "支出") + CashierHandlers.yuan(num(b, "money")) + "元"
                        + (Records.str(b, "remark") == null || Records.str(b, "remark").isEmpty() ? "" : "，" + Records.str(b, "remark")));
                shown.add(b);
            }
            ((JSONObject) answer).put("items", shown);
        }
        return answer;
    }

    /** The period's balances summed per item: one Balance per item with the total money. */
    static Object balanceSummary(Server s, Map<String, String> p) {
        Map<Object, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject b : s.db.all("balance", inStore(p).and(Server.criteria(p.get("criteria"))))) {
            JSONObject x = groups.computeIfAbsent(Records.get(b, "itemId"), k -> {
                JSONObject g = new JSONObject(true);
                g.put("balanceItem", Records.get(b, "balanceItem"));
                g.put("type", Records.get(b, "type"));
                g.put("money", 0f);
                return g;
            });
            add(x, "money", num(b, "money"));
            Object item = Records.get(b, "balanceItem");
            x.put("item", (item instanceof JSONObject ? Records.str((JSONObject) item, "name") : "未分类") + "，"
                    + CashierHandlers.yuan(x.getFloatValue("money")) + "元");
        }
        List<JSONObject> items = new ArrayList<>(groups.values());
        return items.isEmpty() ? Server.resp(9004, "没有找到任何收支记录") : Server.page(items, -1, "查询成功");
    }

    static String recordName(JSONObject r) {
        for (String f : new String[]{"name", "title", "shopName"}) {
            if (Records.str(r, f) != null) {
                return Records.str(r, f);
            }
        }
        Object e = Records.get(r, "employee");
        return e instanceof JSONObject && Records.str((JSONObject) e, "name") != null ? Records.str((JSONObject) e, "name")
                : "编号" + r.get("id");
    }

    /** The name of a payment: cash -1, member card -2, else the store's payment record of that id. */
    static String paymentName(Server s, int id) {
        JSONObject pay = id < 0 ? null : s.db.byId("payment", id);
        return id == -1 ? "现金" : id == -2 ? "会员卡" : pay != null && Records.str(pay, "name") != null ? Records.str(pay, "name") : "支付方式" + id;
    }

    /**
     * A recharge or new card that sends referid ([employee ids]) and commission gives each of those employees a
     * "commission" record (Commission: refer, money, type CHARGE or CARD, secure = the member log with its operator).
     */
    static void commissions(Server s, Map<String, String> p, String type, JSONObject log) {
        float money = Criteria.number(p.get("commission")) == null ? 0f : Criteria.number(p.get("commission")).floatValue();
        if (p.get("referid") == null || money <= 0) {
            return;
        }
        for (Object id : JSONArray.parseArray(p.get("referid"))) {
            commission(s, p, type, log, Records.intOf(id, -1), money);
        }
    }

    static void commission(Server s, Map<String, String> p, String type, JSONObject log, int referId, float money) {
        JSONObject operator = s.accountByToken(p);
        int logId = Records.intOf(log.get("id"), -1);
        JSONObject secure = memberLogs(s, r -> Records.intOf(r.get("id"), -2) == logId).get(0);
        secure.put("paymentName", paymentName(s, Records.intOf(Records.get(log, "paymentId"), -1)));
        if (operator != null) {
            JSONObject o = new JSONObject(true);
            o.put("id", operator.get("id"));
            o.put("name", Records.str(operator, "name"));
            secure.put("operator", o);
        }
        JSONObject employee = s.db.byId("employee", referId);
        JSONObject refer = employee == null ? null : Records.copy(employee);
        if (refer != null && refer.get("item") == null) {
            refer.put("item", refer.get("name"));
        }
        JSONObject c = new JSONObject(true);
        c.put("storeId", Server.intParam(p, "storeid"));
        c.put("referId", referId);
        c.put("refer", refer);
        c.put("money", money);
        c.put("type", type);
        c.put("vs", "VALID");
        c.put("secureId", logId);
        c.put("secure", secure);
        c.put("cdate", log.get("cdate"));
        s.db.insert("commission", c);
    }

    /** The recharge log rechargeId's commissions become those of data ([{referId, money}]). */
    static Object updateRechargeCommissions(Server s, Map<String, String> p) {
        int logId = Records.intOf(p.get("rechargeId"), -1);
        JSONObject log = s.db.byId("customerlog", logId);
        if (log == null) {
            return Server.resp(9004, "充值记录不存在");
        }
        s.db.table("commission").removeIf(c -> Records.intOf(Records.get(c, "secureId"), -2) == logId);
        JSONArray data = JSONArray.parseArray(p.get("data") == null ? "[]" : p.get("data"));
        for (int i = 0; i < data.size(); i++) {
            commission(s, p, "CHARGE", log, Records.intOf(Records.get(data.getJSONObject(i), "referId"), -1),
                    num(data.getJSONObject(i), "money"));
        }
        return Server.resp(200, "修改成功");
    }

    /** Each employee's card and recharge commissions of the period (CommissionStatistic). */
    static Object commissionAudit(Server s, Map<String, String> p) {
        Map<Integer, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject c : within(s, "commission", p)) {
            int id = Records.intOf(Records.get(c, "referId"), 0);
            JSONObject x = groups.computeIfAbsent(id, k -> {
                JSONObject g = new JSONObject(true);
                g.put("employeeId", k);
                g.put("refId", k);
                JSONObject e = s.db.byId("employee", k);
                g.put("name", e == null ? "未知" : Records.str(e, "name"));
                return g;
            });
            String kind = "CARD".equals(Records.str(c, "type")) ? "card" : "charge";
            x.put(kind + "DeductCount", x.getIntValue(kind + "DeductCount") + 1);
            add(x, kind + "DeductSalary", num(c, "money"));
        }
        return Server.page(new ArrayList<>(groups.values()), -1, "查询成功");
    }

    /** Member logs as SecureLog: the action's name, the member, fee1 money, fee4 bonus, fee5 debt. */
    static List<JSONObject> memberLogs(Server s, Predicate<JSONObject> which) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : s.db.all("customerlog", which)) {
            JSONObject x = new JSONObject(true);
            x.putAll(l);
            String type = Records.str(l, "type");
            if (Records.get(l, "action") == null && type != null) {
                x.put("action", type.equals("charge") ? "RECHARGE" : type.equals("repay") ? "REPAYCHARGE" : type.toUpperCase(Locale.ROOT));
            }
            JSONObject customer = s.db.byId("customer", Records.intOf(Records.get(l, "customerId"), -1));
            if (customer != null) {
                x.put("customer", customer);
            }
            x.putIfAbsent("fee1", num(l, "money"));
            x.putIfAbsent("fee4", num(l, "bonus"));
            x.put("fee5", num(l, "debt"));
            x.put("fee3", num(l, "balance"));
            out.add(x);
        }
        return out;
    }

    // ------------------------------------------------------------------ period and records

    static long time(JSONObject r) {
        Object c = Records.get(r, "cdate");
        Double d = Criteria.number(c);
        if (d != null) {
            return d.longValue();
        }
        if (c != null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(String.valueOf(c)).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }
        return 0;
    }

    /** [from, to) of the request: start/end, else month yyyyMM, else all time. */
    static long[] period(Server s, Map<String, String> p) {
        if (p.get("start") != null && p.get("end") != null) {
            return new long[]{Long.parseLong(p.get("start")), Long.parseLong(p.get("end"))};
        }
        String m = p.get("month");
        if (m != null && m.matches("\\d{6}")) {
            Calendar c = Calendar.getInstance();
            c.clear();
            // a store's month starts on its sdate (day of month)
            JSONObject store = s.db.byId("store", Server.intParam(p, "storeid"));
            int sdate = store == null ? 1 : Math.max(1, Records.intOf(Records.get(store, "sdate"), 1));
            c.set(Integer.parseInt(m.substring(0, 4)), Integer.parseInt(m.substring(4)) - 1, sdate, 3, 0, 0);
            long from = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
            return new long[]{from, c.getTimeInMillis()};
        }
        return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
    }

    static Predicate<JSONObject> inStore(Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        return r -> storeId < 0 || Records.get(r, "storeId") == null
                || Records.intOf(Records.get(r, "storeId"), -1) == storeId;
    }

    static List<JSONObject> within(Server s, String table, Map<String, String> p) {
        long[] t = period(s, p);
        return s.db.all(table, inStore(p).and(r -> time(r) >= t[0] && time(r) < t[1]));
    }

    static float num(JSONObject r, String field) {
        Double d = Criteria.number(Records.get(r, field));
        return d == null ? 0f : d.floatValue();
    }

    /** The action of a log as its enum name (stored as a name or an ordinal). */
    static String action(JSONObject log) {
        Object a = Records.get(log, "action");
        Double d = Criteria.number(a);
        if (d != null) {
            return d.intValue() >= 0 && d.intValue() < ACTIONS.length ? ACTIONS[d.intValue()] : String.valueOf(d.intValue());
        }
        return a == null ? null : String.valueOf(a);
    }

    /** The app asks for actions by ordinal; logs stored with the enum name are matched by it too. */
    static String actionsAsOrdinals(String criteria) {
        if (criteria == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("action\\s*=\\s*(\\d+)").matcher(criteria);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            String name = i < ACTIONS.length ? ACTIONS[i] : m.group(1);
            m.appendReplacement(sb, "(action = " + i + " or action = '" + name + "')");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static List<JSONObject> details(JSONObject consume) {
        List<JSONObject> out = new ArrayList<>();
        Object d = Records.get(consume, "consumeDetail");
        if (d instanceof String) {
            d = com.alibaba.fastjson.JSON.parse((String) d);
        }
        if (d instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) d).size(); i++) {
                out.add(((JSONArray) d).getJSONObject(i));
            }
        }
        return out;
    }

    static float count(JSONObject detail) {
        return Records.get(detail, "serviceCount") == null ? 1f : num(detail, "serviceCount");
    }

    static String day(long t) {
        // A business day starts at 03:00.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new java.util.Date(t - 3 * 3600000L));
    }

    static void add(JSONObject o, String field, float v) {
        o.put(field, o.getFloatValue(field) + v);
    }

    // ------------------------------------------------------------------ business

    static Object business(Server s, Map<String, String> p) {
        JSONObject a = new JSONObject(true);
        Map<Integer, JSONObject> payments = new LinkedHashMap<>();
        Function<Integer, JSONObject> payment = id -> payments.computeIfAbsent(id, k -> {
            JSONObject x = new JSONObject(true);
            x.put("paymentId", k);
            x.put("name", k == -1 ? "现金" : k == -2 ? "会员卡" : "支付方式" + k);
            return x;
        });
        for (JSONObject c : within(s, "consume", p)) {
            add(a, "shouldPay", num(c, "shouldPay"));
            add(a, "realPay", num(c, "realPay"));
            add(a, "consumeOwe", num(c, "debt"));
            a.put("consumePayPoints", a.getIntValue("consumePayPoints") + (int) num(c, "pointPaymentValue"));
            int id = Records.intOf(Records.get(c, "majorPaymentId"), -1);
            JSONObject pay = payment.apply(id);
            if (Records.get(c, "majorPaymentName") != null) {
                pay.put("name", Records.str(c, "majorPaymentName"));
            }
            float major = Records.get(c, "majorPaymentValue") != null ? num(c, "majorPaymentValue") : num(c, "realPay");
            add(pay, "consume", major);
            add(pay, "total", major);
            add(pay, "realMoney", Records.get(c, "realMoney") != null ? num(c, "realMoney") : major);
            if (num(c, "secondaryPaymentValue") > 0) {
                JSONObject second = payment.apply(Records.intOf(Records.get(c, "secondaryPaymentId"), 0));
                if (Records.get(c, "secondaryPaymentName") != null) {
                    second.put("name", Records.str(c, "secondaryPaymentName"));
                }
                add(second, "secondaryConsume", num(c, "secondaryPaymentValue"));
                add(second, "total", num(c, "secondaryPaymentValue"));
            }
            for (JSONObject d : details(c)) {
                add(a, "serviceCount", count(d));
                add(a, "serviceHour", num(d, "hours"));
                add(a, "deduct", num(d, "fixDeduct"));
                String type = Records.str(d, "assignType");
                String key = type == null ? null : type.equals("APPOINT") ? "appointService" : type.equals("QUEUE") ? "queueService"
                        : type.equals("CONDITION") ? "conditionService" : type.equals("TEMP") ? "tempService"
                        : type.equals("ADD") ? "addService" : type.equals("ADDWORK") ? "addWork" : null;
                if (key != null) {
                    add(a, key + "Count", count(d));
                    add(a, key + "Hour", num(d, "hours"));
                }
            }
        }
        Map<String, Integer> actions = new LinkedHashMap<>();
        long[] t = period(s, p);
        for (JSONObject log : memberLogs(s, inStore(p).and(r -> time(r) >= t[0] && time(r) < t[1]))) {
            String action = action(log);
            if ("RECHARGE".equals(action)) {
                a.put("chargeCount", a.getIntValue("chargeCount") + 1);
                add(a, "chargeMoney", num(log, "fee1"));
                add(a, "chargeBonus", num(log, "fee4"));
                add(a, "chargeOwe", num(log, "fee5"));
                JSONObject pay = payment.apply(Records.intOf(Records.get(log, "paymentId"), -1));
                if (Records.get(log, "paymentName") != null) {
                    pay.put("name", Records.str(log, "paymentName"));
                }
                float paid = num(log, "fee1") - num(log, "fee5");
                add(pay, "charge", paid);
                add(pay, "total", paid);
            } else if (action != null) {
                actions.merge(action, 1, Integer::sum);
            }
        }
        JSONArray actionCount = new JSONArray();
        actions.forEach((k, v) -> {
            JSONObject x = new JSONObject(true);
            x.put("name", k);
            x.put("value", v);
            actionCount.add(x);
        });
        a.put("actionCount", actionCount);
        a.put("payments", new ArrayList<>(payments.values()));
        List<JSONObject> customers = within(s, "customer", p);
        a.put("newCustomerCount", customers.size());
        a.put("gradeCount", gradeCounts(customers));
        a.put("balances", within(s, "balance", p));
        for (String f : new String[]{"shouldPay", "realPay", "serviceCount", "serviceHour", "deduct"}) {
            a.putIfAbsent(f, 0);
        }
        return Server.data(a, "查询成功");
    }

    static String gradeName(JSONObject customer) {
        Object g = Records.get(customer, "grade");
        return g instanceof JSONObject ? Records.str((JSONObject) g, "name") : null;
    }

    static JSONArray gradeCounts(List<JSONObject> customers) {
        Map<String, Integer> byGrade = new LinkedHashMap<>();
        for (JSONObject c : customers) {
            if (gradeName(c) != null) {
                byGrade.merge(gradeName(c), 1, Integer::sum);
            }
        }
        JSONArray out = new JSONArray();
        byGrade.forEach((k, v) -> {
            JSONObject x = new JSONObject(true);
            x.put("name", k);
            x.put("value", v);
            out.add(x);
        });
        return out;
    }

    // ------------------------------------------------------------------ services

    /** The services of the checkouts that the criteria pick, one item per service: count, hours, takings. */
    static Object services(Server s, Map<String, String> p) {
        Map<String, JSONObject> byService = new LinkedHashMap<>();
        for (JSONObject c : s.db.all("consume", inStore(p).and(Server.criteria(p.get("criteria"))))) {
            for (JSONObject d : details(c)) {
                String name = Records.str(d, "sname");
                JSONObject x = byService.computeIfAbsent(name == null ? "未知" : name, k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("sname", k);
                    n.put("serviceId", Records.get(d, "serviceId"));
                    n.put("mainCate", Records.get(d, "mainCate") == null || Boolean.TRUE.equals(Records.get(d, "mainCate")));
                    return n;
                });
                add(x, "serviceCount", count(d));
                add(x, "hours", num(d, "hours"));
                add(x, "shouldPay", num(d, "shouldPay"));
                add(x, "realPay", num(d, "realPay"));
            }
        }
        return Server.page(new ArrayList<>(byService.values()), -1, "查询成功");
    }

    /** Each service of the period's checkouts: persons served (count), times, hours, takings and commission. */
    static Object serviceStat(Server s, Map<String, String> p) {
        Map<String, JSONObject> byService = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            for (JSONObject d : details(c)) {
                String name = Records.str(d, "sname");
                JSONObject x = byService.computeIfAbsent(name == null ? "未知" : name, k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("storeId", Server.intParam(p, "storeid"));
                    n.put("serviceId", Records.intOf(Records.get(d, "serviceId"), 0));
                    n.put("name", k);
                    n.put("count", 0);
                    return n;
                });
                x.put("count", x.getIntValue("count") + 1);
                add(x, "times", count(d));
                add(x, "hours", num(d, "hours"));
                add(x, "fixDeduct", num(d, "fixDeduct"));
                add(x, "shouldPay", num(d, "shouldPay"));
                add(x, "realPay", num(d, "realPay"));
                add(x, "realMoney", Records.get(d, "realMoney") != null ? num(d, "realMoney") : num(d, "realPay"));
            }
        }
        return Server.page(new ArrayList<>(byService.values()), -1, "查询成功");
    }

    /**
     * The service lines (ConsumeDetail) of the store's checkouts, each with its checkout's cdate, customerId, cname
     * and the store's name (shopName), that the criteria (on those fields, serviceId, employeeId ...) and employeeid
     * pick, in the order asked.
     */
    static List<JSONObject> workLines(Server s, Map<String, String> p) {
        JSONObject store = s.db.byId("store", Server.intParam(p, "storeid"));
        int only = p.get("employeeid") == null ? -1 : Server.intParam(p, "employeeid");
        Predicate<JSONObject> test = Server.criteria(p.get("criteria"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : s.db.all("consume", inStore(p))) {
            for (JSONObject d : details(c)) {
                JSONObject x = Records.copy(d);
                for (String f : new String[]{"cdate", "customerId", "cname", "storeId"}) {
                    x.put(f, Records.get(c, f));
                }
                x.put("consumeId", c.get("id"));
                x.put("shopName", store == null ? null : Records.str(store, "shopName"));
                x.remove("commonDescription"); // the app's list text, which it sends with the lines
                if (test.test(x) && (only < 0 || Records.intOf(Records.get(x, "employeeId"), -1) == only)) {
                    out.add(x);
                }
            }
        }
        out.sort(Records.order(p.get("order")));
        return out;
    }

    /** The service lines the criteria pick as service-sale commissions (RecommendDeductLogItem: deduct = the line's fixDeduct). */
    static Object serviceCommissions(Server s, Map<String, String> p) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject d : workLines(s, p)) {
            JSONObject x = new JSONObject(true);
            x.put("consumeId", d.get("consumeId"));
            x.put("serviceId", Records.get(d, "serviceId"));
            x.put("serviceName", Records.str(d, "sname"));
            x.put("serviceCount", count(d));
            x.put("shouldPay", num(d, "shouldPay"));
            x.put("realPay", num(d, "realPay"));
            x.put("realMoney", num(d, "realMoney"));
            x.put("deduct", num(d, "fixDeduct"));
            x.put("cdate", time(d));
            JSONObject e = s.db.byId("employee", Records.intOf(Records.get(d, "employeeId"), -1));
            if (e != null) {
                JSONObject employee = Records.copy(e);
                employee.putIfAbsent("item", employee.get("name"));
                x.put("employee", employee);
            }
            items.add(x);
        }
        return Server.page(items, -1, "查询成功");
    }

    /** The goods sales (expense records with goods lines) the criteria pick; employeeId keeps only that seller's lines. */
    static Object sales(Server s, Map<String, String> p) {
        int seller = p.get("employeeId") == null ? -1 : Server.intParam(p, "employeeId");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject e : s.db.all("expense", inStore(p).and(Server.criteria(p.get("criteria"))))) {
            JSONObject x = Records.copy(e);
            Object lines = Records.get(x, "supplyExpenses");
            if (lines instanceof JSONArray) {
                ((JSONArray) lines).removeIf(l -> seller >= 0 && Records.intOf(Records.get((JSONObject) l, "employeeId"), -1) != seller);
                for (Object l : (JSONArray) lines) {
                    ((JSONObject) l).putIfAbsent("cdate", Records.get(x, "cdate")); // a line is dated by its sale
                }
                if (!((JSONArray) lines).isEmpty()) {
                    items.add(x);
                }
            }
        }
        items.sort(Records.order(p.get("order")));
        return Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
    }

    /** Each seller's goods-sale commissions of the period (start/end): commission and goods count summed per employee. */
    static Object sellCommissions(Server s, Map<String, String> p) {
        Map<Integer, JSONObject> bySeller = new LinkedHashMap<>();
        for (JSONObject e : within(s, "expense", p)) {
            Object lines = Records.get(e, "supplyExpenses");
            for (Object o : lines instanceof JSONArray ? (JSONArray) lines : new JSONArray()) {
                JSONObject l = (JSONObject) o;
                int id = Records.intOf(Records.get(l, "employeeId"), 0);
                if (id <= 0) {
                    continue;
                }
                JSONObject x = bySeller.computeIfAbsent(id, k -> {
                    JSONObject employee = s.db.byId("employee", k);
                    JSONObject n = new JSONObject(true);
                    n.put("employeeId", k);
                    n.put("ename", employee == null ? Records.str(l, "ename") : Records.str(employee, "name"));
                    n.put("sn", employee == null ? null : Records.str(employee, "sn"));
                    n.put("goodCount", 0);
                    return n;
                });
                add(x, "commission", num(l, "commission"));
                x.put("goodCount", x.getIntValue("goodCount") + Records.intOf(Records.get(l, "goodCount"), 0));
            }
        }
        return Server.page(new ArrayList<>(bySeller.values()), -1, "查询成功");
    }

    /** Each service of the period's checkouts: count and hours by assign type (countAndHoursMap). */
    static Object serviceCounts(Server s, Map<String, String> p) {
        Map<String, JSONObject> byService = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            for (JSONObject d : details(c)) {
                String name = Records.str(d, "sname");
                JSONObject x = byService.computeIfAbsent(name == null ? "未知" : name, k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("serviceId", Records.intOf(Records.get(d, "serviceId"), 0));
                    n.put("sname", k);
                    n.put("countAndHoursMap", new JSONObject(true));
                    return n;
                });
                String type = Records.str(d, "assignType") == null ? "TEMP" : Records.str(d, "assignType");
                JSONObject item = x.getJSONObject("countAndHoursMap").getJSONObject(type);
                if (item == null) {
                    item = new JSONObject(true);
                    x.getJSONObject("countAndHoursMap").put(type, item);
                }
                add(item, "count", count(d));
                add(item, "hours", num(d, "hours"));
            }
        }
        return Server.page(new ArrayList<>(byService.values()), -1, "查询成功");
    }

    /** Each employee's work in the period (employeeid: that one's only), one item per employee and service. */
    static Object workSummary(Server s, Map<String, String> p) {
        int only = p.get("employeeid") == null ? -1 : Server.intParam(p, "employeeid");
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            for (JSONObject d : details(c)) {
                int id = Records.intOf(Records.get(d, "employeeId"), -1);
                JSONObject employee = s.db.byId("employee", id);
                if (employee == null || only >= 0 && id != only) {
                    continue;
                }
                JSONObject x = groups.computeIfAbsent(id + "/" + Records.str(d, "sname"), k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("serviceEmployee", employee);
                    n.put("sname", Records.str(d, "sname"));
                    n.put("serviceId", Records.get(d, "serviceId"));
                    return n;
                });
                add(x, "serviceCount", count(d));
                add(x, "hours", num(d, "hours"));
                add(x, "shouldPay", num(d, "shouldPay"));
                add(x, "realPay", num(d, "realPay"));
                add(x, "realMoney", Records.get(d, "realMoney") != null ? num(d, "realMoney") : num(d, "realPay"));
                add(x, "fixDeduct", num(d, "fixDeduct"));
            }
        }
        return Server.page(new ArrayList<>(groups.values()), -1, "查询成功");
    }

    // ------------------------------------------------------------------ employees

    static Object employees(Server s, Map<String, String> p) {
        Map<Integer, JSONObject> byEmployee = new LinkedHashMap<>();
        JSONObject store = s.db.byId("store", Server.intParam(p, "storeid"));
        for (JSONObject e : s.db.all("employee", inStore(p))) {
            JSONObject x = new JSONObject(true);
            x.put("shopName", store == null ? null : Records.str(store, "shopName"));
            x.put("employeeId", e.get("id"));
            x.put("name", Records.str(e, "name"));
            byEmployee.put(Records.intOf(e.get("id"), -1), x);
        }
        for (JSONObject c : within(s, "consume", p)) {
            for (JSONObject d : details(c)) {
                int id = Records.intOf(Records.get(d, "employeeId"), -1);
                JSONObject x = byEmployee.computeIfAbsent(id, k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("employeeId", k);
                    n.put("name", Records.str(d, "ename"));
                    return n;
                });
                String type = Records.str(d, "assignType");
                String key = type == null ? "temp" : type.equals("APPOINT") ? "appoint" : type.equals("QUEUE") ? "queue"
                        : type.equals("CONDITION") ? "condition" : type.equals("ADD") ? "add" : type.equals("ADDWORK") ? "addWork" : "temp";
                add(x, key + "Count", count(d));
                add(x, key + "Hour", num(d, "hours"));
                add(x, "deductSalary", num(d, "fixDeduct"));
                add(x, "totalSalary", num(d, "fixDeduct"));
            }
        }
        // The first item is the store's total over every employee.
        JSONObject total = new JSONObject(true);
        total.put("employeeId", 0);
        total.put("name", "全部员工");
        for (JSONObject x : byEmployee.values()) {
            for (Map.Entry<String, Object> e : x.entrySet()) {
                if (e.getValue() instanceof Number && !e.getKey().equals("employeeId")) {
                    add(total, e.getKey(), ((Number) e.getValue()).floatValue());
                }
            }
        }
        List<JSONObject> items = new ArrayList<>();
        items.add(total);
        items.addAll(byEmployee.values());
        return Server.page(items, -1, "查询成功");
    }

    // ------------------------------------------------------------------ members

    static Object customers(Server s, Map<String, String> p) {
        List<JSONObject> all = s.db.all("customer", inStore(p));
        long now = System.currentTimeMillis();
        JSONObject a = new JSONObject(true);
        a.put("count", all.size());
        float money = 0, bonus = 0, chargeOwe = 0, consumeOwe = 0;
        int persist = 0, expired = 0, soon = 0;
        Map<String, JSONObject> grades = new LinkedHashMap<>();
        for (JSONObject c : all) {
            money += num(c, "money");
            bonus += num(c, "bonus");
            chargeOwe += num(c, "owCharge");
            consumeOwe += num(c, "owConsume");
            Double v = Criteria.number(Records.get(c, "vdate"));
            if (v == null) {
                persist++;
            } else if (v < now) {
                expired++;
            } else if (v < now + 30L * 86400000L) {
                soon++;
            }
            Object g = Records.get(c, "grade");
            if (g instanceof JSONObject) {
                JSONObject grade = grades.computeIfAbsent(gradeName(c), k -> {
                    JSONObject x = new JSONObject(true);
                    x.put("name", k);
                    x.put("cardType", Records.get((JSONObject) g, "cardType"));
                    x.put("count", 0);
                    return x;
                });
                grade.put("count", grade.getIntValue("count") + 1);
            }
        }
        a.put("money", money);
        a.put("bonus", bonus);
        a.put("chargeOwe", chargeOwe);
        a.put("consumeOwe", consumeOwe);
        a.put("persistCount", persist);
        a.put("expiredCount", expired);
        a.put("aboutToExpiredCount", soon);
        a.put("gradeCount", gradeCounts(all));
        a.put("auditGrade", new ArrayList<>(grades.values()));
        return Server.data(a, "查询成功");
    }

    /** Each member active in the period: recharges, checkouts and goods bought, with the card's balance now. */
    static Object memberActivity(Server s, Map<String, String> p) {
        Map<Integer, JSONObject> byMember = new LinkedHashMap<>();
        Function<Object, JSONObject> member = id -> {
            JSONObject c = s.db.byId("customer", Records.intOf(id, -1));
            if (c == null) {
                return null;
            }
            return byMember.computeIfAbsent(Records.intOf(c.get("id"), -1), k -> {
                JSONObject x = new JSONObject(true);
                x.put("customerId", k);
                x.put("customerName", Records.str(c, "name"));
                x.put("serial", Records.str(c, "serial"));
                x.put("gradeName", gradeName(c));
                x.put("money", num(c, "money"));
                x.put("bonus", (int) num(c, "bonus"));
                return x;
            });
        };
        long[] t = period(s, p);
        for (JSONObject log : memberLogs(s, inStore(p).and(r -> time(r) >= t[0] && time(r) < t[1]))) {
            JSONObject x = "RECHARGE".equals(action(log)) ? member.apply(Records.get(log, "customerId")) : null;
            if (x != null) {
                x.put("rechargeCount", x.getIntValue("rechargeCount") + 1);
                add(x, "rechargeMoney", num(log, "fee1"));
                add(x, "rechargeBonus", num(log, "fee4"));
            }
        }
        String[][] kinds = {{"consume", "consumeCount", "consumeMoney"}, {"expense", "sellCount", "sellMoney"}};
        for (String[] kind : kinds) {
            for (JSONObject c : within(s, kind[0], p)) {
                JSONObject x = member.apply(Records.get(c, "customerId"));
                if (x != null) {
                    x.put(kind[1], x.getIntValue(kind[1]) + 1);
                    add(x, kind[2], num(c, "realPay"));
                }
            }
        }
        return Server.page(new ArrayList<>(byMember.values()), -1, "查询成功");
    }

    // ------------------------------------------------------------------ cashiers

    static Object cashiers(Server s, Map<String, String> p) {
        Map<String, JSONObject> byOperator = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            String name = Records.str(c, "oname");
            JSONObject x = byOperator.computeIfAbsent(name == null ? "未知" : name, k -> {
                JSONObject n = new JSONObject(true);
                n.put("operatorName", k);
                n.put("serviceCount", 0);
                return n;
            });
            add(x, "serviceCount", 1);
        }
        return Server.page(new ArrayList<>(byOperator.values()), -1, "查询成功");
    }

    /** Money each cashier took in the period (month, or start/end) by payment, from the checkouts. */
    static Object cashierTakings(Server s, Map<String, String> p) {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            String operator = Records.str(c, "oname") == null ? "未知" : Records.str(c, "oname");
            int operatorId = Records.intOf(Records.get(c, "operatorId"), 0);
            String[][] parts = {{"majorPaymentId", "majorPaymentName", "majorPaymentValue"},
                    {"secondaryPaymentId", "secondaryPaymentName", "secondaryPaymentValue"}};
            for (String[] part : parts) {
                float money = num(c, part[2]);
                if (money <= 0) {
                    continue;
                }
                int pay = Records.intOf(Records.get(c, part[0]), 0);
                JSONObject x = groups.computeIfAbsent(operator + "/" + pay, k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("operatorId", operatorId);
                    n.put("operatorName", operator);
                    n.put("paymentId", pay);
                    n.put("paymentName", Records.str(c, part[1]) != null ? Records.str(c, part[1])
                            : pay == -1 ? "现金" : pay == -2 ? "会员卡" : "支付方式" + pay);
                    n.put("money", 0f);
                    return n;
                });
                add(x, "money", money);
            }
        }
        return Server.page(new ArrayList<>(groups.values()), -1, "查询成功");
    }

    // ------------------------------------------------------------------ rankings

    static final class Served {
        final JSONObject consume;
        final JSONObject detail;

        Served(JSONObject consume, JSONObject detail) {
            this.consume = consume;
            this.detail = detail;
        }
    }

    static int month(Map<String, String> p) {
        return Records.intOf(p.get("month"), 0);
    }

    static boolean descending(Map<String, String> p, String field) {
        String o = p.get("order");
        return o != null && o.contains("\"" + field + "\"");
    }

    /** Service count and hours grouped by key (a day, an employee's name) over the month's consume details. */
    static Object rank(Server s, Map<String, String> p, Function<Served, String> key) {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            for (JSONObject d : details(c)) {
                String k = key.apply(new Served(c, d));
                JSONObject x = groups.computeIfAbsent(k == null ? "未知" : k, n -> {
                    JSONObject g = new JSONObject(true);
                    g.put("storeId", Server.intParam(p, "storeid"));
                    g.put("month", month(p));
                    g.put("name", n);
                    g.put("serviceCount", 0f);
                    g.put("serviceHour", 0f);
                    return g;
                });
                add(x, "serviceCount", count(d));
                add(x, "serviceHour", num(d, "hours"));
            }
        }
        String field = descending(p, "hours") ? "serviceHour" : "serviceCount";
        List<JSONObject> items = new ArrayList<>(groups.values());
        items.sort(Comparator.comparingDouble((JSONObject x) -> x.getFloatValue(field)).reversed());
        return Server.page(items, -1, "查询成功");
    }

    /** Members ranked by their consumes in the month: count ("times") or money paid ("cost"). */
    static Object rankCustomers(Server s, Map<String, String> p) {
        Map<Integer, JSONObject> groups = new LinkedHashMap<>();
        for (JSONObject c : within(s, "consume", p)) {
            int id = Records.intOf(Records.get(c, "customerId"), 0);
            if (id <= 0) {
                continue;
            }
            JSONObject x = groups.computeIfAbsent(id, n -> {
                JSONObject g = new JSONObject(true);
                g.put("storeId", Server.intParam(p, "storeid"));
                g.put("month", month(p));
                JSONObject customer = s.db.byId("customer", n);
                g.put("name", customer != null ? Records.str(customer, "name") : Records.str(c, "cname"));
                g.put("money", 0f);
                g.put("count", 0);
                return g;
            });
            add(x, "money", num(c, "realPay"));
            x.put("count", x.getIntValue("count") + 1);
        }
        String field = descending(p, "cost") ? "money" : "count";
        List<JSONObject> items = new ArrayList<>(groups.values());
        items.sort(Comparator.comparingDouble((JSONObject x) -> x.getFloatValue(field)).reversed());
        return Server.page(items, -1, "查询成功");
    }
}
