// Stand-in backend routes for an employee's own records (job J72: employee self-service).
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The wage prepayment (loan) form posts the employee's id beside the loan as "employeeid"; the employee's own
 * prepayment log then asks for its loans by criteria "employeeId = n". The loan is stored with that id.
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
    }
}
