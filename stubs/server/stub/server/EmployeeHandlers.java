// Stand-in backend routes for an employee's own records (employee self-service), an employee's position
// and the permissions of roles and employees.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The wage prepayment (loan) form posts the employee's id beside the loan as "employeeid"; the employee's own
 * prepayment log then asks for its loans by criteria "employeeId = n". The loan is stored with that id.
 * Employee create/update carry the position's id as "titleid": the employee keeps the stored position as "title".
 * Permissions are the JSON text of the denied keys ({"m_as":0, ...}): a role's defaults are kept per store in table
 * "roleauthority", an employee's own as its field "authority"; an employee without its own has its role's.
 */
final class EmployeeHandlers {

    private EmployeeHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/loan/create.do", (s, p) -> {
            Object answer = s.generic("api/loan/create.do", p);
            if (p.get("employeeid") != null && answer instanceof JSONObject
                    && ((JSONObject) answer).get("object") instanceof JSONObject) {
                JSONObject loan = s.db.byId("loan", ((JSONObject) answer).getJSONObject("object").getIntValue("id"));
                if (loan != null) {
                    loan.put("employeeId", Server.intParam(p, "employeeid"));
                }
            }
            return answer;
        });
        for (String verb : new String[]{"create", "update"}) {
            Server.Handler save = h.get("api/employee/" + verb + ".do");
            h.put("api/employee/" + verb + ".do", (s, p) -> {
                JSONObject title = p.get("titleid") == null ? null : s.db.byId("title", Server.intParam(p, "titleid"));
                if (p.get("titleid") != null && title == null) {
                    return Server.resp(9004, "员工职位不存在");
                }
                Object answer = save != null ? save.handle(s, p) : s.generic("api/employee/" + verb + ".do", p);
                JSONObject shown = answer instanceof JSONObject ? ((JSONObject) answer).getJSONObject("object") : null;
                JSONObject e = shown == null ? null : s.db.byId("employee", shown.getIntValue("id"));
                if (e != null) {
                    if (title != null) {
                        Records.set(e, "title", Records.copy(title));
                    }
                    Records.merge(shown, e);
                }
                return answer;
            });
        }
        h.put("api/employee/getroleauthority.do", (s, p) -> {
            JSONObject r = roleAuthority(s, Server.intParam(p, "storeid"), p.get("role"));
            return r == null ? Server.resp(9002, "角色错误") : Server.data(Records.str(r, "authority"), "获取成功");
        });
        h.put("api/employee/setroleauthority.do", (s, p) -> {
            JSONObject r = roleAuthority(s, Server.intParam(p, "storeid"), p.get("role"));
            if (r == null || !wellFormed(p.get("authority"))) {
                return Server.resp(9002, r == null ? "角色错误" : "权限格式错误");
            }
            Records.set(r, "authority", p.get("authority"));
            return Server.resp(200, "设置成功");
        });
        h.put("api/employee/getauthority.do", (s, p) -> {
            JSONObject e = s.db.byId("employee", Server.intParam(p, "id"));
            return e == null ? Server.resp(9004, "员工不存在") : Server.data(authority(s, e), "获取成功");
        });
        h.put("api/employee/setauthority.do", (s, p) -> {
            JSONObject e = s.db.byId("employee", Server.intParam(p, "id"));
            if (e == null || !wellFormed(p.get("authority"))) {
                return e == null ? Server.resp(9004, "员工不存在") : Server.resp(9002, "权限格式错误");
            }
            Records.set(e, "authority", p.get("authority"));
            return Server.resp(200, "设置成功");
        });
    }

    /** The employee's permissions: its own, else its role's in its store. */
    static String authority(Server s, JSONObject e) {
        JSONObject r = roleAuthority(s, Records.intOf(Records.get(e, "storeId"), -1), Records.str(e, "role"));
        return Records.get(e, "authority") != null || r == null ? Records.str(e, "authority") : Records.str(r, "authority");
    }

    /** The store's record of the role's permissions (made empty when missing), or null for a role that has none. */
    private static JSONObject roleAuthority(Server s, int storeId, String role) {
        if (!java.util.Arrays.asList("EMPLOYEE", "MANAGER", "CASHIER").contains(role)) {
            return null;
        }
        JSONObject r = s.db.first("roleauthority", x -> Records.intOf(Records.get(x, "storeId"), -1) == storeId
                && role.equals(Records.str(x, "role")));
        if (r == null) {
            r = new JSONObject(true);
            r.put("storeId", storeId);
            r.put("role", role);
            s.db.insert("roleauthority", r);
        }
        return r;
    }

    /** The text is a JSON object of denied keys. */
    private static boolean wellFormed(String authority) {
        try {
            return authority != null && com.alibaba.fastjson.JSON.parseObject(authority) != null;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
