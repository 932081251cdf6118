// Stand-in for the backend's WeChat official-account service: followers' chat messages, broadcasts and the mini-program orders.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Tables: "wxuser" (followers who wrote to the account: cloudId, openId, nickName, ...), "kf" (chat messages:
 * cloudId, openId, content, type text|image|voice, mediaId, sent, read, cdate), "broadcast" (cloudId, message, cdate).
 * A follower's message reaches the stand-in through {@link #followerWrites}, as WeChat would push it.
 */
public final class WeChatHandlers {

    /** WeChat lets an official account broadcast this many times a month. */
    static final int BROADCASTS_A_MONTH = 4;

    private WeChatHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/wx/queryuserlist.do", WeChatHandlers::userList);
        h.put("api/wx/querykflist.do", WeChatHandlers::chat);
        h.put("api/wx/kf.do", WeChatHandlers::send);
        h.put("api/wx/kfdelete.do", WeChatHandlers::deleteChat);
        h.put("api/wx/querybroadcastcount.do", WeChatHandlers::broadcastCount);
        h.put("api/wx/broadcast.do", WeChatHandlers::broadcast);
    }

    /** A follower (openId, nickName) of the account with login sends text to it, as WeChat pushes it to the backend. */
    public static void followerWrites(Server s, String login, String openId, String nickName, String text) {
        synchronized (s) {
            int cloud = s.account(login).getIntValue("id");
            JSONObject u = user(s, cloud, openId);
            if (u == null) {
                u = new JSONObject(true);
                u.put("cloudId", cloud);
                u.put("openId", openId);
                s.db.insert("wxuser", u);
            }
            u.put("nickName", nickName);
            JSONObject m = new JSONObject(true);
            m.put("cloudId", cloud);
            m.put("openId", openId);
            m.put("type", "text");
            m.put("content", text);
            m.put("sent", false);
            m.put("read", false);
            s.db.insert("kf", m);
        }
    }

    static JSONObject user(Server s, int cloud, String openId) {
        return s.db.first("wxuser", u -> Records.intOf(Records.get(u, "cloudId"), -1) == cloud
                && openId != null && openId.equals(Records.str(u, "openId")));
    }

    static List<JSONObject> messages(Server s, int cloud, String openId) {
        List<JSONObject> list = s.db.all("kf", m -> Records.intOf(Records.get(m, "cloudId"), -1) == cloud
                && openId != null && openId.equals(Records.str(m, "openId")));
        list.sort(Records.order("cdate:desc").thenComparing(Records.order("id:desc")));
        return list;
    }

    /** The followers who wrote, the latest chat first, each with its last message and whether all it sent was read. */
    static Object userList(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        List<JSONObject> users = s.db.all("wxuser", u -> Records.intOf(Records.get(u, "cloudId"), -1) == cloud);
        for (JSONObject u : users) {
            List<JSONObject> chat = messages(s, cloud, u.getString("openId"));
            if (!chat.isEmpty()) {
                u.put("lastChat", chat.get(0).get("content"));
                u.put("lastChatDate", chat.get(0).get("cdate"));
            }
            u.put("read", chat.stream().noneMatch(m -> !m.getBooleanValue("sent") && !m.getBooleanValue("read")));
        }
        users.removeIf(u -> u.get("lastChatDate") == null);
        users.sort(Records.order("lastChatDate:desc"));
        return Server.page(users, Server.intParam(p, "page"), "查询成功");
    }

    /** The chat with one follower, newest first; the follower's messages count as read from now on. */
    static Object chat(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        if (user(s, cloud, p.get("openid")) == null) {
            return Server.resp(9004, "没有这个微信用户");
        }
        List<JSONObject> chat = messages(s, cloud, p.get("openid"));
        JSONObject r = Server.page(chat, -1, "查询成功");
        r.put("items", chat.stream().map(Records::copy).toArray());
        chat.forEach(m -> m.put("read", true));
        return r;
    }

    /** A message from the store to a follower: the text in content, or else the uploaded file (an image or a voice). */
    static Object send(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String openId = p.get("openid");
        if (user(s, cloud, openId) == null) {
            return Server.resp(9004, "没有这个微信用户");
        }
        String content = p.get("content");
        JSONObject m = new JSONObject(true);
        m.put("cloudId", cloud);
        m.put("openId", openId);
        if (content != null && !content.isEmpty()) {
            m.put("type", "text");
            m.put("content", content);
        } else {
            String file = p.get("file");
            if (file == null || file.startsWith("(0 ")) {
                return Server.resp(9002, "消息内容不能为空");
            }
            m.put("type", "image");
            m.put("mediaId", "m" + System.nanoTime());
        }
        m.put("sent", true);
        m.put("read", true);
        s.db.insert("kf", m);
        return Server.data(m, "发送成功");
    }

    static Object deleteChat(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String openId = p.get("openid");
        JSONObject u = user(s, cloud, openId);
        if (u == null) {
            return Server.resp(9004, "没有这个微信用户");
        }
        s.db.table("kf").removeIf(m -> Records.intOf(Records.get(m, "cloudId"), -1) == cloud && openId.equals(Records.str(m, "openId")));
        s.db.table("wxuser").remove(u);
        return Server.resp(200, "删除成功");
    }

    static List<JSONObject> broadcastsThisMonth(Server s, int cloud) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long from = c.getTimeInMillis();
        return s.db.all("broadcast", b -> Records.intOf(Records.get(b, "cloudId"), -1) == cloud
                && Criteria.number(Records.get(b, "cdate")).longValue() >= from);
    }

    /** object: how many broadcasts the account sent this month. */
    static Object broadcastCount(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        return Server.data(broadcastsThisMonth(s, cloud).size(), "查询成功");
    }

    static Object broadcast(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String message = p.get("message");
        if (message == null || message.trim().isEmpty()) {
            return Server.resp(9002, "消息内容不能为空");
        }
        if (broadcastsThisMonth(s, cloud).size() >= BROADCASTS_A_MONTH) {
            return Server.resp(9002, "本月群发次数已用完");
        }
        JSONObject b = new JSONObject(true);
        b.put("cloudId", cloud);
        b.put("message", message);
        b.put("followers", s.db.all("wxuser", u -> Records.intOf(Records.get(u, "cloudId"), -1) == cloud).size());
        s.db.insert("broadcast", b);
        return Server.data(b, "群发成功");
    }
}
