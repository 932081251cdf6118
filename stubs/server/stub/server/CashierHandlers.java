// Stand-in backend routes for money moving on member cards: recharge, repay, transfer, checkout, goods sale,
// mini-program vouchers and the SMS the cloud sends for them (quota "leftSms" on the store owner's account).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Member money lives on the customer record: money (principal), bonus (gift), owCharge (recharge debt),
 * owConsume (checkout debt), points, totalMoney, totalBonus. Paying with the member card (payment id -2) takes
 * from money first, then bonus; too little balance is refused with 9010 and nothing changes. Each movement is
 * logged in table "customerlog" (recharge, repay, transfer, and each checkout or sale, a walk-in's too) and checkouts and sales
 * are kept in "consume" / "expense", with what the server adds to them (describe, lines).
 */
final class CashierHandlers {

    static final int VIP = -2;
    static final int POINTS = -4;
    static final int NO_BALANCE = 9010;
    static final int NO_SMS = 9011;

    private CashierHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/customer/charge.do", (s, p) -> charge(s, p, false));
        h.put("api/customer/chargeoncecard.do", (s, p) -> charge(s, p, true));
        h.put("api/customer/repay.do", CashierHandlers::repay);
        h.put("api/customer/transfer.do", CashierHandlers::transfer);
        h.put("api/consume/create.do", CashierHandlers::consume);
        h.put("api/consume/tempconsume.do", CashierHandlers::tempConsume);
        h.put("api/expense/sell.do", CashierHandlers::sell);
        h.put("api/mp/info.do", CashierHandlers::mpInfo);
        h.put("api/mp/use.do", CashierHandlers::mpUse);
        h.put("api/store/querysqboption.do", CashierHandlers::sqbOption);
        h.put("api/customer/sendbroadcast.do", CashierHandlers::broadcast);
        h.put("api/customer/chargesmsv2.do", (s, p) -> memberSms(s, p, "customerlog", "logid"));
        h.put("api/customer/transfersms.do", CashierHandlers::transferSms);
        h.put("api/consume/sendsms.do", (s, p) -> memberSms(s, p, "consume", "id"));
        h.put("api/consume/sendsmsv2.do", (s, p) -> memberSms(s, p, "consume", "id"));
        h.put("api/consume/senddeletesms.do", (s, p) -> memberSms(s, p, "consume", "id"));
        h.put("api/expense/sendsms.do", (s, p) -> memberSms(s, p, "expense", "id"));
    }

    // ------------------------------------------------------------------ figures

    static float num(Object o) {
        Double d = Criteria.number(o);
        return d == null ? 0f : d.floatValue();
    }

    static float f(JSONObject r, String field) {
        return num(Records.get(r, field));
    }

    static float param(Map<String, String> p, String name) {
        return num(p.get(name));
    }

    static void add(JSONObject r, String field, float delta) {
        Records.set(r, field, round(f(r, field) + delta));
    }

    static float round(float v) {
        return Math.round(v * 100f) / 100f;
    }

    /** An amount as the app writes it: 90 for 90.0, 12.5 for 12.50. */
    static String yuan(float v) {
        return new java.math.BigDecimal(Float.toString(round(v))).stripTrailingZeros().toPlainString();
    }

    static float balance(JSONObject c) {
        return f(c, "money") + f(c, "bonus");
    }

    static JSONObject customer(Server s, Object id) {
        return s.db.byId("customer", Records.intOf(id, -1));
    }

    static Object noCustomer() {
        return Server.resp(9004, "会员不存在");
    }

    /** The password sent must match the member's, when the member has one and the boss does not force. */
    static boolean passwordOk(JSONObject c, Map<String, String> p) {
        String pw = Records.str(c, "passwd");
        if (pw == null || pw.isEmpty() || "1".equals(p.get("force"))) {
            return true;
        }
        return pw.equals(p.get("password"));
    }

    /** Takes v from the card, principal first (no more refundable); false (and nothing taken) when the balance is short. */
    static boolean pay(JSONObject c, float v) {
        if (v <= 0) {
            return true;
        }
        if (balance(c) + 0.001f < v) {
            return false;
        }
        float fromMoney = Math.min(Math.max(f(c, "money"), 0f), v);
        add(c, "money", -fromMoney);
        add(c, "bonus", -(v - fromMoney));
        Records.set(c, "refund", round(Math.max(0f, f(c, "refund") - fromMoney)));
        return true;
    }

    static Object shortOf(JSONObject c, float need) {
        return Server.resp(NO_BALANCE, "会员卡余额不足，余额" + round(balance(c)) + "元，需支付" + round(need) + "元");
    }

    static JSONObject log(Server s, String type, JSONObject c, Map<String, String> p, float money) {
        JSONObject l = new JSONObject(true);
        l.put("type", type);
        l.put("customerId", c == null ? 0 : c.get("id"));
        l.put("storeId", Server.intParam(p, "storeid"));
        l.put("money", money);
        l.put("balance", c == null ? 0f : balance(c));
        l.put("remark", p.get("remark"));
        l.put("cdate", System.currentTimeMillis());
        return s.db.insert("customerlog", l);
    }

    // ------------------------------------------------------------------ recharge and repay

    /**
     * money is the amount charged; realpay, when sent, is what was paid (the rest becomes recharge debt);
     * bonus is the gift. Counts cards take the counts given in addOnceCardInfos.
     */
    static Object charge(Server s, Map<String, String> p, boolean onceCard) {
        JSONObject c = customer(s, p.get("id"));
        if (c == null) {
            return noCustomer();
        }
        float money = param(p, "money") + param(p, "secondarymoney");
        if (money <= 0) {
            return Server.resp(9002, "充值金额必须大于0");
        }
        float owed = p.containsKey("realpay") ? Math.max(0f, money - param(p, "realpay")) : 0f;
        float bonus = onceCard ? 0f : param(p, "bonus");
        add(c, "money", money);
        add(c, "totalMoney", money);
        add(c, "bonus", bonus);
        add(c, "totalBonus", bonus);
        add(c, "owCharge", owed);
        add(c, "refund", money); // the whole principal: the app takes the debts off it itself
        Records.set(c, "points", (int) f(c, "points") + Records.intOf(p.get("points"), 0));
        if (onceCard || p.containsKey("addOnceCardInfos")) {
            Records.set(c, "onceCardInfos", addCounts(Records.str(c, "onceCardInfos"), p.get("addOnceCardInfos")));
        }
        if ("TIMESTAMP".equals(p.get("field"))) {
            Records.set(c, "vdate", Long.parseLong(p.get("term")));
        } else if ("FOREVER".equals(p.get("field"))) {
            Records.set(c, "vdate", null);
        }
        JSONObject l = log(s, "charge", c, p, money);
        l.put("bonus", bonus);
        l.put("debt", owed);
        l.put("paymentId", Server.intParam(p, "paymentid"));
        l.put("onceCardInfos", p.get("addOnceCardInfos"));
        l.put("data", countsText(s, p.get("addOnceCardInfos")));
        ReportHandlers.commissions(s, p, "CHARGE", l);
        JSONObject r = Server.data(c, "充值成功");
        r.put("logId", l.get("id"));
        if ("1".equals(p.get("sms"))) {
            r.put("sms1", sms(s, p, c, "充值" + round(money) + "元，余额" + round(balance(c)) + "元"));
        }
        return r;
    }

    /** Adds each {serviceId, num} given to the card's remaining counts for that service. */
    static String addCounts(String current, String given) {
        JSONArray have = current == null || current.isEmpty() ? new JSONArray() : JSON.parseArray(current);
        if (given == null || given.isEmpty()) {
            return have.toJSONString();
        }
        JSONArray more = JSON.parseArray(given);
        for (int i = 0; i < more.size(); i++) {
            JSONObject g = more.getJSONObject(i);
            int sid = Records.intOf(Records.get(g, "serviceId"), -1);
            int n = Records.intOf(Records.get(g, "num"), 0);
            JSONObject old = null;
            for (int j = 0; j < have.size(); j++) {
                if (Records.intOf(Records.get(have.getJSONObject(j), "serviceId"), -2) == sid) {
                    old = have.getJSONObject(j);
                }
            }
            if (old == null) {
                JSONObject copy = new JSONObject(true);
                copy.putAll(g);
                copy.put("num", n);
                have.add(copy);
            } else {
                old.put("num", Records.intOf(Records.get(old, "num"), 0) + n);
            }
        }
        return have.toJSONString();
    }

    /** The services and counts of a counts list ([{serviceId, num: tenths}]) as the app prints them: 推拿10次，足疗2.5次. */
    static String countsText(Server s, String infos) {
        StringBuilder text = new StringBuilder();
        for (Object o : infos == null || infos.isEmpty() ? new JSONArray() : JSON.parseArray(infos)) {
            JSONObject service = s.db.byId("service", Records.intOf(Records.get((JSONObject) o, "serviceId"), -1));
            int n = Records.intOf(Records.get((JSONObject) o, "num"), 0);
            text.append(text.length() > 0 ? "，" : "").append(service == null ? "服务" : Records.str(service, "name")).append(yuan(n / 10f)).append("次");
        }
        return text.length() > 0 ? text.toString() : null;
    }

    /** ow 0 repays checkout debt, any other value recharge debt; no more than is owed. */
    static Object repay(Server s, Map<String, String> p) {
        JSONObject c = customer(s, p.get("id"));
        if (c == null) {
            return noCustomer();
        }
        String field = Server.intParam(p, "ow") == 0 ? "owConsume" : "owCharge";
        float money = param(p, "money");
        if (money <= 0) {
            return Server.resp(9002, "还款金额必须大于0");
        }
        if (money > f(c, field) + 0.001f) {
            return Server.resp(9002, "还款金额超过欠款" + round(f(c, field)) + "元");
        }
        add(c, field, -money);
        log(s, "repay", c, p, money).put("realPay", param(p, "realpay"));
        return Server.data(c, "还款成功");
    }

    // ------------------------------------------------------------------ transfer

    static Object transfer(Server s, Map<String, String> p) {
        JSONObject out = customer(s, p.get("outid"));
        JSONObject in = customer(s, p.get("inid"));
        if (out == null || in == null) {
            return noCustomer();
        }
        if (out == in) {
            return Server.resp(9002, "转出账户和转入账户不能相同");
        }
        if (!passwordOk(out, p)) {
            return Server.resp(9003, "会员密码错误");
        }
        float money = param(p, "money");
        float bonus = param(p, "bonus");
        if (money < 0 || bonus < 0 || money + bonus <= 0) {
            return Server.resp(9002, "转帐金额必须大于0");
        }
        if (f(out, "money") + 0.001f < money || f(out, "bonus") + 0.001f < bonus) {
            return Server.resp(NO_BALANCE, "转出账户余额不足");
        }
        add(out, "money", -money);
        add(out, "bonus", -bonus);
        add(in, "money", money);
        add(in, "bonus", bonus);
        float refund = Math.min(Math.max(f(out, "refund"), 0f), money); // the refundable part of the principal moved
        add(out, "refund", -refund);
        add(in, "refund", refund);
        log(s, "transferout", out, p, money + bonus).put("to", in.get("id"));
        JSONObject l = log(s, "transferin", in, p, money + bonus);
        l.put("from", out.get("id"));
        JSONObject r = Server.data(in, "转帐成功");
        r.put("logId", l.get("id"));
        if ("1".equals(p.get("sms"))) {
            r.put("sms1", sms(s, p, out, "转出" + round(money + bonus) + "元，余额" + round(balance(out)) + "元"));
            r.put("sms2", sms(s, p, in, "转入" + round(money + bonus) + "元，余额" + round(balance(in)) + "元"));
        }
        return r;
    }

    // ------------------------------------------------------------------ checkout and sales

    /** The card part of a bill: what its major and secondary payments take from the member card. */
    static float cardPart(JSONObject bill) {
        float v = 0f;
        if (Records.intOf(Records.get(bill, "majorPaymentId"), 0) == VIP) {
            v += f(bill, "majorPaymentValue");
        }
        if (Records.intOf(Records.get(bill, "secondaryPaymentId"), 0) == VIP) {
            v += f(bill, "secondaryPaymentValue");
        }
        return v;
    }

    /** Books a bill on the member: card payment, debt, points used and earned. False when the card is short. */
    static boolean book(JSONObject c, JSONObject bill) {
        return book(c, bill, false);
    }

    /**
     * As book; with owe, a card part above the balance takes the whole balance and the rest becomes the bill's
     * (and the member's checkout) debt, as the app's arrears checkout sends it (the card part is the full amount).
     */
    static boolean book(JSONObject c, JSONObject bill, boolean owe) {
        float owed = owe ? Math.max(0f, round(cardPart(bill) - Math.max(balance(c), 0f))) : 0f;
        float money = f(c, "money");
        if (!pay(c, cardPart(bill) - owed)) {
            return false;
        }
        // realMoney: what the bill took in real money, its other payments and the card's principal (not its gift)
        bill.put("realMoney", round(f(bill, "majorPaymentValue") + f(bill, "secondaryPaymentValue") - cardPart(bill)
                + money - f(c, "money")));
        if (owed > 0) {
            bill.put("debt", round(f(bill, "debt") + owed));
        }
        add(c, "owConsume", f(bill, "debt"));
        int points = (int) f(c, "points") - (int) f(bill, "pointPaymentValue") + (int) f(bill, "points");
        Records.set(c, "points", points);
        bill.put("moneyAfterConsume", balance(c));
        bill.put("pointsAfterConsume", points);
        return true;
    }

    /** consume (services) and expense (goods) of one checkout; walk-ins (customerId 0) pay no card. */
    static Object consume(Server s, Map<String, String> p) {
        JSONObject consume = JSON.parseObject(p.get("consume"));
        if (consume == null) {
            return Server.resp(9002, "缺少结帐数据");
        }
        JSONObject supply = p.get("expense") == null ? null : JSON.parseObject(p.get("expense"));
        int storeId = Server.intParam(p, "storeid");
        JSONObject c = customer(s, Records.get(consume, "customerId"));
        if (c != null) {
            if (!passwordOk(c, p)) {
                return Server.resp(9003, "会员密码错误");
            }
            float need = cardPart(consume) + (supply == null ? 0f : cardPart(supply));
            boolean owe = debtAllowed(s, storeId);
            if (balance(c) + 0.001f < need && !owe) {
                return shortOf(c, need);
            }
            book(c, consume, owe);
            if (supply != null) {
                book(c, supply, owe);
            }
            takeCounts(c, consume);
        }
        describe(s, consume, c);
        lines(s, consume);
        if (supply != null) {
            describe(s, supply, c);
        }
        consume.remove("id");
        consume.put("sn", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        consume.put("cdate", System.currentTimeMillis());
        Server.scopeToStore(consume, storeId);
        s.db.insert("consume", consume);
        if (supply != null) {
            supply.remove("id");
            supply.put("customerId", consume.get("customerId"));
            supply.put("cdate", System.currentTimeMillis());
            Server.scopeToStore(supply, storeId);
            s.db.insert("expense", supply);
            takeStock(s, supply);
        }
        String criteria = p.get("ordercriteria");
        if (criteria != null && criteria.trim().startsWith("[")) {
            for (Object id : JSON.parseArray(criteria)) {
                JSONObject order = s.db.byId("order", Records.intOf(id, -1));
                if (order != null) {
                    Records.set(order, "consumeId", consume.get("id"));
                    Records.set(order, "state", "Done");
                }
            }
        }
        memberLog(s, p, c, consume, false);
        if (supply != null) {
            memberLog(s, p, c, supply, true);
        }
        JSONObject r = Server.data(consume, "结帐成功");
        if (supply != null) {
            r.put("supply", supply);
        }
        return r;
    }

    /** Each line's counts-card deduction (onceCardCount, in tenths) comes off the member's counts (num) of its service. */
    static void takeCounts(JSONObject c, JSONObject consume) {
        String current = Records.str(c, "onceCardInfos");
        JSONArray have = current == null || current.isEmpty() ? new JSONArray() : JSON.parseArray(current);
        for (JSONObject d : ReportHandlers.details(consume)) {
            int left = Records.intOf(Records.get(d, "onceCardCount"), 0);
            for (int j = 0; j < have.size() && left > 0; j++) {
                JSONObject info = have.getJSONObject(j);
                int num = Records.intOf(Records.get(info, "num"), 0);
                if (Records.intOf(Records.get(info, "serviceId"), -1) == Records.intOf(Records.get(d, "serviceId"), -2) && num > 0) {
                    info.put("num", num - Math.min(left, num));
                    left -= Math.min(left, num);
                }
            }
        }
        if (!have.isEmpty()) {
            Records.set(c, "onceCardInfos", have.toJSONString());
        }
    }

    /**
     * What the server adds to a bill (checkout or sale): the member's name (cname), serial, card name (gradeName,
     * gradeId) and card type (pointGrade), the major payment's name and type (majorPaymentType; -2 is VIP on a
     * member's bill only) where the app sent none, a store's own secondary payment's name from its record (a member's
     * checkout sends none, so its bill reads 现金); a walk-in's realMoney is all it paid.
     */
    static void describe(Server s, JSONObject bill, JSONObject c) {
        if (c != null) {
            bill.put("cname", Records.str(c, "name"));
            bill.put("serial", Records.str(c, "serial"));
            bill.put("gradeName", ReportHandlers.gradeName(c));
            bill.put("gradeId", Records.get(c, "grade.id"));
            bill.put("pointGrade", Records.get(c, "grade.cardType"));
        } else {
            bill.put("realMoney", round(f(bill, "majorPaymentValue") + f(bill, "secondaryPaymentValue")));
        }
        int major = Records.intOf(Records.get(bill, "majorPaymentId"), -1);
        if (Records.get(bill, "majorPaymentName") == null) {
            bill.put("majorPaymentName", ReportHandlers.paymentName(s, major));
        }
        if (Records.get(bill, "majorPaymentType") == null && (c != null || major != -2)) {
            bill.put("majorPaymentType", ReportHandlers.paymentType(major).name());
        }
        int second = Records.intOf(Records.get(bill, "secondaryPaymentId"), 0);
        if (second > 0) {
            bill.put("secondaryPaymentName", ReportHandlers.paymentName(s, second));
        }
    }

    /**
     * Each service line of a checkout: hours (the service's hours x count), its share (by shouldPay) of the bill's
     * realPay and realMoney, its employee's name (ename) where the app sent none, and the commission (fixDeduct) its
     * employee's position scheme gives.
     */
    static void lines(Server s, JSONObject consume) {
        List<JSONObject> lines = ReportHandlers.details(consume);
        float should = 0f;
        for (JSONObject d : lines) {
            should += f(d, "shouldPay");
        }
        List<JSONObject> done = new ArrayList<>();
        for (JSONObject d : lines) {
            float share = should > 0 ? f(d, "shouldPay") / should : 1f / lines.size();
            JSONObject service = s.db.byId("service", Records.intOf(Records.get(d, "serviceId"), -1));
            if (service != null) {
                Records.set(d, "hours", round(f(service, "hours") * ReportHandlers.count(d)));
            }
            JSONObject employee = s.db.byId("employee", Records.intOf(Records.get(d, "employeeId"), -1));
            if (employee != null && Records.str(d, "ename") == null) {
                Records.set(d, "ename", Records.str(employee, "name"));
            }
            Records.set(d, "realPay", round(f(consume, "realPay") * share));
            Records.set(d, "realMoney", round(f(consume, "realMoney") * share));
            Float commission = commission(s, d, done);
            if (commission != null) {
                Records.set(d, "fixDeduct", round(commission));
            }
            done.add(d);
        }
    }

    /** The Deduct fields' suffix per AssignType: queue (轮钟) uses the plain field, appoint (点钟) "Ex", and so on. */
    private static final String[][] ASSIGN_FIELDS = {{"APPOINT", "Ex"}, {"CONDITION", "Cond"}, {"TEMP", "Temp"},
            {"ADD", "Add"}, {"ADDWORK", "AddWork"}};

    /**
     * The commission a service line earns by its employee's position (title: deduct, a DeductType's name; data, the
     * app's Deduct JSON): fixed per service or hour, a ratio of the price (shouldPay, or realPay / realMoney as the
     * scheme says), a ratio pair, or a ladder over the employee's month (the line's counts of its service, or its
     * hours, on top of those the month had before it: stored checkouts and the earlier lines of this one). Null when
     * the employee's position has no scheme.
     */
    static Float commission(Server s, JSONObject line, List<JSONObject> earlier) {
        JSONObject e = s.db.byId("employee", Records.intOf(Records.get(line, "employeeId"), -1));
        Object t = e == null ? null : Records.get(e, "title");
        JSONObject title = t instanceof JSONObject ? s.db.byId("title", Records.intOf(Records.get((JSONObject) t, "id"), -1)) : null;
        title = title == null && t instanceof JSONObject ? (JSONObject) t : title;
        String data = title == null ? null : Records.str(title, "data");
        String type = title == null ? null : Records.str(title, "deduct");
        if (data == null || type == null || !data.trim().startsWith("{")) {
            return null;
        }
        JSONObject d = JSON.parseObject(data);
        String suffix = "";
        for (String[] a : ASSIGN_FIELDS) {
            suffix = a[0].equals(Records.str(line, "assignType")) ? a[1] : suffix;
        }
        Integer service = Records.intOf(Records.get(line, "serviceId"), -1);
        float price = Records.intOf(d.get("ratioOnRealMoney"), 0) == 1 ? f(line, "realMoney")
                : d.getBooleanValue("ratioOnRealPay") ? f(line, "realPay") : f(line, "shouldPay");
        switch (type) {
            case "FIXED_DEDUCT_PER_SERVICE":
                return num(rate(d, "perServiceFixedDeduct", suffix, service)) * ReportHandlers.count(line);
            case "FIXED_DEDUCT_PER_HOUR":
                return num(rate(d, "allHourFixedDeduct", suffix, null)) * f(line, "hours");
            case "RATIO_DEDUCT_PER_SERVICE":
                return num(rate(d, "perServiceRatioDeduct", suffix, service)) * price / 100f;
            case "RATIO_DEDUCT_FOR_PRICE":
                return num(rate(d, "allPriceRatioDeduct", suffix, null)) * price / 100f;
            case "RATIO_PAIR_DEDUCT_FOR_PRICE":
                Object pair = rate(d, "perServiceRatioPairDeduct", suffix, service);
                JSONObject rp = pair instanceof JSONObject ? (JSONObject) pair : new JSONObject();
                return rp.getBooleanValue("ratio") ? price * f(rp, "value") / 100f : f(rp, "value") * ReportHandlers.count(line);
            case "LADDER_DEDUCT_PER_SERVICE":
            case "LADDER_DEDUCT_FOR_HOURS":
                Integer counted = type.equals("LADDER_DEDUCT_PER_SERVICE") ? service : null;
                float before = monthUnits(s, e, counted, earlier);
                float units = counted != null ? ReportHandlers.count(line) : f(line, "hours");
                Object ladder = counted != null ? rate(d, "perServiceLadderDeduct", "", service) : d.get("allHourLadderDeduct");
                return ladder(ladder, before + units) - ladder(ladder, before);
            default:
                return null;
        }
    }

    /**
     * What a ladder (Deduct.Ladder: aggressive, ladders {start: amount per unit}) pays for n units of a month:
     * aggressive, every unit at the amount of the highest start reached; otherwise each step's units (from its start
     * to the next) at that step's amount.
     */
    static float ladder(Object ladder, float n) {
        JSONObject l = ladder instanceof JSONObject ? (JSONObject) ladder : new JSONObject();
        java.util.TreeMap<Float, Float> steps = new java.util.TreeMap<>();
        Object ladders = l.get("ladders");
        if (ladders instanceof Map) {
            for (Map.Entry<?, ?> step : ((Map<?, ?>) ladders).entrySet()) {
                steps.put(num(step.getKey()), num(step.getValue()));
            }
        }
        if (l.getBooleanValue("aggressive")) {
            Map.Entry<Float, Float> reached = steps.floorEntry(n);
            return reached == null ? 0f : reached.getValue() * n;
        }
        float total = 0f;
        for (Map.Entry<Float, Float> step : steps.entrySet()) {
            Float next = steps.higherKey(step.getKey());
            total += Math.max(0f, Math.min(n, next == null ? n : next) - step.getKey()) * step.getValue();
        }
        return total;
    }

    /**
     * The units the employee served in the store's month (ReportHandlers.period, from its start day) up to now: the
     * counts of the service given, or (service null) the hours of all services; stored checkouts and the lines given.
     */
    static float monthUnits(Server s, JSONObject employee, Integer service, List<JSONObject> earlier) {
        long now = System.currentTimeMillis();
        Map<String, String> q = new java.util.HashMap<>();
        q.put("storeid", String.valueOf(Records.intOf(Records.get(employee, "storeId"), -1)));
        q.put("month", new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.ENGLISH).format(new java.util.Date(now)));
        long[] month = ReportHandlers.period(s, q);
        if (now < month[0]) { // before this month's start day: still last month
            q.put("month", new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.ENGLISH).format(new java.util.Date(month[0] - 86400000L * 28)));
            month = ReportHandlers.period(s, q);
        }
        long[] m = month;
        List<JSONObject> lines = new ArrayList<>(earlier);
        for (JSONObject c : s.db.all("consume", r -> ReportHandlers.time(r) >= m[0] && ReportHandlers.time(r) < m[1])) {
            lines.addAll(ReportHandlers.details(c));
        }
        float units = 0f;
        for (JSONObject d : lines) {
            if (Records.intOf(Records.get(d, "employeeId"), -1) == Records.intOf(employee.get("id"), -2)
                    && (service == null || Records.intOf(Records.get(d, "serviceId"), -1) == service)) {
                units += service == null ? f(d, "hours") : ReportHandlers.count(d);
            }
        }
        return units;
    }

    /** field + suffix of a Deduct (by service id when given); Ex, Cond and Temp fall back to the plain field. */
    static Object rate(JSONObject deduct, String field, String suffix, Integer service) {
        Object v = deduct.get(field + suffix);
        v = service == null ? v : v instanceof JSONObject ? ((JSONObject) v).get(service) : null;
        return v != null || suffix.isEmpty() || suffix.startsWith("Add") ? v : rate(deduct, field, "", service);
    }

    /**
     * The member log of a member's checkout (CONSUME: fee1 shouldPay, fee2 paid, fee4 the second payment, fee5 debt,
     * fee6 points paid, consumeId, data the counts taken off a counts card) or goods sale (SELL: the same, sellId, and
     * "consume", the goods and amounts as text); a walk-in's (c null) too, which the cashier records list.
     */
    static void memberLog(Server s, Map<String, String> p, JSONObject c, JSONObject bill, boolean sale) {
        float paid = f(bill, "majorPaymentValue") + f(bill, "secondaryPaymentValue");
        JSONObject l = log(s, sale ? "sell" : "consume", c, p, paid);
        l.put("fee1", f(bill, "shouldPay"));
        l.put("fee2", paid);
        l.put("fee4", f(bill, "secondaryPaymentValue"));
        l.put("debt", f(bill, "debt"));
        l.put("fee6", (int) f(bill, "pointPaymentValue"));
        l.put("paymentId", Records.get(bill, "majorPaymentId"));
        l.put("paymentName", Records.get(bill, "majorPaymentName"));
        l.put(sale ? "sellId" : "consumeId", bill.get("id"));
        if (sale) {
            StringBuilder goods = new StringBuilder();
            for (JSONObject line : ReportHandlers.lines(bill)) {
                goods.append(Records.str(line, "gname")).append("数量").append(Records.str(line, "goodCount")).append("，");
            }
            l.put("consume", goods + "应收金额" + yuan(f(bill, "shouldPay")) + "元，实收金额" + yuan(paid) + "元");
        } else {
            // data: the counts the lines took off a counts card (onceCardCount, tenths), as the app prints them
            StringBuilder counts = new StringBuilder();
            for (JSONObject line : ReportHandlers.details(bill)) {
                if (f(line, "onceCardCount") > 0) {
                    counts.append(counts.length() > 0 ? "，" : "").append(Records.str(line, "sname")).append(yuan(f(line, "onceCardCount") / 10f)).append("次");
                }
            }
            l.put("data", counts.length() > 0 ? counts.toString() : null);
        }
    }

    /** The store option "customer_pay_debt" (members may check out on debt); on unless set to false. */
    static boolean debtAllowed(Server s, int storeId) {
        JSONObject o = s.db.first("storeoption", x -> Records.intOf(Records.get(x, "storeId"), -1) == storeId
                && "customer_pay_debt".equals(Records.str(x, "key")));
        return o == null || !"false".equals(Records.str(o, "value"));
    }

    /** Fast checkout: an amount only, paid by majorpaymentid/majorvalue (and a secondary payment). */
    static Object tempConsume(Server s, Map<String, String> p) {
        float major = param(p, "majorvalue");
        float second = param(p, "secondaryvalue");
        if (major + second <= 0) {
            return Server.resp(9002, "结账金额必须大于0");
        }
        JSONObject consume = new JSONObject(true);
        consume.put("temperory", 1);
        consume.put("majorPaymentId", Server.intParam(p, "majorpaymentid"));
        consume.put("majorPaymentValue", major);
        if (p.containsKey("secondarypaymentid")) {
            consume.put("secondaryPaymentId", Server.intParam(p, "secondarypaymentid"));
            consume.put("secondaryPaymentName", ReportHandlers.paymentName(s, Server.intParam(p, "secondarypaymentid")));
            consume.put("secondaryPaymentValue", second);
        }
        consume.put("shouldPay", major + second);
        consume.put("realPay", major + second);
        consume.put("points", Math.max(0, Records.intOf(p.get("points"), 0)));
        JSONObject c = customer(s, p.get("customerid"));
        if (c != null) {
            if (!passwordOk(c, p)) {
                return Server.resp(9003, "会员密码错误");
            }
            consume.put("customerId", c.get("id"));
            // a card part above the balance is owed, as a checkout's (consume.do) when the store allows debts
            if (!book(c, consume, debtAllowed(s, Server.intParam(p, "storeid")))) {
                return shortOf(c, cardPart(consume));
            }
        }
        describe(s, consume, c);
        consume.put("cdate", System.currentTimeMillis());
        Server.scopeToStore(consume, Server.intParam(p, "storeid"));
        s.db.insert("consume", consume);
        memberLog(s, p, c, consume, false);
        return Server.data(consume, "结账成功");
    }

    /** Goods sale: the expense record, paid from the card when customerid is sent; stock goes down. */
    static Object sell(Server s, Map<String, String> p) {
        JSONObject supply = p.get("expense") == null ? null : JSON.parseObject(p.get("expense"));
        if (supply == null) {
            return Server.resp(9002, "缺少销售数据");
        }
        JSONObject c = customer(s, p.get("customerid"));
        if (c != null) {
            if (!passwordOk(c, p)) {
                return Server.resp(9003, "会员密码错误");
            }
            supply.put("customerId", c.get("id"));
            if (!book(c, supply)) {
                return shortOf(c, cardPart(supply));
            }
        }
        describe(s, supply, c);
        supply.remove("id");
        supply.put("cdate", System.currentTimeMillis());
        Server.scopeToStore(supply, Server.intParam(p, "storeid"));
        s.db.insert("expense", supply);
        takeStock(s, supply);
        memberLog(s, p, c, supply, true);
        return Server.data(supply, "销售成功");
    }

    /** Each goods line (good id, goodCount) lowers that good's stock ("count") when the good keeps one. */
    static void takeStock(Server s, JSONObject supply) {
        Object lines = Records.get(supply, "supplyExpenses");
        if (!(lines instanceof JSONArray)) {
            return;
        }
        for (Object o : (JSONArray) lines) {
            JSONObject line = (JSONObject) o;
            JSONObject g = s.db.byId("good", ReportHandlers.goodId(line));
            if (g != null && Records.get(g, "count") != null) {
                Records.set(g, "count", (int) f(g, "count") - Records.intOf(Records.get(line, "goodCount"), 0));
            }
        }
    }

    // ------------------------------------------------------------------ mini-program vouchers

    /** The mini-program orders (table "mporder") of this store whose code is uuid, or (hasPhone) whose mobile it is. */
    static List<JSONObject> vouchers(Server s, Map<String, String> p) {
        String uuid = p.get("uuid");
        boolean phone = p.containsKey("hasPhone");
        int store = Server.intParam(p, "storeid");
        return s.db.all("mporder", o -> uuid != null && (uuid.equals(Records.str(o, "uuid")) || phone
                && o.get("address") instanceof JSONObject && uuid.equals(o.getJSONObject("address").getString("mobile")))
                && (store < 0 || Records.get(o, "storeId") == null || Records.intOf(Records.get(o, "storeId"), -1) == store));
    }

    /** With hasPhone the list of matching orders (none: 券码不存在); without, the one order of that code. */
    static Object mpInfo(Server s, Map<String, String> p) {
        if (!p.containsKey("hasPhone")) {
            return MiniProgramHandlers.info(s, p);
        }
        List<JSONObject> found = vouchers(s, p);
        return found.isEmpty() ? Server.resp(9004, "券码不存在") : Server.page(found, -1, "查询成功");
    }

    /** Uses a confirmed voucher: it becomes Used and a paid consume record (payment -3) is made for it. */
    static Object mpUse(Server s, Map<String, String> p) {
        List<JSONObject> found = vouchers(s, p);
        JSONObject order = null;
        for (JSONObject o : found) {
            if ("Confirmed".equals(Records.str(o, "status"))) {
                order = o;
            }
        }
        if (order == null) {
            return Server.resp(found.isEmpty() ? 9004 : 9002, found.isEmpty() ? "券码不存在" : "该券码不可使用");
        }
        Records.set(order, "status", "Used");
        Records.set(order, "storeRemark", p.get("remark"));
        Records.set(order, "udate", System.currentTimeMillis());
        JSONObject consume = new JSONObject(true);
        float paid = f(order, "pay") / 100f;
        consume.put("majorPaymentId", -3);
        consume.put("majorPaymentValue", paid);
        consume.put("shouldPay", f(order, "price"));
        consume.put("realPay", paid);
        consume.put("customerId", Records.intOf(Records.get(order, "customerId"), 0));
        consume.put("remark", p.get("remark"));
        consume.put("cdate", System.currentTimeMillis());
        consume.put("orderObject", order);
        Server.scopeToStore(consume, Server.intParam(p, "storeid"));
        s.db.insert("consume", consume);
        return Server.data(consume, "验券成功");
    }

    /** The store's scan-to-pay terminal (table "sqboption": terminal_sn, terminal_key per storeId). */
    static Object sqbOption(Server s, Map<String, String> p) {
        int store = Server.intParam(p, "storeid");
        JSONObject o = s.db.first("sqboption", x -> Records.intOf(Records.get(x, "storeId"), -1) == store);
        return o == null ? Server.resp(9004, "没有开通收钱吧") : Server.data(o, "获取成功");
    }

    // ------------------------------------------------------------------ cloud SMS

    /** The account whose SMS quota pays: the store's owner, else the caller. */
    static JSONObject payer(Server s, Map<String, String> p) {
        JSONObject store = s.db.byId("store", Server.intParam(p, "storeid"));
        if (store != null) {
            JSONObject owner = s.db.byId("account", Records.intOf(Records.get(store, "cloudId"), -1));
            if (owner != null) {
                return owner;
            }
        }
        return s.accountByToken(p);
    }

    /** One SMS to a member through the cloud: SMSLog {code, remark, customer}; code 200 when sent. */
    static JSONObject sms(Server s, Map<String, String> p, JSONObject c, String text) {
        JSONObject log = new JSONObject(true);
        JSONObject a = payer(s, p);
        String tel = Records.str(c, "tel");
        if (tel == null || tel.isEmpty()) {
            log.put("code", 9002);
            log.put("remark", "会员没有手机号码");
        } else if (a == null || a.getIntValue("leftSms") < 1) {
            log.put("code", NO_SMS);
            log.put("remark", "短信余额不足");
        } else {
            a.put("leftSms", a.getIntValue("leftSms") - 1);
            JSONObject sent = new JSONObject(true);
            sent.put("mobile", tel);
            sent.put("content", text);
            sent.put("cdate", System.currentTimeMillis());
            s.db.insert("sms", sent);
            s.log("SMS to " + tel + ": " + text);
            log.put("code", 200);
            log.put("remark", "发送成功");
        }
        log.put("customer", c);
        return log;
    }

    /** Resends the SMS of one record (a recharge log, consume or expense) to its member. */
    static Object memberSms(Server s, Map<String, String> p, String table, String idField) {
        JSONObject rec = s.db.byId(table, Server.intParam(p, idField));
        JSONObject c = rec == null ? customer(s, p.containsKey("customerid") ? p.get("customerid") : p.get("cid"))
                : customer(s, Records.get(rec, "customerId"));
        if (c == null) {
            return Server.resp(9004, "记录不存在");
        }
        String text = rec == null ? "余额" + round(balance(c)) + "元"
                : "金额" + round(Math.max(f(rec, "money"), f(rec, "realPay"))) + "元，余额" + round(balance(c)) + "元";
        // the request itself succeeds; sms1.code tells whether the message went out (the app reads it there)
        JSONObject log = sms(s, p, c, text);
        JSONObject r = Server.data(log, log.getString("remark"));
        r.put("sms1", log);
        return r;
    }

    static Object transferSms(Server s, Map<String, String> p) {
        JSONObject r = Server.resp(200, "发送成功");
        String[][] sides = {{"outid", "sms1", "转出"}, {"inid", "sms2", "转入"}};
        for (String[] side : sides) {
            JSONObject c = customer(s, p.get(side[0]));
            if (c != null) {
                r.put(side[1], sms(s, p, c, side[2] + p.get("money") + "元，余额" + round(balance(c)) + "元"));
            }
        }
        return r;
    }

    /** Group SMS: number counts the messages (phones x parts) taken from the quota; refused when it is short. */
    static Object broadcast(Server s, Map<String, String> p) {
        JSONObject a = payer(s, p);
        String mobiles = p.get("mobile");
        String content = p.get("content");
        if (mobiles == null || mobiles.isEmpty() || content == null || content.isEmpty()) {
            return Server.resp(9002, "手机号码和短信内容不能为空");
        }
        int number = Math.max(Server.intParam(p, "number"), mobiles.split(",").length);
        if (a == null || a.getIntValue("leftSms") < number) {
            return Server.resp(NO_SMS, "短信余额不足，剩余" + (a == null ? 0 : a.getIntValue("leftSms")) + "条，需要" + number + "条");
        }
        a.put("leftSms", a.getIntValue("leftSms") - number);
        List<String> sent = new ArrayList<>();
        for (String m : mobiles.split(",")) {
            JSONObject x = new JSONObject(true);
            x.put("mobile", m);
            x.put("content", (p.get("prefix") == null ? "" : p.get("prefix")) + content);
            x.put("cdate", System.currentTimeMillis());
            s.db.insert("sms", x);
            sent.add(m);
        }
        s.log("broadcast SMS to " + sent);
        JSONObject log = new JSONObject(true);
        log.put("code", 200);
        log.put("remark", "已提交" + number + "条");
        return Server.data(log, "提交成功");
    }
}
