// Stand-in for the push peer that the library's push poller asks (api/querynextv2.do on the push host setting).
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Push messages are records of table "pushmessage" (id, content, mt, ma). The poller sends the id of
 * the last message it stored as "afterid" and gets the first message with a greater id, or 9004.
 */
public final class NoticeHandlers {

    private NoticeHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/querynextv2.do", (s, p) -> {
            int after = Server.intParam(p, "afterid");
            JSONObject next = s.db.first("pushmessage", r -> Records.intOf(r.get("id"), 0) > after);
            return next == null ? Server.resp(9004, "没有新消息") : Server.data(next, "查询成功");
        });
    }

    /** Another system publishes a push message through the peer; returns its id. */
    public static int publish(Server s, String content) {
        JSONObject r = new JSONObject(true);
        r.put("content", content);
        synchronized (s) {
            return Records.intOf(s.db.insert("pushmessage", r).get("id"), 0);
        }
    }

    /** The vendor publishes a record the app only reads (an update log entry, a support staff member); returns its id. */
    public static int vendor(Server s, String table, Object... fieldsAndValues) {
        JSONObject r = new JSONObject(true);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            r.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        synchronized (s) {
            return Records.intOf(s.db.insert(table, r).get("id"), 0);
        }
    }
}
