// Stand-in for the backend's WeChat mini-program order service: orders customers place and pay, the store's handling, logs.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Tables: "mporder" (storeId, uuid, status New|Paid|Confirmed|Used|Done|Refund|Refunding|RefundFail|Terminal, count,
 * vdate, price, pay, remark, storeRemark, pack {name}, address {name, gender, mobile}, commented) and "mporderlog"
 * (orderId, operator, content, cdate). A customer's order reaches the stand-in through {@link #customerOrders}, as the
 * mini-program would place and pay it. Lists answer the mini-program's page shape {content, first, last, number}.
 */
public final class MiniProgramHandlers {

    private MiniProgramHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/mp/querylist.do", MiniProgramHandlers::list);
        h.put("api/mp/info.do", MiniProgramHandlers::info);
        h.put("api/mp/queryloglist.do", MiniProgramHandlers::logs);
        // confirm takes a paid order; refuse turns a paid order down (refunded); refund pays back an order asked to
        // be refunded or, by the boss, one confirmed; reject turns a refund request down (the order stands confirmed).
        h.put("api/mp/confirm.do", (s, p) -> change(s, p, "Paid", "Confirmed", "接单", false));
        h.put("api/mp/refuse.do", (s, p) -> change(s, p, "Paid", "Terminal", "拒绝接单", true));
        h.put("api/mp/refund.do", (s, p) -> change(s, p, "Refund,Confirmed", "Terminal", "退款", false));
        h.put("api/mp/reject.do", (s, p) -> change(s, p, "Refund", "Confirmed", "拒绝退款", true));
        h.put("api/mp/remark.do", MiniProgramHandlers::remark);
        h.put("api/mp/queryorderdetail.do", MiniProgramHandlers::details);
        h.put("api/mp/querycommentlist.do", MiniProgramHandlers::comments);
        h.put("api/mp/replyall.do", MiniProgramHandlers::replyAll);
        h.put("api/mp/replydetail.do", MiniProgramHandlers::replyDetail);
    }

    /**
     * The customer of order orderId reviews it with prize (0-100) and text, as the mini-program posts it; each of the
     * order's services gets the same prize. Returns the review's id.
     */
    public static int customerComments(Server s, int orderId, int prize, String text) {
        synchronized (s) {
            JSONObject o = s.db.byId("mporder", orderId);
            o.put("commented", true);
            for (JSONObject d : orderDetails(s, orderId)) {
                d.put("prize", prize);
            }
            JSONObject c = new JSONObject(true);
            c.put("storeId", o.get("storeId"));
            c.put("orderId", orderId);
            c.put("userName", o.getJSONObject("address").getString("name"));
            c.put("anonymous", false);
            c.put("autoComment", false);
            c.put("prize", prize);
            c.put("comment", text);
            c.put("createdDate", System.currentTimeMillis());
            s.db.insert("mpcomment", c);
            log(s, o, c.getString("userName"), "评价：" + text);
            return c.getIntValue("id");
        }
    }

    static List<JSONObject> orderDetails(Server s, int orderId) {
        return s.db.all("mporderdetail", d -> Records.intOf(Records.get(d, "orderId"), -1) == orderId);
    }

    /** The services of the store's order id. */
    static Object details(Server s, Map<String, String> p) {
        if (s.accountByToken(p) == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject o = order(s, p);
        return o == null ? Server.resp(9004, "没有这个订单") : Server.page(orderDetails(s, o.getIntValue("id")), -1, "查询成功");
    }

    /** The store's reviews: of order orderid, or made between start and end with a prize in prizestart..prizeend. */
    static Object comments(Server s, Map<String, String> p) {
        if (s.accountByToken(p) == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        int store = Server.intParam(p, "storeid");
        Double orderId = Criteria.number(p.get("orderid"));
        Double start = Criteria.number(p.get("start"));
        Double end = Criteria.number(p.get("end"));
        Double low = Criteria.number(p.get("prizestart"));
        Double high = Criteria.number(p.get("prizeend"));
        List<JSONObject> found = s.db.all("mpcomment", c -> Records.intOf(Records.get(c, "storeId"), -1) == store
                && (orderId == null || c.getIntValue("orderId") == orderId.intValue())
                && (start == null || c.getLongValue("createdDate") >= start)
                && (end == null || c.getLongValue("createdDate") <= end)
                && (low == null || c.getIntValue("prize") >= low)
                && (high == null || c.getIntValue("prize") <= high));
        found.sort(Records.order("createdDate:desc"));
        int page = Math.max(0, Server.intParam(p, "page"));
        int from = Math.min(found.size(), page * Server.PAGE_SIZE);
        int to = Math.min(found.size(), from + Server.PAGE_SIZE);
        List<JSONObject> content = new ArrayList<>();
        for (JSONObject c : found.subList(from, to)) {
            JSONObject v = Records.copy(c);
            v.put("object", s.db.byId("mporder", c.getIntValue("orderId")));
            v.put("details", orderDetails(s, c.getIntValue("orderId")));
            content.add(v);
        }
        JSONObject r = new JSONObject(true);
        r.put("content", content);
        r.put("first", page == 0);
        r.put("last", to >= found.size());
        r.put("number", page);
        return Server.data(r, "查询成功");
    }

    /** The store's service (order detail) with id, or null. */
    static JSONObject detail(Server s, int store, int id) {
        JSONObject d = s.db.byId("mporderdetail", id);
        JSONObject o = d == null ? null : s.db.byId("mporder", Records.intOf(Records.get(d, "orderId"), -1));
        return o != null && Records.intOf(Records.get(o, "storeId"), -1) == store ? d : null;
    }

    /** Sets the employee (0: none) whom the customer reviews for one service of an order. */
    static Object replyDetail(Server s, Map<String, String> p) {
        if (s.accountByToken(p) == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject d = detail(s, Server.intParam(p, "storeid"), Server.intParam(p, "id"));
        if (d == null) {
            return Server.resp(9004, "没有这个服务");
        }
        return employee(s, d, Server.intParam(p, "employeeid")) ? Server.resp(200, "操作成功") : Server.resp(9004, "没有这个员工");
    }

    static boolean employee(Server s, JSONObject detail, int employeeId) {
        JSONObject e = employeeId == 0 ? null : s.db.byId("employee", employeeId);
        if (employeeId != 0 && e == null) {
            return false;
        }
        detail.put("employeeId", employeeId);
        detail.put("employeeName", e == null ? "" : e.getString("name"));
        return true;
    }

    /**
     * The store's reply to review id (content, when sent) and, for each of details [{id, reply | employeeId}], the
     * reply to one service's review or its employee; id -1 changes the services only.
     */
    static Object replyAll(Server s, Map<String, String> p) {
        String operator = operator(s, p);
        if (operator == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        int store = Server.intParam(p, "storeid");
        int id = Server.intParam(p, "id");
        JSONObject c = id == -1 ? null : s.db.byId("mpcomment", id);
        if (id != -1 && (c == null || Records.intOf(Records.get(c, "storeId"), -1) != store)) {
            return Server.resp(9004, "该订单评价已被用户删除");
        }
        com.alibaba.fastjson.JSONArray changes = p.get("details") == null ? new com.alibaba.fastjson.JSONArray()
                : com.alibaba.fastjson.JSON.parseArray(p.get("details"));
        for (int i = 0; i < changes.size(); i++) {
            if (detail(s, store, changes.getJSONObject(i).getIntValue("id")) == null) {
                return Server.resp(9004, "没有这个服务");
            }
        }
        for (int i = 0; i < changes.size(); i++) {
            JSONObject ch = changes.getJSONObject(i);
            JSONObject d = detail(s, store, ch.getIntValue("id"));
            if (ch.containsKey("employeeId") && !employee(s, d, ch.getIntValue("employeeId"))) {
                return Server.resp(9004, "没有这个员工");
            }
            if (ch.containsKey("reply")) {
                d.put("reply", ch.getString("reply"));
            }
        }
        if (c != null && p.containsKey("content")) {
            c.put("reply", p.get("content"));
            log(s, s.db.byId("mporder", c.getIntValue("orderId")), operator, "回复评价：" + p.get("content"));
        }
        return Server.resp(200, "回复成功");
    }

    /** The account with login gets a WeChat mini-program for its stores (mode 2), as the platform binds one. */
    public static void bind(Server s, String login) {
        synchronized (s) {
            s.account(login).put("miniProgram", 2);
        }
    }

    /**
     * A customer (name, mobile) books the package for count people at the store of the account with login, and pays
     * price for it; refund true then asks for the money back. The package's services {id, name, count, price}, when
     * given, go with it as its serviceSet. Returns the order's id.
     */
    public static int customerOrders(Server s, String login, String name, String mobile, String pack, int count,
            float price, long vdate, boolean refund, JSONObject... services) {
        synchronized (s) {
            int owner = s.account(login).getIntValue("id");
            JSONObject store = s.db.first("store", st -> Records.intOf(Records.get(st, "ownerId"), -1) == owner);
            JSONObject o = new JSONObject(true);
            o.put("storeId", store.get("id"));
            o.put("shopName", store.get("shopName"));
            o.put("uuid", java.util.UUID.randomUUID().toString());
            o.put("status", refund ? "Refund" : "Paid");
            o.put("count", count);
            o.put("vdate", vdate);
            o.put("price", price);
            o.put("pay", Math.round(price * 100));
            JSONObject p = new JSONObject(true);
            p.put("name", pack);
            if (services.length > 0) {
                p.put("serviceSet", Arrays.asList(services));
            }
            o.put("pack", p);
            JSONObject a = new JSONObject(true);
            a.put("name", name);
            a.put("gender", "男");
            a.put("mobile", mobile);
            o.put("address", a);
            o.put("commented", false);
            s.db.insert("mporder", o);
            JSONObject d = new JSONObject(true);
            d.put("orderId", o.get("id"));
            d.put("serviceName", pack);
            d.put("count", count);
            s.db.insert("mporderdetail", d);
            log(s, o, name, "下单并支付" + price + "元");
            if (refund) {
                log(s, o, name, "申请退款");
            }
            return o.getIntValue("id");
        }
    }

    static void log(Server s, JSONObject order, String operator, String content) {
        JSONObject l = new JSONObject(true);
        l.put("orderId", order.get("id"));
        l.put("operator", operator);
        l.put("content", content);
        s.db.insert("mporderlog", l);
    }

    /** The store's order with the request's id, or null. */
    static JSONObject order(Server s, Map<String, String> p) {
        JSONObject o = s.db.byId("mporder", Server.intParam(p, "id"));
        return o != null && Records.intOf(Records.get(o, "storeId"), -1) == Server.intParam(p, "storeid") ? o : null;
    }

    static String operator(Server s, Map<String, String> p) {
        JSONObject a = s.accountByToken(p);
        return a == null ? null : a.getString("name") != null ? a.getString("name") : a.getString("login");
    }

    static Object list(Server s, Map<String, String> p) {
        if (s.accountByToken(p) == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        int store = Server.intParam(p, "storeid");
        String status = p.get("status");
        List<String> wanted = status == null || status.isEmpty() ? null : Arrays.asList(status.split(","));
        Double start = Criteria.number(p.get("start"));
        Double end = Criteria.number(p.get("end"));
        String mobile = p.get("mobile");
        List<JSONObject> orders = s.db.all("mporder", o -> Records.intOf(Records.get(o, "storeId"), -1) == store
                && (wanted == null || wanted.contains(o.getString("status")))
                && (start == null || Criteria.number(o.get("vdate")) >= start)
                && (end == null || Criteria.number(o.get("vdate")) <= end)
                && (mobile == null || mobile.equals(o.getJSONObject("address").getString("mobile"))));
        orders.sort(Records.order("vdate:desc"));
        int page = Math.max(1, Server.intParam(p, "page"));
        int from = Math.min(orders.size(), (page - 1) * Server.PAGE_SIZE);
        int to = Math.min(orders.size(), from + Server.PAGE_SIZE);
        JSONObject r = new JSONObject(true);
        r.put("content", new ArrayList<>(orders.subList(from, to)));
        r.put("first", page == 1);
        r.put("last", to >= orders.size());
        r.put("number", Server.intParam(p, "page"));
        return Server.data(r, "查询成功");
    }

    static Object info(Server s, Map<String, String> p) {
        String uuid = p.get("uuid");
        JSONObject o = s.db.first("mporder", x -> uuid != null && uuid.equals(x.getString("uuid")));
        return o == null ? Server.resp(9004, "没有这个订单") : Server.data(o, "查询成功");
    }

    static Object logs(Server s, Map<String, String> p) {
        JSONObject o = order(s, p);
        if (o == null) {
            return Server.resp(9004, "没有这个订单");
        }
        List<JSONObject> logs = s.db.all("mporderlog", l -> Records.intOf(Records.get(l, "orderId"), -1) == o.getIntValue("id"));
        logs.sort(Records.order("cdate:asc").thenComparing(Records.order("id:asc")));
        return Server.page(logs, -1, "查询成功");
    }

    /** Moves the order from one of the states in from to state to, logging action (and the reason when asked). */
    static Object change(Server s, Map<String, String> p, String from, String to, String action, boolean reason) {
        String operator = operator(s, p);
        if (operator == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject o = order(s, p);
        if (o == null) {
            return Server.resp(9004, "没有这个订单");
        }
        if (!Arrays.asList(from.split(",")).contains(o.getString("status"))) {
            return Server.resp(9002, "订单状态已变更，不能" + action);
        }
        String remark = p.get("remark");
        if (reason && (remark == null || remark.trim().isEmpty())) {
            return Server.resp(9002, "请填写原因");
        }
        o.put("status", to);
        log(s, o, operator, remark == null || remark.isEmpty() ? action : action + "：" + remark);
        return Server.data(o, "操作成功");
    }

    static Object remark(Server s, Map<String, String> p) {
        String operator = operator(s, p);
        if (operator == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject o = order(s, p);
        if (o == null) {
            return Server.resp(9004, "没有这个订单");
        }
        o.put("storeRemark", p.get("remark"));
        log(s, o, operator, "商家备注：" + p.get("remark"));
        return Server.data(o, "操作成功");
    }
}
