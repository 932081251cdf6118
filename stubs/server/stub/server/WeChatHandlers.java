// Stand-in for the backend's WeChat official-account service: followers' chat messages, broadcasts and the mini-program orders.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Tables: "wxuser" (followers who wrote to the account: cloudId, openId, nickName, ...), "kf" (chat messages:
 * cloudId, openId, content, type text|image|voice, mediaId, sent, read, cdate), "wxmedia" (the file of a picture or voice
 * sent: cloudId, mediaId, name, data), "broadcast" (cloudId, message, cdate).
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
        h.put("api/wx/media.do", WeChatHandlers::media);
        h.put("api/wx/querybroadcastcount.do", WeChatHandlers::broadcastCount);
        h.put("api/wx/broadcast.do", WeChatHandlers::broadcast);
        h.put("api/wx/querywxqr.do", WeChatHandlers::qrAddress);
        h.put("wx/querywxqr.do", WeChatHandlers::qrAddress);
        h.put("wx/qr/", WeChatHandlers::qrImage);
        h.put("api/wx/queryoption.do", WeChatHandlers::option);
        h.put("api/wx/setoption.do", WeChatHandlers::setOption);
        h.put("api/wx/queryreplylist.do", WeChatHandlers::replies);
        h.put("api/wx/createreply.do", (s, p) -> saveReply(s, p, true));
        h.put("api/wx/updatereply.do", (s, p) -> saveReply(s, p, false));
        h.put("api/wx/deletereply.do", WeChatHandlers::deleteReply);
    }

    /** The account with login binds its WeChat official account wxid: its options start as WeChat's defaults. */
    public static void officialAccount(Server s, String login, String wxid, String welcome) {
        synchronized (s) {
            int cloud = s.account(login).getIntValue("id");
            JSONObject o = new JSONObject(true);
            o.put("cloudId", cloud);
            o.put("wxid", wxid);
            o.put("member", false);
            o.put("showService", true);
            o.put("welcome", welcome);
            s.db.insert("wxoption", o);
        }
    }

    static JSONObject option(Server s, int cloud) {
        return s.db.first("wxoption", x -> Records.intOf(Records.get(x, "cloudId"), -1) == cloud);
    }

    /** The options of the account's official account; none while it has bound none. */
    static Object option(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject o = option(s, cloud);
        return o == null ? Server.resp(9004, "还没有绑定微信公众号") : Server.data(o, "获取成功");
    }

    /** member and service arrive as 1 or 0; a welcome left out keeps the one stored. */
    static Object setOption(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject o = option(s, cloud);
        if (o == null) {
            return Server.resp(9004, "还没有绑定微信公众号");
        }
        o.put("member", "1".equals(p.get("member")));
        o.put("showService", "1".equals(p.get("service")));
        if (p.get("welcome") != null) {
            o.put("welcome", p.get("welcome"));
        }
        return Server.data(o, "设置成功");
    }

    static List<JSONObject> replyList(Server s, int cloud) {
        return s.db.all("wxreply", r -> Records.intOf(Records.get(r, "cloudId"), -1) == cloud);
    }

    static Object replies(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        return Server.page(replyList(s, cloud), Server.intParam(p, "page"), "查询成功");
    }

    /** A reply to messages holding keyword (none: the reply to any message no keyword matches). */
    static Object saveReply(Server s, Map<String, String> p, boolean create) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String keyWord = p.get("keyword");
        String content = p.get("content");
        if (content == null || content.trim().isEmpty()) {
            return Server.resp(9002, "回复内容不能为空");
        }
        JSONObject r;
        if (create) {
            r = new JSONObject(true);
            r.put("cloudId", cloud);
        } else {
            int id = Server.intParam(p, "id");
            r = s.db.first("wxreply", x -> x.getIntValue("id") == id && Records.intOf(Records.get(x, "cloudId"), -1) == cloud);
            if (r == null) {
                return Server.resp(9004, "没有这条自动回复");
            }
        }
        String kw = keyWord == null || keyWord.isEmpty() ? null : keyWord;
        if (replyList(s, cloud).stream().anyMatch(x -> x != r && java.util.Objects.equals(kw, x.getString("keyWord")))) {
            return Server.resp(9002, kw == null ? "已有无匹配时回复" : "关键词" + kw + "已有自动回复");
        }
        r.put("keyWord", kw);
        r.put("content", content);
        if (create) {
            s.db.insert("wxreply", r);
        }
        return Server.data(r, create ? "添加成功" : "修改成功");
    }

    static Object deleteReply(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        int id = Server.intParam(p, "id");
        boolean removed = cloud >= 0 && s.db.table("wxreply").removeIf(
                x -> x.getIntValue("id") == id && Records.intOf(Records.get(x, "cloudId"), -1) == cloud);
        return removed ? Server.resp(200, "删除成功") : Server.resp(9004, "没有这条自动回复");
    }

    /** result: the address of the QR code of the official account of the boss (the store's cloud id) bossid. */
    static Object qrAddress(Server s, Map<String, String> p) {
        int boss = Server.intParam(p, "bossid");
        if (s.db.byId("account", boss) == null) {
            return Server.resp(9004, "没有这个老板");
        }
        return Server.resp(200, s.baseUrl() + "wx/qr/" + boss + ".png");
    }

    /** The QR image "<bossid>.png": three finder squares, the other modules drawn from the bits of the boss id. */
    static Object qrImage(Server s, Map<String, String> p) {
        String file = p.get("file");
        int boss = Records.intOf(file.replace(".png", ""), -1);
        if (!file.endsWith(".png") || s.db.byId("account", boss) == null) {
            return Server.resp(9004, "没有这个二维码");
        }
        return qrPng(boss);
    }

    /** A QR-like PNG: three finder squares, the other modules drawn from the bits of seed. */
    static byte[] qrPng(int seed) {
        int n = 25, scale = 8;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage((n + 2) * scale, (n + 2) * scale,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(java.awt.Color.BLACK);
        long bits = (seed & 0xffffffffL) * 2654435761L;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int fx = x < 7 ? x : x >= n - 7 ? x - (n - 7) : -1;
                int fy = y < 7 ? y : y >= n - 7 ? y - (n - 7) : -1;
                boolean dark;
                if (fx >= 0 && fy >= 0 && !(x >= n - 7 && y >= n - 7)) {
                    int d = Math.max(Math.abs(fx - 3), Math.abs(fy - 3));
                    dark = d != 2;
                } else {
                    dark = ((bits >>> ((x * n + y) % 61)) & 1) == 1;
                }
                if (dark) {
                    g.fillRect((x + 1) * scale, (y + 1) * scale, scale, scale);
                }
            }
        }
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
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
                JSONObject last = chat.get(0);
                // a picture or voice has no text: the list names its kind, in the chat screen's words
                String type = Records.str(last, "type");
                u.put("lastChat", "image".equals(type) ? "图片消息" : "voice".equals(type) ? "语音消息" : last.get("content"));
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

    /**
     * A message from the store to a follower: the text in content, or else the uploaded file (a voice by its name's
     * .mp3 or .amr, else an image).
     */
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
            m.put("type", file.endsWith(".mp3") || file.endsWith(".amr") ? "voice" : "image");
            m.put("mediaId", "m" + System.nanoTime());
            JSONObject media = new JSONObject(true);
            media.put("cloudId", cloud);
            media.put("mediaId", m.get("mediaId"));
            // WeChat hands a voice out as AMR (the app plays only those); the stand-in has no AMR encoder and keeps
            // the recording's own bytes, which a player reads by their content
            media.put("name", m.get("mediaId") + ("voice".equals(m.get("type")) ? ".amr"
                    : file.contains(".") ? file.substring(file.lastIndexOf('.')) : ".jpg"));
            media.put("data", Server.upload(p, "file"));
            s.db.insert("wxmedia", media);
        }
        m.put("sent", true);
        m.put("read", true);
        s.db.insert("kf", m);
        return Server.data(m, "发送成功");
    }

    /** The file of a picture or voice message sent (mediaid), as WeChat hands it out: an attachment named by its media id. */
    static Object media(Server s, Map<String, String> p) {
        int cloud = s.accountScope(p);
        if (cloud < 0) {
            return Server.resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String id = p.get("mediaid");
        JSONObject media = s.db.first("wxmedia", x -> Records.intOf(Records.get(x, "cloudId"), -1) == cloud
                && id != null && id.equals(Records.str(x, "mediaId")));
        return media == null ? Server.resp(9004, "多媒体文件已失效")
                : new Server.Attachment(media.getString("name"), (byte[]) media.get("data"));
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
