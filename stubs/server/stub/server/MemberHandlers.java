// Stand-in for the backend's member (customer) service: opening cards, card state, passwords, deletion with refund, points.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Members are the records of table "customer" (the app's Customer JSON: grade nested, vs VALID|LOSS, money, bonus,
 * points, passwd/wxpasswd as the app's MD5 form). Card numbers (serial) are unique within a store. Every change of a
 * member's card or money is logged in table "customerlog" (storeId, customerId, action as CustomerAction's name,
 * money, paymentId, remark, cdate).
 */
final class MemberHandlers {

    private MemberHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/customer/create.do", MemberHandlers::create);
        h.put("api/customer/createarray.do", MemberHandlers::createArray);
        h.put("api/customer/createcustomerbyoldcard.do", MemberHandlers::old2new);
        h.put("api/customer/updategrade.do", MemberHandlers::updateGrade);
        h.put("api/customer/losscard.do", (s, p) -> loss(s, p, true));
        h.put("api/customer/unlosscard.do", (s, p) -> loss(s, p, false));
        h.put("api/customer/password.do", (s, p) -> password(s, p, "passwd"));
        h.put("api/customer/wxpassword.do", (s, p) -> password(s, p, "wxpasswd"));
        h.put("api/customer/opencard.do", MemberHandlers::openCard);
        h.put("api/customer/delete.do", MemberHandlers::delete);
        h.put("api/customer/resetpoints.do", MemberHandlers::resetPoints);
        h.put("api/wx/createwxbindcustomerqrcode.do", MemberHandlers::wxQrCode);
        h.put("wx/qrcode/", MemberHandlers::wxQrImage);
        h.put("api/customer/update.do", MemberHandlers::update);
        h.put("api/customer/querydebtdeduct.do", MemberHandlers::debtDeduct);
        for (String verb : new String[]{"query", "querylist"}) {
            h.put("api/customer/" + verb + ".do", (s, p) -> s.generic("api/customer/" + verb + ".do", p));
        }
        // every member answered is expired as of now, from its validity date, and carries its card type's name
        for (Map.Entry<String, Server.Handler> e : h.entrySet()) {
            Server.Handler inner = e.getValue();
            if (e.getKey().startsWith("api/customer/")) {
                e.setValue((s, p) -> SetupHandlers.each(inner.handle(s, p), MemberHandlers::answered));
            }
        }
    }

    private static JSONObject answered(JSONObject member) {
        JSONObject c = Records.copy(member);
        Double end = Criteria.number(Records.get(c, "vdate"));
        Records.set(c, "expired", end != null && end < System.currentTimeMillis());
        if (c.get("grade") instanceof JSONObject) {
            c.put("grade", SetupHandlers.shown(c.getJSONObject("grade")));
        }
        return c;
    }

    /**
     * The technicians' commission held back until the member clears its checkout debt (the app then asks for the
     * whole debt): the stand-in pays every checkout's commission in full, so none is held back.
     */
    private static Object debtDeduct(Server s, Map<String, String> p) {
        return member(s, p, Server.intParam(p, "id")) == null ? Server.resp(9004, "会员不存在") : Server.data(0f, "查询成功");
    }

    /** The member with the request's id in the request's store, or null. */
    static JSONObject member(Server s, Map<String, String> p, int id) {
        JSONObject c = s.db.byId("customer", id);
        int store = Server.intParam(p, "storeid");
        if (c == null || (store > 0 && Records.intOf(Records.get(c, "storeId"), store) != store)) {
            return null;
        }
        return c;
    }

    static boolean serialTaken(Server s, int storeId, String serial, int exceptId) {
        return serial != null && !serial.isEmpty() && s.db.first("customer", c -> serial.equals(Records.str(c, "serial"))
                && Records.intOf(Records.get(c, "id"), -1) != exceptId
                && (storeId < 0 || Records.intOf(Records.get(c, "storeId"), storeId) == storeId)) != null;
    }

    static float num(Object o) {
        Double d = Criteria.number(o);
        return d == null ? 0f : d.floatValue();
    }

    static JSONObject log(Server s, JSONObject c, String action, float money, Map<String, String> p) {
        JSONObject l = new JSONObject(true);
        l.put("storeId", Records.get(c, "storeId"));
        l.put("customerId", c.get("id"));
        l.put("action", action);
        if (action.equals("CREATE")) {
            l.put("serialOld", Records.get(c, "serial")); // the new card's number, as the app reads it
        }
        l.put("money", money);
        if (p.containsKey("paymentid")) {
            l.put("paymentId", Server.intParam(p, "paymentid"));
        }
        l.put("remark", p.get("remark"));
        l.put("cdate", System.currentTimeMillis());
        s.db.insert("customerlog", l);
        return l;
    }

    /** The end of validity a term of the kind field (CustomerTerm's name) gives from now, or null for ever. */
    static Long vdate(String field, String term) {
        if (field == null || term == null || term.isEmpty()) {
            return null;
        }
        long t = (long) Criteria.number(term).doubleValue();
        Calendar c = Calendar.getInstance();
        switch (field) {
            case "TIMESTAMP":
                return t;
            case "MONTH":
                c.add(Calendar.MONTH, (int) t);
                return c.getTimeInMillis();
            case "DAY":
                c.add(Calendar.DAY_OF_MONTH, (int) t);
                return c.getTimeInMillis();
            default:
                return null;
        }
    }

    /** A fresh card's fields: valid, no debts, the money paid in as principal that can be refunded. */
    static void open(JSONObject c, float money, float bonus) {
        c.remove("id");
        c.put(Records.key(c, "vs"), "VALID");
        Records.set(c, "money", money);
        Records.set(c, "bonus", bonus);
        Records.set(c, "totalMoney", money);
        Records.set(c, "totalBonus", bonus);
        Records.set(c, "refund", money);
        Records.set(c, "owCharge", 0);
        Records.set(c, "owConsume", 0);
        Records.set(c, "cdate", System.currentTimeMillis());
    }

    private static Object create(Server s, Map<String, String> p) {
        String json = p.get("customer");
        if (json == null || !json.trim().startsWith("{")) {
            return Server.resp(9002, "缺少会员信息");
        }
        JSONObject c = JSON.parseObject(json);
        int store = Server.intParam(p, "storeid");
        if (Records.get(c, "grade") == null) {
            return Server.resp(9002, "会员卡类型不能为空");
        }
        if (serialTaken(s, store, Records.str(c, "serial"), -1)) {
            return Server.resp(9002, "卡号" + Records.str(c, "serial") + "已经存在");
        }
        float money = p.containsKey("money") && !points(c) ? num(p.get("money")) : num(Records.get(c, "money"));
        open(c, money, num(Records.get(c, "bonus")));
        Long v = vdate(p.get("field"), p.get("term"));
        Records.set(c, "vdate", v);
        Server.scopeToStore(c, store);
        s.db.insert("customer", c);
        ReportHandlers.commissions(s, p, "CARD", log(s, c, "CREATE", money, p));
        fee(s, c, p);
        return Server.data(c, "添加成功");
    }

    static boolean points(JSONObject c) {
        return "POINTS".equals(Records.str(c, "grade.cardType"));
    }

    /** A points card's membership fee (money, paymentid), kept apart from its balance: a MEMBERSHIP log, fee1 the fee. */
    static void fee(Server s, JSONObject c, Map<String, String> p) {
        if (points(c) && num(p.get("money")) > 0) {
            log(s, c, "MEMBERSHIP", num(p.get("money")), p);
        }
    }

    /** The card number after serial: the number in it plus one, keeping its width and any text before it. */
    static String next(String serial) {
        int i = serial.length();
        while (i > 0 && Character.isDigit(serial.charAt(i - 1))) {
            i--;
        }
        String digits = serial.substring(i);
        if (digits.isEmpty()) {
            return serial + "1";
        }
        String n = new java.math.BigInteger(digits).add(java.math.BigInteger.ONE).toString();
        while (n.length() < digits.length()) {
            n = "0" + n;
        }
        return serial.substring(0, i) + n;
    }

    private static Object createArray(Server s, Map<String, String> p) {
        int store = Server.intParam(p, "storeid");
        String serial = p.get("serial");
        int count = Server.intParam(p, "count");
        JSONObject grade = s.db.byId("grade", Server.intParam(p, "gradeid"));
        if (serial == null || serial.isEmpty() || count <= 0) {
            return Server.resp(9002, "起始卡号和办卡数量不能为空");
        }
        if (grade == null) {
            return Server.resp(9004, "会员卡类型不存在");
        }
        boolean avoid = "1".equals(p.get("avoid"));
        List<String> serials = new ArrayList<>();
        for (String sn = serial; serials.size() < count; sn = next(sn)) {
            if (avoid && sn.contains("4")) {
                continue;
            }
            if (serialTaken(s, store, sn, -1)) {
                return Server.resp(9002, "卡号" + sn + "已经存在");
            }
            serials.add(sn);
        }
        float money = num(p.get("money"));
        float bonus = num(p.get("bonus"));
        List<JSONObject> made = new ArrayList<>();
        for (String sn : serials) {
            JSONObject c = new JSONObject(true);
            c.put("name", p.get("organization") + sn);
            c.put("serial", sn);
            c.put("organization", p.get("organization"));
            c.put("grade", Records.copy(grade));
            c.put("smsPolicy", 0);
            open(c, money, bonus);
            Server.scopeToStore(c, store);
            s.db.insert("customer", c);
            log(s, c, "CREATE", money, p);
            made.add(c);
        }
        JSONObject r = Server.page(made, -1, "办卡" + made.size() + "张");
        r.put("object", made);
        return r;
    }

    /** A new card with the old card's profile: new grade and number, the points moved over if asked. */
    private static Object old2new(Server s, Map<String, String> p) {
        JSONObject old = member(s, p, Server.intParam(p, "id"));
        JSONObject grade = s.db.byId("grade", Server.intParam(p, "gradeId"));
        if (old == null) {
            return Server.resp(9004, "原会员不存在");
        }
        if (grade == null) {
            return Server.resp(9004, "会员卡类型不存在");
        }
        int store = Records.intOf(Records.get(old, "storeId"), -1);
        String serial = p.get("serial");
        if (serialTaken(s, store, serial, -1)) {
            return Server.resp(9002, "卡号" + serial + "已经存在");
        }
        JSONObject c = new JSONObject(true);
        for (String f : new String[]{"name", "tel", "identity", "address", "organization", "remark", "month", "day",
                "lunar", "smsPolicy", "storeId"}) {
            if (Records.get(old, f) != null) {
                c.put(f, Records.get(old, f));
            }
        }
        c.put("serial", serial);
        c.put("grade", Records.copy(grade));
        open(c, 0, 0);
        Records.set(c, "vdate", vdate(p.get("field"), p.get("term")));
        if ("true".equals(p.get("transPoint"))) {
            c.put("points", Records.intOf(Records.get(old, "points"), 0));
            Records.set(old, "points", 0);
        }
        s.db.insert("customer", c);
        log(s, c, "CREATE", 0, p);
        return Server.data(c, "原资料办新卡成功");
    }

    private static Object updateGrade(Server s, Map<String, String> p) {
        JSONObject c = member(s, p, Server.intParam(p, "id"));
        JSONObject grade = s.db.byId("grade", Server.intParam(p, "gradeid"));
        if (c == null || grade == null) {
            return Server.resp(9004, c == null ? "会员不存在" : "会员卡类型不存在");
        }
        Records.set(c, "grade", Records.copy(grade));
        log(s, c, "GRADE", 0, p);
        return Server.data(c, "修改成功");
    }

    private static Object loss(Server s, Map<String, String> p, boolean lose) {
        JSONObject c = member(s, p, Server.intParam(p, "id"));
        if (c == null) {
            return Server.resp(9004, "会员不存在");
        }
        String now = Records.str(c, "vs");
        if (lose ? "LOSS".equals(now) : !"LOSS".equals(now)) {
            return Server.resp(9002, lose ? "会员卡已经挂失" : "会员卡没有挂失");
        }
        Records.set(c, "vs", lose ? "LOSS" : "VALID");
        log(s, c, lose ? "LOSS" : "UNLOSS", 0, p);
        return Server.data(c, lose ? "挂失成功" : "解挂成功");
    }

    /** Sets field to password, or clears it when none is sent; an oldpassword sent must match the one set. */
    private static Object password(Server s, Map<String, String> p, String field) {
        JSONObject c = member(s, p, Server.intParam(p, "id"));
        if (c == null) {
            return Server.resp(9004, "会员不存在");
        }
        String set = Records.str(c, field);
        if (p.containsKey("oldpassword") && set != null && !set.isEmpty() && !set.equals(p.get("oldpassword"))) {
            return Server.resp(9003, "原密码错误");
        }
        String np = p.get("password");
        Records.set(c, field, np == null || np.isEmpty() ? null : np);
        log(s, c, np == null || np.isEmpty() ? "RESETPASSWORD" : "PASSWORD", 0, p);
        return Server.data(c, "修改成功");
    }

    /** Gives the member a (new) card number; the fee is taken from the card (principal first). */
    private static Object openCard(Server s, Map<String, String> p) {
        JSONObject c = member(s, p, Server.intParam(p, "id"));
        if (c == null) {
            return Server.resp(9004, "会员不存在");
        }
        String serial = p.get("serial");
        if (serial == null || serial.isEmpty()) {
            return Server.resp(9002, "卡号不能为空");
        }
        if (serialTaken(s, Records.intOf(Records.get(c, "storeId"), -1), serial, c.getIntValue("id"))) {
            return Server.resp(9002, "卡号" + serial + "已经存在");
        }
        float fee = num(p.get("fee"));
        if (!CashierHandlers.pay(c, fee)) {
            return CashierHandlers.shortOf(c, fee);
        }
        String old = Records.str(c, "serial");
        Records.set(c, "serial", serial);
        log(s, c, old == null || old.isEmpty() ? "OPEN" : "CHANGE", fee, p);
        return Server.data(c, "操作成功");
    }

    /** Deletes the member, paying back the refund; a refund needs a payment and cannot be negative. */
    private static Object delete(Server s, Map<String, String> p) {
        JSONObject c = member(s, p, Server.intParam(p, "id"));
        if (c == null) {
            return Server.resp(9004, "要删除的会员不存在");
        }
        float refund = num(p.get("money"));
        if (refund < 0) {
            return Server.resp(9002, "退款金额不能为负数");
        }
        if (refund != 0 && !p.containsKey("paymentid")) {
            return Server.resp(9002, "退款支付方式不能为空");
        }
        s.db.delete("customer", c.getIntValue("id"));
        log(s, c, "DELETE", -refund, p);
        return Server.resp(200, "删除成功");
    }

    /**
     * Sets points to 0: of the member with id, of the store's members the criteria select, or, with the boss's
     * password, of all the store's members.
     */
    private static Object resetPoints(Server s, Map<String, String> p) {
        int store = Server.intParam(p, "storeid");
        Predicate<JSONObject> which;
        if (p.containsKey("id")) {
            JSONObject c = member(s, p, Server.intParam(p, "id"));
            if (c == null) {
                return Server.resp(9004, "会员不存在");
            }
            which = r -> r == c;
        } else if (p.containsKey("password")) {
            JSONObject st = s.db.byId("store", store);
            JSONObject boss = st == null ? null : s.db.byId("account", Records.intOf(Records.get(st, "ownerId"), -1));
            if (boss == null || !p.get("password").equals(Records.str(boss, "password"))) {
                return Server.resp(9003, "老板密码错误");
            }
            which = r -> true;
        } else if (p.get("criteria") != null && !p.get("criteria").isEmpty()) {
            which = Server.criteria(p.get("criteria"));
        } else {
            return Server.resp(9002, "缺少要清除积分的会员");
        }
        int n = 0;
        for (JSONObject c : s.db.all("customer", r -> store < 0
                || Records.intOf(Records.get(r, "storeId"), store) == store)) {
            if (which.test(c)) {
                Records.set(c, "points", 0);
                log(s, c, "RESETPOINTS", 0, p);
                n++;
            }
        }
        return Server.resp(200, "清除了" + n + "个会员的积分");
    }

    /** The address of the image of the QR code that binds this member's WeChat. */
    private static Object wxQrCode(Server s, Map<String, String> p) {
        JSONObject c = s.db.byId("customer", Server.intParam(p, "customerId"));
        if (c == null) {
            return Server.resp(9004, "会员不存在");
        }
        return Server.data(s.baseUrl() + "wx/qrcode/bind?boss=" + p.get("wxBossId") + "&customer=" + c.get("id")
                + "&server=" + p.get("serverId"), "获取成功");
    }

    /** The picture of the bind address: a QR PNG drawn from the member's id. */
    private static Object wxQrImage(Server s, Map<String, String> p) {
        JSONObject c = s.db.byId("customer", Server.intParam(p, "customer"));
        if (!"bind".equals(p.get("file")) || c == null) {
            return Server.resp(9004, "没有这个二维码");
        }
        return WeChatHandlers.qrPng(Records.intOf(c.get("id"), 0));
    }

    /**
     * A grade change (id, gradeid: the recharge screen's 会员卡名称) is the one updategrade.do makes.
     * A validity change (id, field as CustomerTerm's name, term): months or days extend the end of validity from
     * itself, or from now when it has passed; FOREVER clears it; TIMESTAMP sets it. Any other update is the generic one.
     */
    private static Object update(Server s, Map<String, String> p) {
        if (p.containsKey("gradeid") && !p.containsKey("field") && !p.containsKey("customer")) {
            return updateGrade(s, p);
        }
        if (!p.containsKey("field")) {
            return s.generic("api/customer/update.do", p);
        }
        JSONObject c = member(s, p, Server.intParam(p, "id"));
        if (c == null) {
            return Server.resp(9004, "会员不存在");
        }
        String field = p.get("field");
        Long end = Criteria.number(Records.get(c, "vdate")) == null ? null
                : (long) Criteria.number(Records.get(c, "vdate")).doubleValue();
        long now = System.currentTimeMillis();
        if ("MONTH".equals(field) || "DAY".equals(field)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(end == null || end < now ? now : end);
            cal.add("MONTH".equals(field) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, Records.intOf(p.get("term"), 0));
            end = cal.getTimeInMillis();
        } else if ("FOREVER".equals(field)) {
            end = null;
        } else if ("TIMESTAMP".equals(field)) {
            end = vdate(field, p.get("term"));
        }
        Records.set(c, "vdate", end);
        log(s, c, "TERM", 0, p);
        fee(s, c, p);
        return Server.data(c, "修改成功");
    }
}
