// Stand-in for the backend's work order, technician queue, room/token and reservation endpoints.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Work orders (table "order") hold their details in "orderDetail"; a detail is started by assign
 * (cdate) and finished by off (fdate). An employee is busy while one of their details runs; off puts
 * them at the end of the queue and counts one more turn. The queue (field "queue" of each employee)
 * lists employees who have not left first, in queue order. Beds and tokens are busy while an order
 * holds them and has a detail not finished. Every reservation change is logged in "reservationlog".
 */
public final class WorkHandlers {

    private WorkHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/order/create.do", WorkHandlers::createOrder);
        h.put("api/order/update.do", WorkHandlers::updateOrder);
        h.put("api/order/assign.do", (s, p) -> assignOff(s, p, true));
        h.put("api/order/off.do", (s, p) -> assignOff(s, p, false));
        h.put("api/order/assignall.do", WorkHandlers::assignAll);
        h.put("api/order/querylist.do", WorkHandlers::queryOrders);
        h.put("api/order/delete.do", WorkHandlers::deleteOrder);
        // its one caller (the employee screen) reads the option's value as "object", else defaultvalue
        h.put("api/store/getoption.do", (s, p) -> {
            int store = Server.intParam(p, "storeid");
            JSONObject o = s.db.first("storeoption", x -> Records.intOf(Records.get(x, "storeId"), -1) == store
                    && p.get("key") != null && p.get("key").equals(Records.str(x, "key")));
            return Server.data(o != null ? Records.get(o, "value") : p.get("defaultvalue"), "获取成功");
        });
        // the app copies each queue entry's display text ("item") onto its store employees, which the pickers show
        h.put("api/queue2/getcurrentqueue.do", (s, p) -> Server.page(view(queue(s, Server.intParam(p, "storeid"))), -1, "查询成功"));
        h.put("api/queue2/setcurrentqueue.do", WorkHandlers::setQueue);
        h.put("api/queue2/adjust.do", WorkHandlers::adjust);
        h.put("api/queue2/nextturn.do", (s, p) -> Server.page(view(nextTurn(s, Server.intParam(p, "storeid"))), -1, "查询成功"));
        h.put("api/queue2/turn.do", WorkHandlers::turn);
        h.put("api/queue/setreferqueue.do", WorkHandlers::setReferQueue);
        h.put("api/queue2/getrefqueue.do", (s, p) -> {
            List<JSONObject> items = referQueue(s, Server.intParam(p, "storeid"));
            return items.isEmpty() ? Server.resp(9004, "还没有设置基准排钟") : Server.page(view(items), -1, "查询成功");
        });
        h.put("api/employee/leave.do", (s, p) -> employeeState(s, p, "leaved", "leave", "停排", "复排"));
        h.put("api/employee/suspension.do", (s, p) -> employeeState(s, p, "queueState", "suspension", "休息", "复排"));
        h.put("api/room/querystatuslist.do", WorkHandlers::roomStatus);
        h.put("api/token/querystatuslist.do", WorkHandlers::tokenStatus);
        h.put("api/token/createarray.do", WorkHandlers::createTokens);
        h.put("api/room/create.do", (s, p) -> bedIds(s, s.generic("api/room/create.do", p)));
        h.put("api/room/update.do", (s, p) -> bedIds(s, s.generic("api/room/update.do", p)));
        h.put("api/reservation/createbyjson.do", WorkHandlers::createReservation);
        h.put("api/reservation/update.do", WorkHandlers::updateReservation);
        h.put("api/reservation/status.do", WorkHandlers::reservationStatus);
        h.put("api/reservation/delete.do", WorkHandlers::deleteReservation);
        h.put("api/reservation/examineRefund.do", (s, p) -> refund(s, p, true));
        h.put("api/reservation/refuseExamineRefund.do", (s, p) -> refund(s, p, false));
        h.put("api/reservation/queryrecordlist.do", WorkHandlers::reservationLog);
        h.put("api/reservation/querylist.do", WorkHandlers::queryReservations);
        h.put("api/mph/querysuggesttime.do", WorkHandlers::suggestTime);
        h.put("api/attachment/upload.do", WorkHandlers::upload);
        h.put("api/attachment/file/", (s, p) -> {
            JSONObject a = s.db.first("attachment", x -> x.getString("name").equals(p.get("file")));
            return a == null ? Server.resp(9004, "文件不存在") : new Server.Attachment(a.getString("name"), (byte[]) a.get("data"));
        });
        Server.Handler employeeUpdate = h.get("api/employee/update.do");
        h.put("api/employee/update.do", (s, p) -> {
            // the WeChat reservation screens send these fields under the names of their requests
            p = new java.util.HashMap<>(p);
            for (String[] f : new String[][]{{"subscribe", "subscribable"}, {"tags", "tag"}, {"bindServiceIds", "bindServices"}, {"icon", "iconUrl"}}) {
                if (p.containsKey(f[0])) {
                    p.put(f[1], p.remove(f[0]));
                }
            }
            if (p.containsKey("subscribable")) {
                p.put("subscribable", String.valueOf("1".equals(p.get("subscribable"))));
            }
            return employeeUpdate != null ? employeeUpdate.handle(s, p) : s.generic("api/employee/update.do", p);
        });
    }

    /**
     * A file (an employee's photo) kept under its name ("name", the file part's name else), the one sent before under
     * that name replaced; result: the address it is served at, with no token (as the WeChat side shows it).
     */
    private static Object upload(Server s, Map<String, String> p) {
        byte[] data = Server.upload(p, "file");
        String file = p.get("file");
        String name = p.get("name") != null && !p.get("name").isEmpty() ? p.get("name") : file == null ? null : file.substring(file.indexOf(") ") + 2);
        if (s.accountByToken(p) == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        if (data == null || data.length == 0 || name == null || name.contains("/")) {
            return Server.resp(9002, "没有上传文件");
        }
        s.db.table("attachment").removeIf(x -> name.equals(x.getString("name")));
        JSONObject a = new JSONObject(true);
        a.put("name", name);
        a.put("data", data);
        s.db.insert("attachment", a);
        return Server.resp(200, s.baseUrl() + "api/attachment/file/" + name);
    }

    /** Stores a record (JSON text) in table for the server's newest store; for tests' starting data. */
    public static int put(Server s, String table, String json) {
        JSONObject r = JSON.parseObject(json);
        List<JSONObject> stores = s.db.table("store");
        JSONObject store = stores.isEmpty() ? null : stores.get(stores.size() - 1);
        if (store != null) {
            Server.scopeToStore(r, store.getIntValue("id"));
        }
        if (table.equals("reservation")) {
            describeReservation(r);
        }
        s.db.insert(table, r);
        return r.getIntValue("id");
    }

    /** Sets a store option of the server's newest store; for tests' starting data. */
    public static void option(Server s, String key, String value) {
        List<JSONObject> stores = s.db.table("store");
        JSONObject o = new JSONObject();
        o.put("key", key);
        o.put("value", value);
        s.setOptions("storeoption", "storeId", stores.get(stores.size() - 1).getIntValue("id"), o.toJSONString());
    }

    /** The value stored for a store option of the server's newest store (null if none); for tests. */
    public static String option(Server s, String key) {
        List<JSONObject> stores = s.db.table("store");
        int store = stores.get(stores.size() - 1).getIntValue("id");
        JSONObject o = s.db.first("storeoption", x -> Records.intOf(Records.get(x, "storeId"), -1) == store && key.equals(Records.str(x, "key")));
        return o == null ? null : Records.str(o, "value");
    }

    /** Sets one field of a stored record; for tests' starting data. */
    public static void set(Server s, String table, int id, String field, Object value) {
        Records.set(s.db.byId(table, id), field, value);
    }

    /** The id of the newest record of table (0 if none); for tests. */
    public static int last(Server s, String table) {
        List<JSONObject> rs = s.db.table(table);
        return rs.isEmpty() ? 0 : rs.get(rs.size() - 1).getIntValue("id");
    }

    /** The stored record of table with that id, as JSON text (null if none); for tests. */
    public static String get(Server s, String table, int id) {
        JSONObject r = s.db.byId(table, id);
        return r == null ? null : r.toJSONString();
    }

    private static boolean inStore(JSONObject r, int storeId) {
        return storeId < 0 || Records.get(r, "storeId") == null || Records.intOf(Records.get(r, "storeId"), -1) == storeId;
    }

    private static String time(Object date) {
        Double d = Criteria.number(date);
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(d.longValue()));
    }

    // ------------------------------------------------------------------ work orders

    private static List<JSONObject> details(JSONObject order) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = order.getJSONArray("orderDetail");
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                out.add(a.getJSONObject(i));
            }
        }
        return out;
    }

    private static boolean open(JSONObject order) {
        List<JSONObject> ds = details(order);
        return ds.isEmpty() || ds.stream().anyMatch(d -> d.get("fdate") == null);
    }

    private static int nextDetailId(Server s) {
        int max = 0;
        for (JSONObject o : s.db.table("order")) {
            for (JSONObject d : details(o)) {
                max = Math.max(max, d.getIntValue("id"));
            }
        }
        return max + 1;
    }

    /** Gives new details ids and the display texts the app shows for each detail. */
    private static void describe(Server s, JSONObject order) {
        int next = nextDetailId(s);
        JSONArray a = new JSONArray();
        for (JSONObject d : details(order)) {
            if (d.getIntValue("id") <= 0) {
                d.put("id", next++);
            }
            JSONObject service = d.getJSONObject("service");
            JSONObject employee = d.getJSONObject("employee");
            StringBuilder item = new StringBuilder(service != null ? service.getString("name") : String.valueOf(d.get("gname")));
            if (d.getJSONObject("bed") != null) {
                // the app sends the bed with its room, which lists the bed again: keep the room beside it only
                d.getJSONObject("bed").remove("room");
            }
            for (String ref : new String[]{"employee", "room", "bed", "service"}) {
                JSONObject x = d.getJSONObject(ref);
                if (x != null && x.get("item") == null) {
                    x.put("item", ref.equals("employee") ? shown(x) : x.get("name"));
                }
            }
            if (employee != null && employee.getString("name") != null) {
                item.append("，").append(employee.getString("name"));
            }
            d.put("item", item.toString());
            d.put("description", d.get("fdate") != null ? "已下钟" : d.get("cdate") != null ? "已上钟" : "未上钟");
            a.add(d);
        }
        order.put("orderDetail", a);
        String remark = Records.str(order, "remark");
        order.put("description", time(Records.get(order, "cdate")) + "开单" + (remark == null || remark.isEmpty() ? "" : "，" + remark));
    }

    /** The token is held by another open order of the store. */
    private static boolean tokenTaken(Server s, JSONObject order) {
        JSONObject token = order.getJSONObject("token");
        if (token == null || token.getIntValue("id") <= 0) {
            return false;
        }
        int tid = token.getIntValue("id");
        int oid = order.getIntValue("id");
        return s.db.first("order", o -> o.getIntValue("id") != oid && open(o) && o.getJSONObject("token") != null
                && o.getJSONObject("token").getIntValue("id") == tid) != null;
    }

    private static Object createOrder(Server s, Map<String, String> p) {
        String json = p.get("workorder");
        if (json == null || !json.trim().startsWith("{")) {
            return Server.resp(9002, "缺少工单信息");
        }
        JSONObject o = JSON.parseObject(json);
        o.remove("id");
        if (details(o).isEmpty()) {
            return Server.resp(9002, "工单没有服务项目");
        }
        if (tokenTaken(s, o)) {
            return Server.resp(9002, "该手牌正在使用中");
        }
        Server.scopeToStore(o, Server.intParam(p, "storeid"));
        if (o.get("cdate") == null) {
            o.put("cdate", System.currentTimeMillis());
        }
        describe(s, o);
        s.db.insert("order", o);
        return Server.data(o, "开单成功");
    }

    private static Object updateOrder(Server s, Map<String, String> p) {
        String json = p.get("workorder");
        JSONObject given = json != null && json.trim().startsWith("{") ? JSON.parseObject(json) : new JSONObject();
        int id = p.containsKey("id") ? Server.intParam(p, "id") : given.getIntValue("id");
        JSONObject o = s.db.byId("order", id);
        if (o == null) {
            return Server.resp(9004, "工单不存在");
        }
        given.remove("id");
        given.remove("storeId");
        Records.merge(o, given);
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().equals("checkout") || e.getKey().equals("consumeid")) {
                o.put(e.getKey(), e.getValue());
            }
        }
        describe(s, o);
        return Server.data(o, "修改成功");
    }

    private static JSONObject employee(Server s, JSONObject detail) {
        JSONObject e = detail.getJSONObject("employee");
        return e == null ? null : s.db.byId("employee", e.getIntValue("id"));
    }

    private static void start(Server s, JSONObject d, long now) {
        d.put("cdate", now);
        JSONObject e = employee(s, d);
        if (e != null) {
            Records.set(e, "busy", true);
        }
    }

    private static Object assignOff(Server s, Map<String, String> p, boolean assign) {
        JSONObject o = s.db.byId("order", Server.intParam(p, "id"));
        if (o == null) {
            return Server.resp(9004, "工单不存在");
        }
        int did = Server.intParam(p, "detailid");
        JSONObject d = details(o).stream().filter(x -> x.getIntValue("id") == did).findFirst().orElse(null);
        if (d == null) {
            return Server.resp(9004, "工单中没有这个服务项目");
        }
        long now = System.currentTimeMillis();
        if (assign) {
            if (d.get("cdate") != null) {
                return Server.resp(9002, "该服务项目已经上钟");
            }
            if (p.containsKey("employeeid") && d.getJSONObject("employee") != null) {
                d.getJSONObject("employee").put("id", Server.intParam(p, "employeeid"));
            }
            start(s, d, now);
        } else {
            if (d.get("cdate") == null) {
                return Server.resp(9002, "该服务项目还没有上钟");
            }
            if (d.get("fdate") != null) {
                return Server.resp(9002, "该服务项目已经下钟");
            }
            d.put("fdate", now);
            JSONObject e = employee(s, d);
            if (e != null) {
                int eid = e.getIntValue("id");
                boolean stillBusy = s.db.table("order").stream().flatMap(x -> details(x).stream())
                        .anyMatch(x -> x.get("cdate") != null && x.get("fdate") == null && x.getJSONObject("employee") != null
                                && x.getJSONObject("employee").getIntValue("id") == eid);
                Records.set(e, "busy", stillBusy);
                Records.set(e, "turnCount", Records.intOf(Records.get(e, "turnCount"), 0) + 1);
                int last = queue(s, Records.intOf(Records.get(e, "storeId"), -1)).stream()
                        .mapToInt(x -> Records.intOf(Records.get(x, "queue"), 0)).max().orElse(0);
                Records.set(e, "queue", last + 1);
            }
        }
        describe(s, o);
        return Server.data(o, assign ? "上钟成功" : "下钟成功");
    }

    private static Object assignAll(Server s, Map<String, String> p) {
        JSONObject o = s.db.byId("order", Server.intParam(p, "id"));
        if (o == null) {
            return Server.resp(9004, "工单不存在");
        }
        long now = System.currentTimeMillis();
        int n = 0;
        for (JSONObject d : details(o)) {
            if (d.get("cdate") == null && d.get("service") != null && d.getIntValue("goodId") == 0) {
                start(s, d, now);
                n++;
            }
        }
        describe(s, o);
        return n == 0 ? Server.resp(9002, "没有需要上钟的服务项目") : Server.resp(200, n + "项服务已上钟");
    }

    /**
     * Deletes the order; employees whose service ran are free again unless busy elsewhere. With cancel 1 they
     * keep their place in the queue, otherwise they go to its end.
     */
    private static Object deleteOrder(Server s, Map<String, String> p) {
        JSONObject o = s.db.byId("order", Server.intParam(p, "id"));
        if (o == null) {
            return Server.resp(9004, "工单不存在");
        }
        s.db.delete("order", o.getIntValue("id"));
        boolean keep = Server.intParam(p, "cancel") == 1;
        for (JSONObject d : details(o)) {
            JSONObject e = employee(s, d);
            if (e == null || d.get("cdate") == null || d.get("fdate") != null) {
                continue;
            }
            int eid = e.getIntValue("id");
            Records.set(e, "busy", s.db.table("order").stream().flatMap(x -> details(x).stream())
                    .anyMatch(x -> x.get("cdate") != null && x.get("fdate") == null && refId(x, "employee") == eid));
            if (!keep) {
                int last = queue(s, Records.intOf(Records.get(e, "storeId"), -1)).stream()
                        .mapToInt(x -> Records.intOf(Records.get(x, "queue"), 0)).max().orElse(0);
                Records.set(e, "queue", last + 1);
            }
        }
        return Server.resp(200, "删除成功");
    }

    /** The store's orders not yet checked out, by the criteria given. */
    private static Object queryOrders(Server s, Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        java.util.function.Predicate<JSONObject> test = Server.criteria(p.get("criteria"));
        List<JSONObject> items = s.db.all("order", o -> inStore(o, storeId) && o.get("checkout") == null && test.test(o));
        items.sort(Records.order(p.get("order")));
        return Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
    }

    // ------------------------------------------------------------------ technician queue

    private static boolean leaved(JSONObject e) {
        Object v = Records.get(e, "leaved");
        return "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v));
    }

    /** The store's employees: those in the queue first in queue order, then those who left or rest. */
    static List<JSONObject> queue(Server s, int storeId) {
        List<JSONObject> items = s.db.all("employee", e -> inStore(e, storeId) && Records.get(e, "ddate") == null);
        items.sort(Comparator.<JSONObject>comparingInt(e -> leaved(e) || Records.intOf(Records.get(e, "queueState"), 0) != 0 ? 1 : 0)
                .thenComparingInt(e -> Records.intOf(Records.get(e, "queue"), Integer.MAX_VALUE))
                .thenComparingInt(e -> Records.intOf(Records.get(e, "id"), 0)));
        return items;
    }

    /** An employee's display text as the app's own display reads it (Employee.getDisplayName): number with 号, then name. */
    static String shown(JSONObject e) {
        String sn = Records.str(e, "sn");
        return (sn == null || sn.isEmpty() ? "" : sn + "号") + Records.str(e, "name");
    }

    /** The employees as answered: copies with their display text and queue state described. */
    private static List<JSONObject> view(List<JSONObject> items) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : items) {
            JSONObject v = Records.copy(e);
            v.put("item", shown(e));
            // the app adds "，停排" itself for an employee who left the queue
            String state = leaved(e) ? "" : Records.intOf(Records.get(e, "queueState"), 0) != 0 ? "休息，"
                    : "true".equals(String.valueOf(Records.get(e, "busy"))) ? "上钟，" : "空闲，";
            v.put("description", state + "轮钟" + Records.intOf(Records.get(e, "turnCount"), 0) + "圈");
            out.add(v);
        }
        return out;
    }

    /** Today's starting order: employees in the queue, fewest turns first. */
    private static List<JSONObject> nextTurn(Server s, int storeId) {
        List<JSONObject> items = queue(s, storeId);
        items.removeIf(e -> leaved(e) || Records.intOf(Records.get(e, "queueState"), 0) != 0);
        items.sort(Comparator.comparingInt(e -> Records.intOf(Records.get(e, "turnCount"), 0)));
        return items;
    }

    /** The store's employees that the posted "queue" names, in its order; else the answer that refuses it. */
    private static Object queued(Server s, Map<String, String> p) {
        String q = p.get("queue");
        if (q == null || !q.trim().startsWith("[")) {
            return Server.resp(9002, "缺少排钟队列");
        }
        JSONArray ids = JSON.parseArray(q);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject e = s.db.byId("employee", ids.getIntValue(i));
            if (e == null || !inStore(e, Server.intParam(p, "storeid"))) {
                return Server.resp(9004, "员工不存在");
            }
            out.add(e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object setQueue(Server s, Map<String, String> p) {
        Object q = queued(s, p);
        if (!(q instanceof List)) {
            return q;
        }
        List<JSONObject> ids = (List<JSONObject>) q;
        for (int i = 0; i < ids.size(); i++) {
            Records.set(ids.get(i), "queue", i + 1);
        }
        return Server.page(view(queue(s, Server.intParam(p, "storeid"))), -1, "提交成功");
    }

    /** The store's reference queue (the employees' field "refQueue"), in its order. */
    private static List<JSONObject> referQueue(Server s, int storeId) {
        List<JSONObject> items = queue(s, storeId);
        items.removeIf(e -> Records.get(e, "refQueue") == null);
        items.sort(Comparator.comparingInt(e -> Records.intOf(Records.get(e, "refQueue"), 0)));
        return items;
    }

    /** The employees of queue, in order, become the store's reference queue; employees left out leave it. */
    @SuppressWarnings("unchecked")
    private static Object setReferQueue(Server s, Map<String, String> p) {
        Object q = queued(s, p);
        if (!(q instanceof List)) {
            return q;
        }
        List<JSONObject> ids = (List<JSONObject>) q;
        int storeId = Server.intParam(p, "storeid");
        for (JSONObject e : queue(s, storeId)) {
            int at = ids.indexOf(e);
            Records.set(e, "refQueue", at < 0 ? null : at + 1);
        }
        return Server.page(view(referQueue(s, storeId)), -1, "提交成功");
    }

    private static Object adjust(Server s, Map<String, String> p) {
        JSONObject e = s.db.byId("employee", Server.intParam(p, "employeeid"));
        int count = Server.intParam(p, "turncount");
        if (e == null) {
            return Server.resp(9004, "员工不存在");
        }
        if (count < 0) {
            return Server.resp(9002, "圈数不能小于0");
        }
        Records.set(e, "turnCount", count);
        return Server.resp(200, "修改成功");
    }

    /** Starts today's queue in the next-turn order; answers the time, kept as the store's last turn time. */
    private static Object turn(Server s, Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        List<JSONObject> order = nextTurn(s, storeId);
        for (int i = 0; i < order.size(); i++) {
            Records.set(order.get(i), "queue", i + 1);
            Records.set(order.get(i), "turnCount", 0);
        }
        String now = time(System.currentTimeMillis());
        JSONObject option = new JSONObject();
        option.put("key", "workqueue_lastturn_time");
        option.put("value", now);
        s.setOptions("storeoption", "storeId", storeId, option.toJSONString());
        return Server.resp(200, now);
    }

    private static Object employeeState(Server s, Map<String, String> p, String field, String param, String on, String off) {
        JSONObject e = s.db.byId("employee", Server.intParam(p, "id"));
        if (e == null) {
            return Server.resp(9004, "员工不存在");
        }
        boolean set = "1".equals(p.get(param)) || "true".equals(p.get(param));
        Records.set(e, field, field.equals("leaved") ? (Object) set : (Object) (set ? 1 : 0));
        JSONObject r = Server.page(view(queue(s, Records.intOf(Records.get(e, "storeId"), -1))), -1,
                Records.str(e, "name") + "已" + (set ? on : off));
        return r;
    }

    // ------------------------------------------------------------------ rooms, beds and tokens

    private static List<JSONObject> runningDetails(Server s, int storeId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : s.db.all("order", o -> inStore(o, storeId))) {
            for (JSONObject d : details(o)) {
                if (d.get("fdate") == null) {
                    out.add(d);
                }
            }
        }
        return out;
    }

    private static int refId(JSONObject d, String field) {
        JSONObject r = d.getJSONObject(field);
        return r == null ? -1 : r.getIntValue("id");
    }

    /** A batch of tokens named prefix + number + suffix, numbered from start; else the generic JSON array. */
    private static Object createTokens(Server s, Map<String, String> p) {
        if (!p.containsKey("count")) {
            return s.generic("api/token/createarray.do", p);
        }
        int start = Server.intParam(p, "start");
        int count = Server.intParam(p, "count");
        if (count <= 0) {
            return Server.resp(9002, "数量必须大于0");
        }
        String prefix = p.get("prefix") == null ? "" : p.get("prefix");
        String suffix = p.get("suffix") == null ? "" : p.get("suffix");
        List<JSONObject> made = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JSONObject t = new JSONObject(true);
            t.put("name", prefix + (start + i) + suffix);
            t.put("item", t.get("name"));
            Server.scopeToStore(t, Server.intParam(p, "storeid"));
            made.add(s.db.insert("token", t));
        }
        return Server.page(made, -1, "生成成功");
    }

    /** Gives the beds of the stored room an answer holds ids of their own, unique among all beds. */
    private static Object bedIds(Server s, Object answer) {
        JSONObject room = ((JSONObject) answer).getJSONObject("object");
        JSONArray beds = room == null ? null : room.getJSONArray("bedList");
        if (beds == null) {
            return answer;
        }
        int next = 1;
        for (JSONObject r : s.db.table("room")) {
            JSONArray bs = r.getJSONArray("bedList");
            for (int i = 0; bs != null && i < bs.size(); i++) {
                next = Math.max(next, bs.getJSONObject(i).getIntValue("id") + 1);
            }
        }
        for (int i = 0; i < beds.size(); i++) {
            JSONObject b = beds.getJSONObject(i);
            if (b.getIntValue("id") <= 0) {
                b.put("id", next++);
            }
            b.remove("room");
        }
        room.put("bedList", beds);
        return answer;
    }

    private static Object roomStatus(Server s, Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        List<JSONObject> rooms = s.db.all("room", r -> inStore(r, storeId));
        if (rooms.isEmpty()) {
            return Server.resp(9004, "店内没有任何房间");
        }
        List<JSONObject> running = runningDetails(s, storeId);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject room : rooms) {
            JSONObject v = Records.copy(room);
            int rid = v.getIntValue("id");
            JSONArray beds = v.getJSONArray("bedList");
            int busy = 0;
            int total = beds == null ? 0 : beds.size();
            for (int i = 0; i < total; i++) {
                JSONObject b = beds.getJSONObject(i);
                int bid = b.getIntValue("id");
                boolean used = running.stream().anyMatch(d -> refId(d, "bed") == bid && bid > 0);
                b.put("description", used ? "忙" : "空闲");
                busy += used ? 1 : 0;
            }
            boolean roomUsed = running.stream().anyMatch(d -> refId(d, "room") == rid);
            v.put("description", total == 0 ? (roomUsed ? "忙" : "空闲") : "空闲床位" + (total - busy) + "个，共" + total + "个");
            out.add(v);
        }
        return Server.page(out, -1, "查询成功");
    }

    private static Object tokenStatus(Server s, Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        List<JSONObject> tokens = s.db.all("token", t -> inStore(t, storeId));
        if (tokens.isEmpty()) {
            return Server.resp(9004, "店内没有任何手牌");
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : tokens) {
            JSONObject v = Records.copy(t);
            int tid = v.getIntValue("id");
            boolean busy = s.db.first("order", o -> inStore(o, storeId) && open(o) && refId(o, "token") == tid) != null;
            v.put("busy", busy);
            v.put("description", busy ? "使用中" : "空闲");
            out.add(v);
        }
        return Server.page(out, -1, "查询成功");
    }

    // ------------------------------------------------------------------ reservations

    private static void describeReservation(JSONObject r) {
        r.put("item", Records.str(r, "name") + "，" + Records.str(r, "tel"));
        StringBuilder items = new StringBuilder();
        JSONArray data = r.getJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject x = data.getJSONObject(i);
                items.append(i > 0 ? "，" : "").append(x.getString("sname")).append(x.getString("ename") == null ? "" : "/" + x.getString("ename"));
            }
        }
        // the reserved services as the change log shows them
        r.put("reservDataDescription", items.toString());
        r.put("description", "到店时间：" + time(Records.get(r, "vdate")) + (items.length() == 0 ? "" : "，" + items));
    }

    private static void log(Server s, Map<String, String> p, JSONObject before, JSONObject after, int type) {
        JSONObject l = new JSONObject(true);
        l.put("storeId", Records.get(before, "storeId"));
        l.put("rid", before.get("id"));
        l.put("type", type);
        l.put("old_date", before.toJSONString());
        l.put("new_date", after == null ? null : after.toJSONString());
        JSONObject a = s.accountByToken(p);
        if (a != null) {
            JSONObject op = new JSONObject(true);
            op.put("id", a.get("id"));
            op.put("name", a.get("name"));
            op.put("item", a.get("name"));
            l.put("operator", op);
        }
        s.db.insert("reservationlog", l);
    }

    private static Object createReservation(Server s, Map<String, String> p) {
        String json = p.get("reservation");
        if (json == null || !json.trim().startsWith("{")) {
            return Server.resp(9002, "缺少预约信息");
        }
        JSONObject r = JSON.parseObject(json);
        r.remove("id");
        if (p.containsKey("vdate")) {
            r.put("vdate", Long.parseLong(p.get("vdate")));
        }
        if (r.get("vdate") == null) {
            return Server.resp(9002, "请选择到店时间");
        }
        if (Records.str(r, "tel") == null || Records.str(r, "tel").isEmpty()) {
            return Server.resp(9002, "请输入预约电话");
        }
        Server.scopeToStore(r, Server.intParam(p, "storeid"));
        if (r.get("state") == null) {
            r.put("state", "NEW");
        }
        describeReservation(r);
        s.db.insert("reservation", r);
        return Server.data(r, "预约成功");
    }

    private static Object updateReservation(Server s, Map<String, String> p) {
        JSONObject r = s.db.byId("reservation", Server.intParam(p, "id"));
        if (r == null) {
            return Server.resp(9004, "预约不存在");
        }
        JSONObject before = Records.copy(r);
        for (String f : new String[]{"name", "tel", "remark", "state", "remind"}) {
            if (p.containsKey(f)) {
                r.put(f, p.get(f));
            }
        }
        if (p.containsKey("vdate")) {
            r.put("vdate", Long.parseLong(p.get("vdate")));
        }
        if (p.containsKey("count")) {
            r.put("customerCount", Server.intParam(p, "count"));
        }
        if (p.containsKey("reservationdata")) {
            r.put("data", JSON.parseArray(p.get("reservationdata")));
        }
        describeReservation(r);
        log(s, p, before, r, 2);
        return Server.data(r, "修改成功");
    }

    private static Object reservationStatus(Server s, Map<String, String> p) {
        JSONObject r = s.db.byId("reservation", Server.intParam(p, "id"));
        if (r == null) {
            return Server.resp(9004, "预约不存在");
        }
        String status = p.get("status");
        String now = Records.str(r, "state");
        if (status == null) {
            return Server.resp(9002, "缺少预约状态");
        }
        if (status.equals(now)) {
            return Server.resp(9002, "预约已经是这个状态");
        }
        JSONObject before = Records.copy(r);
        r.put("state", status);
        if (status.equals("REFUSE") && p.containsKey("remark")) {
            r.put("statusNote", p.get("remark"));
        }
        describeReservation(r);
        log(s, p, before, r, 2);
        return Server.data(r, "操作成功");
    }

    private static Object deleteReservation(Server s, Map<String, String> p) {
        JSONObject r = s.db.byId("reservation", Server.intParam(p, "id"));
        if (r == null) {
            return Server.resp(9004, "预约不存在");
        }
        log(s, p, Records.copy(r), null, 1);
        s.db.delete("reservation", r.getIntValue("id"));
        return Server.resp(200, "删除成功");
    }

    private static Object refund(Server s, Map<String, String> p, boolean agree) {
        JSONObject r = s.db.byId("reservation", Server.intParam(p, "id"));
        if (r == null) {
            return Server.resp(9004, "预约不存在");
        }
        // the store may refund any paid reservation not yet refunded; refusing answers a customer's request
        if (agree && (!"true".equals(String.valueOf(r.get("pay"))) || "REFUNDED".equals(Records.str(r, "state")))) {
            return Server.resp(9002, "该预约没有可退的款项");
        }
        if (!agree && !"true".equals(String.valueOf(r.get("waitRefund")))) {
            return Server.resp(9002, "该预约没有申请退款");
        }
        JSONObject before = Records.copy(r);
        r.put("waitRefund", false);
        if (agree) {
            r.put("state", "REFUNDED");
        } else {
            r.put("refuseReason", p.containsKey("reason") ? p.get("reason") : p.get("remark"));
        }
        describeReservation(r);
        log(s, p, before, r, 2);
        return Server.data(r, agree ? "退款成功" : "已拒绝退款");
    }

    /**
     * The generic query, after reading the SQL restriction form the reservation warner sends
     * ({alias}.vdate > 'yyyy-MM-dd HH:mm:ss') as the plain field compared with the time in milliseconds.
     */
    private static Object queryReservations(Server s, Map<String, String> p) {
        String c = p.get("criteria");
        if (c != null && c.contains("{alias}.")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("'(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})'").matcher(c.replace("{alias}.", ""));
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                try {
                    m.appendReplacement(sb, String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.group(1)).getTime()));
                } catch (java.text.ParseException e) {
                    return Server.resp(9002, "时间格式错误");
                }
            }
            m.appendTail(sb);
            p = new java.util.HashMap<>(p);
            p.put("criteria", sb.toString());
        }
        return s.generic("api/reservation/querylist.do", p);
    }

    /** Minutes the services of a reservation's data take one after the other: each service's duration (an hour if it names none) times its count. */
    private static long minutes(Server s, JSONArray data) {
        long m = 0;
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject x = data.getJSONObject(i);
            JSONObject service = s.db.byId("service", Records.intOf(x.get("serviceId"), -1));
            int duration = service == null ? 0 : Records.intOf(Records.get(service, "duration"), 0);
            Double count = Criteria.number(x.get("count"));
            m += Math.round((duration > 0 ? duration : 60) * (count == null || count <= 0 ? 1 : count));
        }
        return m;
    }

    /**
     * The free times of the day ("day" yyyyMMdd) for the services of "data": the store's reservation hours (yuyueStart
     * to yuyueEnd, "凌晨" on the next day), from now on for today, less the reservations already made with the
     * employees named, each free time long enough for the services; as the app's SuggestTimeItem.
     */
    private static Object suggestTime(Server s, Map<String, String> p) {
        JSONObject store = s.db.byId("store", Server.intParam(p, p.containsKey("storeId") ? "storeId" : "storeid"));
        JSONArray data = p.get("data") == null ? null : JSON.parseArray(p.get("data"));
        if (store == null || data == null || data.isEmpty()) {
            return Server.resp(9002, "缺少门店或服务项目");
        }
        String from = Records.str(store, "yuyueStart"), to = Records.str(store, "yuyueEnd");
        java.util.Calendar day = java.util.Calendar.getInstance();
        try {
            day.setTime(new SimpleDateFormat("yyyyMMdd").parse(p.get("day")));
        } catch (Exception e) {
            return Server.resp(9002, "日期格式错误");
        }
        JSONArray free = new JSONArray();
        if (from == null || to == null || !from.matches("\\d{2}:\\d{2}") || !to.matches("(凌晨)?\\d{2}:\\d{2}")) {
            return Server.data(free, "门店还没有设置预约时间");
        }
        long open = day.getTimeInMillis() + clock(from);
        long close = day.getTimeInMillis() + clock(to) + (to.startsWith("凌晨") || clock(to) <= clock(from) ? 86400000L : 0);
        long need = minutes(s, data) * 60000L;
        java.util.Set<Integer> staff = new java.util.HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            int e = Records.intOf(data.getJSONObject(i).get("employeeId"), 0);
            if (e > 0) {
                staff.add(e);
            }
        }
        List<long[]> busy = new ArrayList<>();
        List<String> over = java.util.Arrays.asList("REFUSE", "CANCELED", "FINISHED", "COMMENTED", "REFUNDED");
        for (JSONObject r : s.db.all("reservation", r -> inStore(r, store.getIntValue("id")) && !over.contains(Records.str(r, "state")))) {
            JSONArray made = r.getJSONArray("data");
            Double at = Criteria.number(Records.get(r, "vdate"));
            if (at != null && made != null && made.stream().anyMatch(x -> staff.contains(Records.intOf(((JSONObject) x).get("employeeId"), 0)))) {
                busy.add(new long[]{at.longValue(), at.longValue() + minutes(s, made) * 60000L});
            }
        }
        busy.sort(Comparator.comparingLong(b -> b[0]));
        busy.add(new long[]{close, close});
        // from now on (to the next ten minutes) for today
        long t = Math.max(open, (System.currentTimeMillis() / 600000L + 1) * 600000L);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        for (long[] b : busy) {
            long end = Math.min(b[0], close);
            if (end - t >= need) {
                JSONObject item = new JSONObject(true);
                item.put("start", t);
                item.put("end", end);
                item.put("sdateStr", hm.format(new Date(t)));
                item.put("edateStr", hm.format(new Date(end)));
                free.add(item);
            }
            t = Math.max(t, b[1]);
        }
        return Server.data(free, "查询成功");
    }

    /** Milliseconds after midnight of "HH:mm" (after a leading "凌晨"). */
    private static long clock(String hm) {
        String[] x = hm.replace("凌晨", "").split(":");
        return (Integer.parseInt(x[0]) * 60L + Integer.parseInt(x[1])) * 60000L;
    }

    private static Object reservationLog(Server s, Map<String, String> p) {
        int storeId = Server.intParam(p, "storeid");
        java.util.function.Predicate<JSONObject> test = Server.criteria(p.get("criteria"));
        List<JSONObject> items = s.db.all("reservationlog", l -> inStore(l, storeId) && test.test(l));
        items.sort(Records.order("cdate:desc"));
        return items.isEmpty() ? Server.resp(9004, "没有预约修改记录") : Server.page(items, -1, "查询成功");
    }
}
