// Stand-in for the backend's audit, statistics and log query services: every figure is computed from the stored records.
package stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dm.mms.enumerate.PaymentType;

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
 * "customerlog" (member activity logs: action or type, customerId, money, bonus, debt, paymentId, onceCardInfos given; answered as the
 * app's SecureLog with customer, fee1 money, fee4 bonus, fee5 debt), "customer" (Customer with grade, money, bonus, owCharge, owConsume, vdate), "balance"
 * (Balance), "employee", "expense" (goods sales as expense/sell.do stores them, with their supplyExpenses lines),
 * "addminus" (add/subtract items). The period asked is start/end (millis) or month (yyyyMM, from 03:00 on the store's month start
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
        h.put("api/audit2/queryemployeeaudit.do", (s, p) -> FinanceHandlers.pay(s, p, withItems(s, p, (JSONObject) employees(s, p))));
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
            Predicate<JSONObject> test = Server.criteria(p.get("criteria"));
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
        h.put("api/query/queryemployeeworklist.do", ReportHandlers::employeeWorkLines);
        h.put("api/consume/querylistbyemployee.do", ReportHandlers::employeeConsumes);
        h.put("api/knsale/querylist.do", ReportHandlers::serviceCommissions);
        h.put("api/expense/queryselllist.do", ReportHandlers::sales);
        h.put("api/query/queryemployeesellgroup.do", ReportHandlers::sellCommissions);
        h.put("api/balance/querylist.do", ReportHandlers::balances);
        h.put("api/query/queryworksummarylist.do", ReportHandlers::workSummary);
        h.put("api/excel/servicecountstat.do", ReportHandlers::serviceCounts);
        h.put("api/excel/servicestat.do", ReportHandlers::serviceStat);
        h.put("api/excel/cashierallstat.do", (s, p) -> cashierTakings(s, p, false));
        h.put("api/excel/cashierstat.do", (s, p) -> cashierTakings(s, p, true));
        h.put("api/audit2/auditbusinessbyday.do", ReportHandlers::businessByDay);
        // the service lines of the period with their commission (SaleDeductItem)
        h.put("api/excel/salelog.do", (s, p) -> {
            long[] t = period(s, p);
            JSONObject r = (JSONObject) serviceCommissions(s, p);
            ((List<?>) r.get("items")).removeIf(x -> time((JSONObject) x) < t[0] || time((JSONObject) x) >= t[1]);
            r.getJSONObject("page").put("total", ((List<?>) r.get("items")).size());
            return r;
        });
        h.put("api/excel/goodstat.do", ReportHandlers::goodStat);
        h.put("api/excel/customerlog.do", ReportHandlers::memberLogDetail);
        h.put("api/query/querycustomerdatabystore.do", ReportHandlers::memberSpendingByStore);
        h.put("api/query/queryoncecardloglist.do", ReportHandlers::countsCardLogs);
        h.put("api/query/queryemployeeselllist.do", ReportHandlers::employeeSales);
        h.put("api/audit2/queryemployeesalary.do", ReportHandlers::employeeSalary);
        h.put("api/addminus/queryemployeeitems.do", (s, p) -> {
            List<JSONObject> items = employeeItems(s, p, Server.intParam(p, "employeeid"), "true".equals(p.get("add")));
            return items.isEmpty() ? Server.resp(9004, "没有记录") : Server.page(items, Server.intParam(p, "page"), "查询成功");
        });
        h.put("api/excel/customerstat.do", ReportHandlers::memberActivity);
        h.put("api/audit2/queryemployeerecommendcardaudit.do", ReportHandlers::commissionAudit);
        h.put("api/commission/updaterecharge.do", ReportHandlers::updateRechargeCommissions);
        // the card and recharge commissions; referid narrows them to that employee's own
        h.put("api/commission/querylist.do", (s, p) -> {
            Predicate<JSONObject> test = inStore(p).and(Server.criteria(p.get("criteria")));
            if (p.get("referid") != null) {
                int refer = Server.intParam(p, "referid");
                test = test.and(c -> Records.intOf(Records.get(c, "referId"), -1) == refer);
            }
            List<JSONObject> items = s.db.all("commission", test);
            items.sort(Records.order(p.get("order")));
            return items.isEmpty() ? Server.resp(9004, "没有相关的提成记录") : Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
        });
        h.put("api/balance/create.do", ReportHandlers::createBalance);
        h.put("api/balance/querysummarylist.do", ReportHandlers::balanceSummary);
        h.put("api/cashier/querycashierlist.do", ReportHandlers::shiftLogs);
        // an add/subtract item of one month is dated by the "month" (yyyyMMdd) the app sends beside it: at noon (inside
        // that business day) of the day picked, not before the start day of the store's month (yyyyMM) that it names
        for (String verb : new String[]{"create", "update"}) {
            Server.Handler prev = h.get("api/addminus/" + verb + ".do");
            h.put("api/addminus/" + verb + ".do", (s, p) -> {
                Object r = prev != null ? prev.handle(s, p) : s.generic("api/addminus/" + verb + ".do", p);
                JSONObject x = r instanceof JSONObject ? ((JSONObject) r).getJSONObject("object") : null;
                if (x != null && p.get("month") != null && p.get("month").matches("\\d{8}")) {
                    java.time.LocalDate d = java.time.LocalDate.parse(p.get("month"), java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
                    Map<String, String> named = new java.util.HashMap<>(p);
                    named.put("month", p.get("month").substring(0, 6));
                    java.time.LocalDate from = java.time.Instant.ofEpochMilli(period(s, named)[0]).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
                    Records.set(x, "cdate", (d.isBefore(from) ? from : d).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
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

    /** Records that carry the operator who made them (operatorId, operator, oname, console: his device), the one the request's token names (the app sends operatorId 0). */
    private static final String[] STAMPED = {"customerlog", "consume", "balance", "expense"};

    static void stampOperator(Server s, Map<String, String> p, JSONObject r) {
        JSONObject account = s.accountByToken(p);
        // the app sends operatorId 0 on a checkout it made: no operator yet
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
        r.putIfAbsent("console", account.get("console"));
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
        for (String f : new String[]{"name", "title", "shopName", "balanceItem.name"}) {
            if (Records.str(r, f) != null) {
                return Records.str(r, f);
            }
        }
        Object e = Records.get(r, "employee");
        return e instanceof JSONObject && Records.str((JSONObject) e, "name") != null ? Records.str((JSONObject) e, "name")
                : "编号" + r.get("id");
    }

    /**
     * The name of a payment: cash -1, member card -2, another system payment (the mini-program -3, 收钱吧 -10, ...) its
     * PaymentType's display, else the store's own payment method (paytype) of that id.
     */
    static String paymentName(Server s, int id) {
        JSONObject pay = id < 0 ? null : s.db.byId("paytype", id);
        String system = id < -2 ? paymentType(id).getDisplay() : null;
        return id == -1 ? "现金" : id == -2 ? "会员卡" : system != null ? system
                : pay != null && Records.str(pay, "name") != null ? Records.str(pay, "name") : "支付方式" + id;
    }

    /** The PaymentType of a payment id; a store's own payment method (id > 0) is OTHERS. */
    static PaymentType paymentType(int id) {
        for (PaymentType t : PaymentType.values()) {
            if (t.getId() == id) {
                return t;
            }
        }
        return PaymentType.OTHERS;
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

    static List<JSONObject> details(JSONObject consume) {
        return list(consume, "consumeDetail");
    }

    /** A goods sale's lines (SupplyExpense: goodId or good, gname, goodCount, price, commission, employeeId). */
    static List<JSONObject> lines(JSONObject sale) {
        return list(sale, "supplyExpenses");
    }

    /** What a goods sale was due: its shouldPay, else its lines' prices. */
    static float due(JSONObject sale) {
        float v = 0f;
        for (JSONObject l : lines(sale)) {
            v += num(l, "price");
        }
        return num(sale, "shouldPay") > 0 ? num(sale, "shouldPay") : v;
    }

    /** What a bill took: its realPay, else its major and secondary payments. */
    static float paid(JSONObject bill) {
        return Records.get(bill, "realPay") != null ? num(bill, "realPay") : num(bill, "majorPaymentValue") + num(bill, "secondaryPaymentValue");
    }

    /** A record's list field, stored as a list or as its JSON text. */
    static List<JSONObject> list(JSONObject r, String field) {
        List<JSONObject> out = new ArrayList<>();
        Object d = Records.get(r, field);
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
            x.put("name", paymentName(s, k));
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
            // the major payment's real money: the bill's, less what the secondary payment took
            add(pay, "realMoney", Records.get(c, "realMoney") != null ? num(c, "realMoney") - num(c, "secondaryPaymentValue") : major);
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
        // goods sales: takings by payment (sell, realSell, secondarySell), points, debt and the sellers' commission;
        // stock-ins (BUY) are the goods bought (price, their cost)
        for (JSONObject e : within(s, "expense", p)) {
            if ("BUY".equals(Records.str(e, "type"))) {
                add(a, "expreseBuyTotalMoney", num(e, "price"));
                continue;
            }
            add(a, "sellShouldPay", due(e));
            add(a, "sellRealPay", paid(e));
            add(a, "consumeOwe", num(e, "debt"));
            a.put("changePayPoints", a.getIntValue("changePayPoints") + (int) num(e, "pointPaymentValue"));
            JSONObject pay = payment.apply(Records.intOf(Records.get(e, "majorPaymentId"), -1));
            add(pay, "sell", num(e, "majorPaymentValue"));
            add(pay, "total", num(e, "majorPaymentValue"));
            add(pay, "realSell", Records.get(e, "realMoney") != null ? num(e, "realMoney") - num(e, "secondaryPaymentValue") : num(e, "majorPaymentValue"));
            if (num(e, "secondaryPaymentValue") > 0) {
                JSONObject second = payment.apply(Records.intOf(Records.get(e, "secondaryPaymentId"), 0));
                add(second, "secondarySell", num(e, "secondaryPaymentValue"));
                add(second, "total", num(e, "secondaryPaymentValue"));
            }
            for (JSONObject l : lines(e)) {
                add(a, "sellDeductSalary", num(l, "commission"));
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
            } else if ("MEMBERSHIP".equals(action)) {
                a.put("memberFeeCount", a.getIntValue("memberFeeCount") + 1);
                add(a, "memberFee", num(log, "fee1"));
                JSONObject pay = payment.apply(Records.intOf(Records.get(log, "paymentId"), -1));
                add(pay, "memberFee", num(log, "fee1"));
                add(pay, "total", num(log, "fee1"));
            } else if (action != null) {
                actions.merge(action, 1, Integer::sum);
            }
        }
        // the recommenders' card and recharge commissions
        for (JSONObject c : within(s, "commission", p)) {
            add(a, "CARD".equals(Records.str(c, "type")) ? "cardDeduct" : "chargeDeduct", num(c, "money"));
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
        // wages: the prepayments made in the period, and the wages paid in it (in cents, as the payroll keeps them)
        for (JSONObject l : within(s, "loan", p)) {
            add(a, "salaryPreTotalMoney", num(l, "money"));
        }
        for (JSONObject l : within(s, FinanceHandlers.PAYROLL, p)) {
            add(a, "salaryTotalMoney", num(l, "money"));
        }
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

    /**
     * An employee's (employeeid) service lines of the period (start/end) that the criteria pick, in whichever of the
     * stores he served them, each with that store's name.
     */
    static Object employeeWorkLines(Server s, Map<String, String> p) {
        long[] t = period(s, p);
        Map<String, String> anyStore = new LinkedHashMap<>(p);
        anyStore.remove("storeid");
        List<JSONObject> items = workLines(s, anyStore);
        items.removeIf(x -> time(x) < t[0] || time(x) >= t[1]);
        for (JSONObject x : items) {
            JSONObject store = s.db.byId("store", Records.intOf(Records.get(x, "storeId"), -1));
            x.put("shopName", store == null ? null : Records.str(store, "shopName"));
        }
        return items.isEmpty() ? Server.resp(9004, "没有相关的服务记录") : Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
    }

    /** The store's checkouts of the period (start/end) with a service line of the employee (employeeid), in the order asked. */
    static Object employeeConsumes(Server s, Map<String, String> p) {
        long[] t = period(s, p);
        int employee = Server.intParam(p, "employeeid");
        List<JSONObject> items = s.db.all("consume", inStore(p).and(c -> time(c) >= t[0] && time(c) < t[1]
                && details(c).stream().anyMatch(d -> Records.intOf(Records.get(d, "employeeId"), -2) == employee)));
        items.sort(Records.order(p.get("order")));
        return items.isEmpty() ? Server.resp(9004, "没有相关的消费记录") : Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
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
                x.put("employee", SetupHandlers.shown(e));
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
            for (JSONObject l : lines(e)) {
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
                    n.put("id", Records.get(d, "serviceId")); // the row the app taps: its service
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
            x.put("storeId", Records.get(e, "storeId"));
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
        // the goods each one sold: their commission
        for (JSONObject e : within(s, "expense", p)) {
            for (JSONObject l : lines(e)) {
                JSONObject x = byEmployee.get(Records.intOf(Records.get(l, "employeeId"), -1));
                if (x != null) {
                    add(x, "sellDeductSalary", num(l, "commission"));
                    add(x, "totalSalary", num(l, "commission"));
                }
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
        for (String field : new String[]{"persistCount", "expiredCount", "aboutToExpiredCount"}) {
            a.put(field, 0);
        }
        Map<String, JSONObject> grades = new LinkedHashMap<>();
        for (JSONObject c : all) {
            money += num(c, "money");
            bonus += num(c, "bonus");
            chargeOwe += num(c, "owCharge");
            consumeOwe += num(c, "owConsume");
            Double v = Criteria.number(Records.get(c, "vdate"));
            String validity = v == null ? "persistCount" : v < now ? "expiredCount" : v < now + 30L * 86400000L ? "aboutToExpiredCount" : null;
            if (validity != null) {
                a.put(validity, a.getIntValue(validity) + 1);
            }
            Object g = Records.get(c, "grade");
            if (g instanceof JSONObject) {
                JSONObject grade = grades.computeIfAbsent(gradeName(c), k -> {
                    JSONObject x = new JSONObject(true);
                    x.put("name", k);
                    x.put("cardType", Records.get((JSONObject) g, "cardType"));
                    x.put("count", 0);
                    x.put("onceCardInfos", new JSONObject(true));
                    return x;
                });
                // each card type's members: their money, debts, points, validity and remaining counts by service
                grade.put("count", grade.getIntValue("count") + 1);
                for (String field : new String[]{"money", "bonus", "owCharge", "owConsume", "points"}) {
                    add(grade, field, num(c, field));
                }
                if (validity != null) {
                    grade.put(validity, grade.getIntValue(validity) + 1);
                }
                String counts = Records.str(c, "onceCardInfos");
                for (Object o : counts == null || counts.isEmpty() ? new JSONArray() : JSONArray.parseArray(counts)) {
                    JSONObject left = grade.getJSONObject("onceCardInfos");
                    String sid = String.valueOf(Records.intOf(Records.get((JSONObject) o, "serviceId"), 0));
                    left.put(sid, left.getIntValue(sid) + Records.intOf(Records.get((JSONObject) o, "num"), 0));
                }
            }
        }
        for (JSONObject grade : grades.values()) {
            grade.put("onceCardInfos", grade.getJSONObject("onceCardInfos").toJSONString());
        }
        a.put("money", money);
        a.put("bonus", bonus);
        a.put("chargeOwe", chargeOwe);
        a.put("consumeOwe", consumeOwe);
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
                    add(x, kind[2], paid(c));
                }
            }
        }
        return Server.page(new ArrayList<>(byMember.values()), -1, "查询成功");
    }

    /** The member logs of the period, newest first; storeType: 0 every store, else that store (-1, the official account, keeps none here). */
    static Object memberLogDetail(Server s, Map<String, String> p) {
        int store = Server.intParam(p, "storeType");
        long[] t = period(s, p);
        List<JSONObject> items = memberLogs(s, r -> (store == 0 || Records.intOf(Records.get(r, "storeId"), 0) == store)
                && time(r) >= t[0] && time(r) < t[1]);
        items.sort(Comparator.comparingLong(ReportHandlers::time).reversed());
        return Server.page(items, Server.intParam(p, "page"), items.isEmpty() ? "没有查询到数据" : "查询成功");
    }

    /** Members' recharges and spending in the period by their card's store and the store where it was done, over the stores of this owner. */
    static Object memberSpendingByStore(Server s, Map<String, String> p) {
        JSONObject mine = s.db.byId("store", Server.intParam(p, "storeid"));
        int cloud = mine == null ? -1 : Records.intOf(Records.get(mine, "cloudId"), -1);
        long[] t = period(s, p);
        Predicate<JSONObject> when = r -> time(r) >= t[0] && time(r) < t[1];
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        java.util.function.BiConsumer<JSONObject, String> count = (r, field) -> {
            JSONObject c = s.db.byId("customer", Records.intOf(Records.get(r, "customerId"), -1));
            JSONObject at = s.db.byId("store", Records.intOf(Records.get(r, "storeId"), -1));
            if (c == null || at == null || Records.intOf(Records.get(at, "cloudId"), -2) != cloud) {
                return;
            }
            JSONObject from = s.db.byId("store", Records.intOf(Records.get(c, "storeId"), -1));
            JSONObject x = groups.computeIfAbsent(Records.get(c, "storeId") + "/" + at.get("id"), k -> {
                JSONObject n = new JSONObject(true);
                n.put("cloudId", cloud);
                n.put("storeId", at.get("id"));
                n.put("storeName", Records.str(at, "shopName"));
                n.put("storeFrom", Records.get(c, "storeId"));
                n.put("storeFromName", from == null ? null : Records.str(from, "shopName"));
                n.put("allRecharge", 0f);
                n.put("allConsume", 0f);
                return n;
            });
            add(x, field, field.equals("allRecharge") ? num(r, "fee1") : paid(r));
        };
        for (JSONObject log : memberLogs(s, when)) {
            if ("RECHARGE".equals(action(log))) {
                count.accept(log, "allRecharge");
            }
        }
        for (String table : new String[]{"consume", "expense"}) {
            for (JSONObject c : s.db.all(table, when)) {
                count.accept(c, "allConsume");
            }
        }
        return Server.page(new ArrayList<>(groups.values()), -1, "查询成功");
    }

    /**
     * Counts-card members' recharges (their member logs, with the counts given) and checkouts (the counts their lines
     * took, onceCardCount; counts as num, in tenths) in the period, newest first, as the app's CountsCardLog.
     */
    static Object countsCardLogs(Server s, Map<String, String> p) {
        long[] t = period(s, p);
        Predicate<JSONObject> when = inStore(p).and(r -> time(r) >= t[0] && time(r) < t[1]);
        List<JSONObject> items = new ArrayList<>();
        java.util.function.BiFunction<JSONObject, String, JSONObject> entry = (r, action) -> {
            JSONObject c = s.db.byId("customer", Records.intOf(Records.get(r, "customerId"), -1));
            Object g = c == null ? null : Records.get(c, "grade");
            if (!(g instanceof JSONObject) || !"ONCE_CARD".equals(Records.str((JSONObject) g, "cardType"))) {
                return null;
            }
            JSONObject x = new JSONObject(true);
            x.put("id", r.get("id"));
            x.put("storeId", Records.get(r, "storeId"));
            x.put("cdate", time(r));
            x.put("customer", c);
            x.put("action", action);
            x.put("operator", Records.get(r, "operator"));
            x.put("console", Records.get(r, "console"));
            x.put("infos", new JSONArray());
            items.add(x);
            return x;
        };
        for (JSONObject log : memberLogs(s, when)) {
            JSONObject x = "RECHARGE".equals(action(log)) ? entry.apply(log, "RECHARGE") : null;
            String given = x == null ? null : Records.str(log, "onceCardInfos");
            if (x != null) {
                x.put("recharge_money", Math.round(num(log, "fee1") * 100));
                for (Object o : given == null || given.isEmpty() ? new JSONArray() : JSONArray.parseArray(given)) {
                    JSONObject service = s.db.byId("service", Records.intOf(Records.get((JSONObject) o, "serviceId"), -1));
                    JSONObject info = new JSONObject(true);
                    info.put("serviceId", Records.get((JSONObject) o, "serviceId"));
                    info.put("serviceName", service == null ? null : Records.str(service, "name"));
                    info.put("num", Records.intOf(Records.get((JSONObject) o, "num"), 0));
                    x.getJSONArray("infos").add(info);
                }
            }
        }
        for (JSONObject c : s.db.all("consume", when)) {
            JSONObject x = entry.apply(c, "CONSUME");
            for (JSONObject d : x == null ? new ArrayList<JSONObject>() : details(c)) {
                if (Records.intOf(Records.get(d, "onceCardCount"), 0) > 0) {
                    JSONObject info = new JSONObject(true);
                    info.put("serviceId", Records.get(d, "serviceId"));
                    info.put("serviceName", Records.str(d, "sname"));
                    info.put("num", Records.intOf(Records.get(d, "onceCardCount"), 0));
                    x.getJSONArray("infos").add(info);
                }
            }
        }
        for (JSONObject x : items) {
            x.put("infos", x.getJSONArray("infos").toJSONString());
        }
        items.sort(Comparator.comparingLong(ReportHandlers::time).reversed());
        // an empty list is answered as the app's list-empty code
        return items.isEmpty() ? Server.resp(9004, "没有次卡充值消费记录") : Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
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

    /** Money each cashier took in the period (month, or start/end) by payment, from the checkouts and goods sales; daily: per business day too (displayTime). */
    static Object cashierTakings(Server s, Map<String, String> p, boolean daily) {
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        List<JSONObject> bills = within(s, "consume", p);
        bills.addAll(within(s, "expense", p));
        bills.sort(Comparator.comparingLong(ReportHandlers::time));
        for (JSONObject c : bills) {
            String operator = Records.str(c, "oname") == null ? "未知" : Records.str(c, "oname");
            int operatorId = Records.intOf(Records.get(c, "operatorId"), 0);
            String when = daily ? day(time(c)) : "";
            String[][] parts = {{"majorPaymentId", "majorPaymentName", "majorPaymentValue"},
                    {"secondaryPaymentId", "secondaryPaymentName", "secondaryPaymentValue"}};
            for (String[] part : parts) {
                float money = num(c, part[2]);
                if (money <= 0) {
                    continue;
                }
                int pay = Records.intOf(Records.get(c, part[0]), 0);
                JSONObject x = groups.computeIfAbsent(when + "/" + operator + "/" + pay, k -> {
                    JSONObject n = new JSONObject(true);
                    if (daily) {
                        n.put("displayTime", when);
                    }
                    n.put("operatorId", operatorId);
                    n.put("operatorName", operator);
                    n.put("paymentId", pay);
                    n.put("paymentName", Records.str(c, part[1]) != null ? Records.str(c, part[1]) : paymentName(s, pay));
                    n.put("money", 0f);
                    return n;
                });
                add(x, "money", money);
            }
        }
        return Server.page(new ArrayList<>(groups.values()), -1, "查询成功");
    }

    /** Each business day of the period: checkouts (count), service and goods takings, and the money by payment name. */
    static Object businessByDay(Server s, Map<String, String> p) {
        Map<String, JSONObject> days = new java.util.TreeMap<>();
        for (String table : new String[]{"consume", "expense"}) {
            for (JSONObject c : within(s, table, p)) {
                JSONObject x = days.computeIfAbsent(day(time(c)), k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("time", k);
                    n.put("storeId", Server.intParam(p, "storeid"));
                    n.put("count", 0);
                    n.put("serviceSale", 0f);
                    n.put("supplySale", 0f);
                    n.put("allSale", 0f);
                    n.put("payments", new JSONObject(true));
                    return n;
                });
                boolean service = table.equals("consume");
                if (service) {
                    x.put("count", x.getIntValue("count") + 1);
                }
                add(x, service ? "serviceSale" : "supplySale", paid(c));
                add(x, "allSale", paid(c));
                String[][] parts = {{"majorPaymentId", "majorPaymentValue"}, {"secondaryPaymentId", "secondaryPaymentValue"}};
                for (String[] part : parts) {
                    float money = num(c, part[1]);
                    if (money > 0) {
                        String name = paymentName(s, Records.intOf(Records.get(c, part[0]), 0));
                        JSONObject pay = x.getJSONObject("payments").getJSONObject(name);
                        if (pay == null) {
                            pay = new JSONObject(true);
                            pay.put("name", name);
                            x.getJSONObject("payments").put(name, pay);
                        }
                        add(pay, "money", money);
                    }
                }
            }
        }
        return Server.page(new ArrayList<>(days.values()), -1, "查询成功");
    }

    /** Each good sold in the period: count, due, paid and debt (the sale's, shared by the lines' prices). */
    static Object goodStat(Server s, Map<String, String> p) {
        Map<Integer, JSONObject> byGood = new LinkedHashMap<>();
        for (JSONObject e : within(s, "expense", p)) {
            float due = due(e);
            for (JSONObject l : lines(e)) {
                JSONObject x = byGood.computeIfAbsent(goodId(l), k -> {
                    JSONObject n = new JSONObject(true);
                    n.put("storeId", Server.intParam(p, "storeid"));
                    n.put("goodId", k);
                    n.put("name", goodName(s, l));
                    n.put("count", 0);
                    return n;
                });
                float share = due > 0 ? num(l, "price") / due : 0f;
                x.put("count", x.getIntValue("count") + Records.intOf(Records.get(l, "goodCount"), 0));
                add(x, "shouldPay", num(l, "price"));
                add(x, "realPay", paid(e) * share);
                add(x, "debt", num(e, "debt") * share);
                add(x, "realMoney", paid(e) * share);
            }
        }
        return Server.page(new ArrayList<>(byGood.values()), -1, "查询成功");
    }

    /** The good of a sale line: its good's id, else its goodId. */
    static int goodId(JSONObject line) {
        Object good = Records.get(line, "good");
        return good instanceof JSONObject ? Records.intOf(Records.get((JSONObject) good, "id"), 0) : Records.intOf(Records.get(line, "goodId"), 0);
    }

    /** The name of a sale line's good: the stored good's, else the one the line carries. */
    static String goodName(Server s, JSONObject line) {
        JSONObject g = s.db.byId("good", goodId(line));
        Object good = Records.get(line, "good");
        return g != null ? Records.str(g, "name") : good instanceof JSONObject ? Records.str((JSONObject) good, "name") : Records.str(line, "gname");
    }

    /** The goods lines an employee (employeeid) sold in the period with their commission, newest first, as the app's SupplyExpense. */
    static Object employeeSales(Server s, Map<String, String> p) {
        int employee = Server.intParam(p, "employeeid");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject e : within(s, "expense", p)) {
            for (JSONObject l : lines(e)) {
                if (Records.intOf(Records.get(l, "employeeId"), -1) == employee) {
                    JSONObject x = Records.copy(l);
                    x.put("gname", goodName(s, l));
                    x.put("paymentId", Records.intOf(Records.get(e, "majorPaymentId"), 0));
                    x.put("storeId", Records.get(e, "storeId"));
                    x.put("cdate", time(e));
                    items.add(x);
                }
            }
        }
        items.sort(Comparator.comparingLong(ReportHandlers::time).reversed());
        // an empty list is answered as the app's list-empty code
        return items.isEmpty() ? Server.resp(9004, "没有相关的销售记录") : Server.page(items, -1, "查询成功");
    }

    /**
     * The add (add) or subtract items that apply to an employee in the period: every employee's and its own; the
     * single-month ones dated in it, the monthly ones (type 0 and 3, or their names) made by its end.
     */
    static List<JSONObject> employeeItems(Server s, Map<String, String> p, int employeeId, boolean add) {
        long[] t = period(s, p);
        return s.db.all("addminus", inStore(p).and(r -> {
            Object type = Records.get(r, "type");
            boolean monthly = Records.intOf(type, -1) == 0 || Records.intOf(type, -1) == 3 || String.valueOf(type).endsWith("PER_MONTH");
            int owner = Records.intOf(Records.get(r, "employeeId"), 0);
            return (owner <= 0 || owner == employeeId) && num(r, "value") > 0 == add && time(r) < t[1] && (monthly || time(r) >= t[0]);
        }));
    }

    /** An employee's (employeeid) own audit of the period, as the employee audit answers it, with its add and subtract items. */
    static Object employeeSalary(Server s, Map<String, String> p) {
        int id = Server.intParam(p, "employeeid");
        JSONObject r = (JSONObject) employees(s, p);
        List<?> items = (List<?>) r.get("items");
        items.removeIf(x -> ((JSONObject) x).getIntValue("employeeId") != id);
        r.getJSONObject("page").put("total", items.size());
        return items.isEmpty() ? Server.resp(9004, "记录不存在") : FinanceHandlers.pay(s, p, withItems(s, p, r));
    }

    /** Adds to each employee's audit item (not the store's total, employee 0) its add and subtract items of the period. */
    static JSONObject withItems(Server s, Map<String, String> p, JSONObject audit) {
        for (Object o : (List<?>) audit.get("items")) {
            int id = ((JSONObject) o).getIntValue("employeeId");
            for (boolean add : id == 0 ? new boolean[0] : new boolean[]{true, false}) {
                for (JSONObject item : employeeItems(s, p, id, add)) {
                    add((JSONObject) o, add ? "addSalary" : "minusSalary", num(item, "value"));
                }
            }
        }
        return audit;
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
