// Stand-in handlers for the account jobs that the generic engine of the backend stand-in cannot answer.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/** Account security (policy, security log, deleting the account) and the joining of stores. */
final class AccountHandlers {

    private AccountHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/auth/setpolicy.do", AccountHandlers::setPolicy);
        h.put("api/auth/secuelog.do", AccountHandlers::securityLog);
        h.put("api/auth/logoff.do", AccountHandlers::logoff);
        h.put("api/applicant/updatestate.do", AccountHandlers::applicantState);
        h.put("api/applicant/cancel.do", AccountHandlers::cancelApplication);
        h.put("api/employee/unlink.do", AccountHandlers::unlinkEmployee);
        h.put("api/store/delete.do", AccountHandlers::deleteStore);
        h.put("api/store/update.do", AccountHandlers::updateStore);
        h.put("api/auth/setemergency.do", AccountHandlers::setEmergency);
        h.put("api/auth/changePhone.do", AccountHandlers::changePhone);
    }

    /** Writes an entry to the account's security log (table "authlog"). */
    static void log(Server s, JSONObject account, String remark) {
        JSONObject l = new JSONObject(true);
        l.put("accountId", account.getIntValue("id"));
        l.put("remark", remark);
        s.db.insert("authlog", l);
    }

    /** The account that login and password name, or null when either does not match. */
    private static JSONObject signedIn(Server s, Map<String, String> p) {
        JSONObject a = s.account(p.get("login"));
        return a == null || p.get("password") == null || !p.get("password").equals(a.getString("password")) ? null : a;
    }

    /** policy 1 forbids logging in from a computer, 3 allows it. */
    private static Object setPolicy(Server s, Map<String, String> p) {
        JSONObject a = signedIn(s, p);
        if (a == null) {
            return Server.resp(9003, "账号或密码错误");
        }
        int policy = Server.intParam(p, "policy");
        if (policy != 1 && policy != 3) {
            return Server.resp(9002, "参数错误");
        }
        a.put("loginPolicy", policy);
        log(s, a, policy == 1 ? "禁止电脑登录" : "允许电脑登录");
        return Server.resp(200, "设置成功");
    }

    private static Object securityLog(Server s, Map<String, String> p) {
        JSONObject a = signedIn(s, p);
        if (a == null) {
            return Server.resp(9003, "账号或密码错误");
        }
        int id = a.getIntValue("id");
        List<JSONObject> items = s.db.all("authlog", l -> Records.intOf(Records.get(l, "accountId"), -1) == id);
        items.sort(Records.order(p.get("order")));
        return Server.page(items, p.containsKey("page") ? Server.intParam(p, "page") : -1, "查询成功");
    }

    /** Deletes the account: its password and the SMS code sent to its phone must match. */
    private static Object logoff(Server s, Map<String, String> p) {
        JSONObject a = s.account(p.get("login"));
        if (a == null) {
            return Server.resp(9008, "该手机号码尚未注册");
        }
        if (!a.getString("password").equals(p.get("password"))) {
            return Server.resp(9003, "密码错误");
        }
        if (!s.codeMatches(a.getString("login"), p.get("code"))) {
            return Server.resp(9013, "验证码错误");
        }
        s.db.delete("account", a.getIntValue("id"));
        return Server.resp(200, "账号已注销");
    }

    /** ApplicantState by its ordinal: INVALID, ADDED, REFUSED, NOT_HANDLED. */
    private static final List<String> APPLICANT_STATES = java.util.Arrays.asList("INVALID", "ADDED", "REFUSED", "NOT_HANDLED");

    /** The boss answers an application; on ADDED the chosen employee is linked to the applicant's account. */
    private static Object applicantState(Server s, Map<String, String> p) {
        JSONObject x = s.db.byId("applicant", Server.intParam(p, "id"));
        if (x == null) {
            return Server.resp(9004, "申请不存在");
        }
        int state = APPLICANT_STATES.indexOf(p.get("state"));
        if (state < 0) {
            return Server.resp(9002, "参数错误");
        }
        if (state == 1) {
            JSONObject e = s.db.byId("employee", Server.intParam(p, "employeeid"));
            if (e == null) {
                return Server.resp(9004, "员工不存在");
            }
            Records.set(e, "accountId", Records.get(x, "accountId"));
            Records.set(e, "cloudId", Records.get(x, "accountId")); // the app reads the link as the employee's cloudId
        }
        x.put("state", state);
        return Server.data(x, "处理成功");
    }

    /** The applicant withdraws its own pending application: it becomes INVALID. */
    private static Object cancelApplication(Server s, Map<String, String> p) {
        JSONObject a = s.accountByToken(p);
        if (a == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject x = s.db.byId("applicant", Server.intParam(p, "id"));
        if (x == null || Records.intOf(Records.get(x, "accountId"), -1) != a.getIntValue("id")
                || Records.intOf(Records.get(x, "state"), -1) != 3) {
            return Server.resp(9004, "没有待处理的申请");
        }
        x.put("state", 0);
        return Server.resp(200, "撤销成功");
    }

    /** The employee leaves the store: its record is no longer linked to an account. */
    private static Object unlinkEmployee(Server s, Map<String, String> p) {
        JSONObject e = s.db.byId("employee", Server.intParam(p, "id"));
        if (e == null || Records.get(e, "accountId") == null) {
            return Server.resp(9004, "没有关联的员工");
        }
        e.remove(Records.key(e, "accountId"));
        e.remove(Records.key(e, "cloudId"));
        return Server.resp(200, "已退出店面");
    }

    /** The boss deletes one of the stores the token's account owns. */
    private static Object deleteStore(Server s, Map<String, String> p) {
        JSONObject a = s.accountByToken(p);
        if (a == null) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject store = s.db.byId("store", Server.intParam(p, "storeid"));
        if (store == null || Records.intOf(Records.get(store, "cloudId"), -1) != a.getIntValue("id")) {
            return Server.resp(9004, "店面不存在");
        }
        s.db.delete("store", store.getIntValue("id"));
        return Server.resp(200, "删除成功");
    }

    /** The store is named by storeid; the fields sent are merged into it. */
    private static Object updateStore(Server s, Map<String, String> p) {
        p.put("id", p.get("storeid"));
        return s.generic("api/store/update.do", p);
    }

    /** code1 was sent to the login phone (or, for a change of phone, to the security phone); code2 to phone. */
    private static Object setEmergency(Server s, Map<String, String> p) {
        JSONObject a = s.account(p.get("login"));
        if (a == null) {
            return Server.resp(9008, "该手机号码尚未注册");
        }
        if (!sent(s, a.getString("login"), p.get("code1")) || !sent(s, p.get("phone"), p.get("code2"))) {
            return Server.resp(9013, "验证码错误");
        }
        s.codeMatches(a.getString("login"), p.get("code1"));
        s.codeMatches(p.get("phone"), p.get("code2"));
        a.put("emContact", p.get("phone"));
        log(s, a, "设置密保手机");
        return Server.resp(200, "密保手机设置成功");
    }

    private static Object changePhone(Server s, Map<String, String> p) {
        JSONObject a = s.account(p.get("login"));
        if (a == null) {
            return Server.resp(9008, "该手机号码尚未注册");
        }
        String phone = p.get("phone");
        if (phone == null || s.account(phone) != null) {
            return Server.resp(9007, "该手机号码已经被注册");
        }
        String by = sent(s, a.getString("login"), p.get("code1")) ? a.getString("login") : a.getString("emContact");
        if (!sent(s, by, p.get("code1")) || !sent(s, phone, p.get("code2"))) {
            return Server.resp(9013, "验证码错误");
        }
        s.codeMatches(by, p.get("code1"));
        s.codeMatches(phone, p.get("code2"));
        a.put("login", phone);
        log(s, a, "更换登录手机号");
        return Server.resp(200, "登录手机号已更换，请重新登录");
    }

    /** Whether code is the one last sent to phone (not used up: both codes of a request are checked first). */
    private static boolean sent(Server s, String phone, String code) {
        return phone != null && code != null && code.equals(s.lastSmsCode(phone));
    }
}
