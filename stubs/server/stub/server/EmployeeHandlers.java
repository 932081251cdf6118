// Stand-in backend routes for an employee's own records (job J72: employee self-service).
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The employee form posts the position's id beside the employee as "titleid": the employee keeps that position
 * ("title", the stored title record), which its pay and commissions read.
 * The wage prepayment (loan) form posts the employee's id beside the loan as "employeeid"; the employee's own
 * prepayment log then asks for its loans by criteria "employeeId = n". The loan is stored with that id.
 */
final class EmployeeHandlers {

    private EmployeeHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        for (String verb : new String[]{"create", "update"}) {
            String route = "api/employee/" + verb + ".do";
            Server.Handler prev = h.get(route);
            h.put(route, (s, p) -> {
                Object answer = prev != null ? prev.handle(s, p) : s.generic(route, p);
                Object made = answer instanceof JSONObject ? ((JSONObject) answer).get("object") : null;
                JSONObject sent = p.get("employee") == null ? null : com.alibaba.fastjson.JSON.parseObject(p.get("employee"));
                int id = made instanceof JSONObject ? ((JSONObject) made).getIntValue("id") : sent == null ? -1 : sent.getIntValue("id");
                JSONObject title = s.db.byId("title", Server.intParam(p, "titleid"));
                JSONObject employee = s.db.byId("employee", id);
                if (title != null && employee != null) {
                    employee.put("title", title);
                }
                return answer;
            });
        }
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
    }
}
