// Stand-in for the backend server (login server and logic server at one address): an in-memory HTTP server on 127.0.0.1;
// its port also answers https, with the certificate for 127.0.0.1 in stubs/server/server.p12.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every answer is computed from the records stored in memory and the request. The app reaches it
 * through the account-service setting (PreferenceCache.setAccountService, SharedPreferences key
 * "accountservice") set to {@link #baseUrl()}; the logic server is the account's server url that
 * login returns, the same base url.
 *
 * Paths: anything before the first "api", "apisync", "adapter", "wx" or "upay" segment is ignored,
 * so http://127.0.0.1:PORT/mms/api/customer/querylist.do is module "customer", verb "querylist".
 * Each module has a table of JSON records: create* inserts (new id), createarray inserts a JSON
 * array, update* merges fields into the record with that id, delete removes, querylist* filters
 * with the criteria, order and page fields, query/get* returns one record by id. Answers use the
 * app's response shapes: ApiResponse {code,result}, DataResponse {code,result,object},
 * QueryResponse {code,result,items,page:{page,hasNext,hasPrev,total}}. Codes: 200 ok, 9000 token
 * unknown, 9002 bad parameters or unknown path, 9003 wrong password, 9004 nothing found,
 * 9007 phone already registered, 9008 phone not registered, 9013 wrong or missing SMS code.
 */
public class Server {

    static final int PAGE_SIZE = 20;
    /** The seconds a phone waits between verification codes. */
    static final int RESEND_SECONDS = 60;
    private static final Set<String> ROOTS = new HashSet<>(Arrays.asList("api", "apisync", "adapter", "wx", "upay"));
    /** Request fields that describe the request, not the record. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "token", "storeid", "cloudid", "page", "order", "criteria", "ordercriteria", "console", "allowkj",
            "updatetype", "vc", "mac", "imei", "model", "api", "code", "sign", "ids", "force"));

    /**
     * The key and certificate (for 127.0.0.1) of the https side, a PKCS12 key store (password "stubserver"; its
     * certificate reads without it); the start command and the tests trust it (javax.net.ssl.trustStore, pom.xml).
     */
    static final String CERTIFICATE = "stubs/server/server.p12";

    final Records db = new Records();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Per device (its token and store): the store's records of each kind the heartbeat reports, at its last beat. */
    private final Map<String, Map<String, String>> beats = new HashMap<>();
    private HttpServer http;
    /** The port the app dials: it passes each connection on to the http server, https ones through tlsFront. */
    private ServerSocket front;
    private ServerSocket tlsFront;
    private ExecutorService executor;

    public static Server start() {
        Server s = new Server();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.seedLocations();
        s.http.start();
        s.executor.execute(() -> s.accept(s.front, false));
        s.log("listening on " + s.baseUrl());
        return s;
    }

    public int port() {
        return front.getLocalPort();
    }

    /** The url to store as the account service (login server); login hands it out as the logic server too. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/mms/";
    }

    /** The last verification code "sent" to phone by api/sms/verifycode.do, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public void stop() {
        try {
            front.close();
            if (tlsFront != null) {
                tlsFront.close();
            }
        } catch (IOException ignored) {
            // stopping anyway
        }
        http.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    public static void main(String[] args) {
        start();
    }

    void log(String msg) {
        System.out.println("[stub-server] " + msg);
    }

    // ------------------------------------------------------------------ transport

    /** Takes the connections of a listener: those of the https one are decrypted already. */
    private void accept(ServerSocket listener, boolean https) {
        while (!listener.isClosed()) {
            try {
                Socket c = listener.accept();
                executor.execute(() -> relay(c, https));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Passes one connection on to the http server. On the front, one whose first byte opens a TLS handshake (0x16)
     * goes through the https listener first (WxKfMsgAlertActivity.uploadFile turns the login server's http:// into
     * https:// on the same port).
     */
    private void relay(Socket c, boolean https) {
        Socket back = null;
        try {
            int first = https ? -1 : c.getInputStream().read();
            if (!https && first < 0) {
                c.close();
                return;
            }
            back = new Socket("127.0.0.1", first == 0x16 ? tlsPort() : http.getAddress().getPort());
            Socket b = back;
            executor.execute(() -> answers(b, c));
            if (https) {
                passRequests(c.getInputStream(), back.getOutputStream());
            } else {
                back.getOutputStream().write(first);
                copy(c.getInputStream(), back.getOutputStream(), -1);
            }
            back.shutdownOutput();
        } catch (Exception e) {
            closeAll(c, back);
        }
    }

    /**
     * The https listener, made at the first https connection with the TLS this JVM has then: under Robolectric that is
     * Conscrypt, and the JDK's own TLS fails to start once Conscrypt is the first provider.
     */
    private synchronized int tlsPort() throws Exception {
        if (tlsFront == null) {
            char[] password = "stubserver".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(CERTIFICATE)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            tlsFront = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            executor.execute(() -> accept(tlsFront, true));
        }
        return tlsFront.getLocalPort();
    }

    /** The http server's answers go back to the client; when it closes, the connection ends. */
    private static void answers(Socket back, Socket client) {
        try {
            copy(back.getInputStream(), client.getOutputStream(), -1);
        } catch (IOException ignored) {
            // the client went away
        }
        closeAll(client, back);
    }

    private static void closeAll(Socket... sockets) {
        for (Socket s : sockets) {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    /** Copies length bytes (-1: all there are) from in to out. */
    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while (length != 0 && (n = in.read(buf, 0, (int) (length < 0 ? buf.length : Math.min(buf.length, length)))) > 0) {
            out.write(buf, 0, n);
            out.flush();
            length -= length < 0 ? 0 : n;
        }
    }

    /**
     * Passes the requests of an https connection on: the app puts a chat message's text unencoded into the url, so
     * a request line's spaces and bytes beyond ASCII are percent-encoded and the query reads as UTF-8. A body is as
     * long as its Content-Length.
     */
    private static void passRequests(InputStream raw, OutputStream out) throws IOException {
        InputStream in = new BufferedInputStream(raw);
        String line;
        while ((line = line(in)) != null) {
            StringBuilder request = new StringBuilder();
            int from = line.indexOf(' '), to = line.trim().lastIndexOf(' ');
            for (int i = 0; i < line.length(); i++) {
                char ch = line.charAt(i);
                request.append(i > from && i < to && (ch >= 0x80 || ch == ' ') ? String.format("%%%02X", (int) ch) : ch);
            }
            long length = 0;
            while ((line = line(in)) != null && !line.trim().isEmpty()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Long.parseLong(line.substring(15).trim());
                }
                request.append(line);
            }
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            copy(in, out, length);
        }
    }

    /** One line of an http head, its bytes as ISO-8859-1 chars, with its line end; null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            sb.append((char) c);
            if (c == '\n') {
                break;
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object answer;
        try {
            Map<String, String> p = params(ex);
            String route = route(path);
            log(ex.getRequestMethod() + " " + path + " " + shown(p));
            synchronized (this) {
                answer = route == null ? unknown(path) : ReportHandlers.logged(this, route, p, () -> dispatch(route, p));
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            answer = resp(9002, "参数错误: " + e.getMessage());
        }
        String type = "image/png";
        if (answer instanceof Attachment) {
            Attachment a = (Attachment) answer;
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + a.name);
            type = java.net.URLConnection.guessContentTypeFromName(a.name);
            type = type == null ? "application/octet-stream" : type;
            answer = a.data;
        }
        String text = answer instanceof String ? (String) answer
                : answer instanceof byte[] ? null : JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect);
        byte[] body = text == null ? (byte[]) answer : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text == null ? type : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String shown(Map<String, String> p) {
        Map<String, String> m = new LinkedHashMap<>(p);
        m.keySet().removeIf(k -> k.endsWith(":bytes"));
        if (m.containsKey("token")) {
            m.put("token", "***");
        }
        return m.toString();
    }

    private static String route(String path) {
        String[] seg = path.split("/");
        for (int i = 0; i < seg.length; i++) {
            if (ROOTS.contains(seg[i])) {
                return String.join("/", Arrays.copyOfRange(seg, i, seg.length));
            }
        }
        return null;
    }

    private Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type.startsWith("multipart/")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1), type, p);
        } else if (type.contains("json") || text.trim().startsWith("{")) {
            if (!text.trim().isEmpty()) {
                JSONObject o = JSON.parseObject(text);
                for (Map.Entry<String, Object> e : o.entrySet()) {
                    Object v = e.getValue();
                    p.put(e.getKey(), v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v));
                }
            }
        } else {
            parseForm(text, p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /**
     * The parts of a multipart body read byte for byte (text as ISO-8859-1): a file part gives "(N bytes) NAME" under
     * its field's name and its bytes under the name + ":bytes" (see {@link #upload}).
     */
    private static void parseMultipart(String text, String type, Map<String, String> p) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = utf8(part.substring(0, headEnd));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) {
                continue;
            }
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            boolean isFile = file.find();
            p.put(m.group(1), isFile ? "(" + value.length() + " bytes) " + file.group(1) : utf8(value));
            if (isFile) {
                p.put(m.group(1) + ":bytes", value);
            }
        }
    }

    private static String utf8(String isoText) {
        return new String(isoText.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The bytes of the file a multipart request sent in field, or null if it sent none there. */
    static byte[] upload(Map<String, String> p, String field) {
        String bytes = p.get(field + ":bytes");
        return bytes == null ? null : bytes.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An answer that is a file: its bytes, sent as an attachment with its name (Content-Disposition). */
    static final class Attachment {
        final String name;
        final byte[] data;

        Attachment(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ answers

    static JSONObject resp(int code, String result) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("result", result);
        return o;
    }

    static JSONObject data(Object object, String result) {
        JSONObject o = resp(200, result);
        o.put("object", object);
        return o;
    }

    private Object unknown(String path) {
        log("NO HANDLER for " + path);
        return resp(9002, "服务器不支持 " + path);
    }

    // ------------------------------------------------------------------ routing

    /** A handler for one route, given the server and the request's fields. */
    interface Handler {
        Object handle(Server s, Map<String, String> p);
    }

    /** Routes with handlers of their own, registered by the area files (each adds its routes in register()). */
    static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        SetupHandlers.register(HANDLERS);
        CheckoutHandlers.register(HANDLERS);
        WeChatHandlers.register(HANDLERS);
        MiniProgramHandlers.register(HANDLERS);
        FinanceHandlers.register(HANDLERS);
        WorkHandlers.register(HANDLERS);
        ReportHandlers.register(HANDLERS);
        MemberHandlers.register(HANDLERS);
        CashierHandlers.register(HANDLERS);
        NoticeHandlers.register(HANDLERS);
        AccountHandlers.register(HANDLERS);
        DeviceHandlers.register(HANDLERS);
        EmployeeHandlers.register(HANDLERS);
        AdapterHandlers.register(HANDLERS);
    }

    private Object dispatch(String route, Map<String, String> p) {
        Handler h = HANDLERS.get(route);
        if (h == null && HANDLERS.containsKey(route.substring(0, route.lastIndexOf('/') + 1))) {
            // a folder of files (a route ending in "/"): the handler gets the file's name as "file"
            h = HANDLERS.get(route.substring(0, route.lastIndexOf('/') + 1));
            p.put("file", route.substring(route.lastIndexOf('/') + 1));
        }
        if (h != null) {
            return h.handle(this, p);
        }
        switch (route) {
            case "api/sms/verifycode.do":
                return verifyCode(p);
            case "api/auth/register.do":
                return register(p);
            case "api/auth/reset.do":
                return reset(p);
            case "api/auth/login.do":
                return p.containsKey("login") && p.containsKey("password") ? authLogin(p) : logicLogin(p);
            case "api/auth/getbylogin.do":
                return getByLogin(p);
            case "api/auth/password.do":
                return changePassword(p);
            case "api/auth/update.do":
                return updateAccount(p);
            case "api/update/checkupdate.do":
                return checkUpdate(p);
            case "api/op/getoptions.do":
                return listOptions("op", "cloudId", accountScope(p));
            case "api/op/getfinance.do":
                return finance(p);
            case "api/op/setoption.do":
            case "api/op/setoptions.do":
                return setOptions("op", "cloudId", accountScope(p), p.get("option"));
            case "api/store/getoptions.do":
                return listOptions("storeoption", "storeId", intParam(p, "storeid"));
            case "api/store/getoption.do":
                return getOption(p);
            case "api/store/setoption.do":
            case "api/store/setoptions.do":
                return setOptions("storeoption", "storeId", intParam(p, "storeid"), p.get("option"));
            case "api/store/create.do":
                return createStore(p);
            case "api/store/heartbeat.do":
                return heartbeat(p);
            case "api/location/provinces.do":
                return locations("0");
            case "api/location/cities.do":
            case "api/location/locations.do":
                return locations(p.get("code"));
            case "api/employee/bind.do":
                return bindEmployee(p);
            case "api/applicant/create.do":
                return createApplicant(p);
            case "api/wx/queryoption.do":
                return wxOption(p, false);
            case "api/wx/setoption.do":
                return wxOption(p, true);
            case "api/wx/kfcountv2.do":
                return kfCount(p);
            case "api/queue2/getcurrentqueue.do":
                return currentQueue(p);
            default:
                return generic(route, p);
        }
    }

    // ------------------------------------------------------------------ accounts

    JSONObject account(String login) {
        return login == null ? null : db.first("account", r -> login.equals(Records.str(r, "login")));
    }

    JSONObject accountByToken(Map<String, String> p) {
        String token = p.get("token");
        return token == null || token.isEmpty() ? null : db.first("account", r -> token.equals(Records.str(r, "token")));
    }

    /** The account as the app's DMAccount: its password stays on the server. */
    JSONObject accountView(JSONObject a) {
        JSONObject v = Records.copy(a);
        v.remove("password");
        JSONObject server = new JSONObject(true);
        server.put("id", 1);
        // the logic server: another path than the login server's, as the app posts to both in turn; its path holds
        // "mms", as the app's interceptor (OkHttpUtils) adds the token and store id to the requests of such paths
        server.put("url", "http://127.0.0.1:" + port() + "/mms1/");
        v.put("server", server);
        return v;
    }

    /** The code sent to phone must be the one given; it is used up by a match. */
    boolean codeMatches(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent != null && sent.equals(code)) {
            smsCodes.remove(phone);
            return true;
        }
        return false;
    }

    private Object verifyCode(Map<String, String> p) {
        String mobile = p.containsKey("mobile") ? p.get("mobile") : p.get("phone");
        if (mobile == null || !mobile.matches("\\d{5,15}")) {
            return resp(9002, "手机号码格式错误");
        }
        int ct = intParam(p, "ct");
        boolean registered = account(mobile) != null;
        if (ct == 0 && registered) { // CodeType.REGISTER
            return resp(9007, "该手机号码已经被注册");
        }
        if (ct == 1 && !registered) { // CodeType.RESET
            return resp(9008, "该手机号码尚未注册");
        }
        // four digits, as the app's code dialogs ask (RegisterListFragment: 请输入4位验证码)
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        log("SMS to " + mobile + ": verification code " + code + " (type " + ct + ")");
        // the seconds before another code may be asked for (RegisterListFragment counts them down)
        return data(RESEND_SECONDS, "验证码已发送");
    }

    /** The finance (AccountFinance: SMS left, newWxh, clearData) of the account whose SMS quota the store uses. */
    private Object finance(Map<String, String> p) {
        if (accountByToken(p) == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject a = CashierHandlers.payer(this, p);
        JSONObject f = a.get("finance") instanceof JSONObject ? Records.copy(a.getJSONObject("finance")) : new JSONObject(true);
        f.put("sms", a.getIntValue("leftSms"));
        return data(f, "获取成功");
    }

    private Object register(Map<String, String> p) {
        String login = p.get("login");
        String password = p.get("password");
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return resp(9002, "手机号码和密码不能为空");
        }
        if (account(login) != null) {
            return resp(9007, "该手机号码已经被注册");
        }
        if (!codeMatches(login, p.get("code"))) {
            return resp(9013, "验证码错误");
        }
        JSONObject a = new JSONObject(true);
        a.put("login", login);
        a.put("password", password);
        a.put("name", p.containsKey("name") ? p.get("name") : login);
        a.put("token", UUID.randomUUID().toString().replace("-", ""));
        a.put("leftSms", 0);
        // a new account is on the new WeChat reservation service (the app's AccountFinance.newWxh)
        a.put("finance", JSON.parseObject("{\"sms\":0,\"newWxh\":1,\"clearData\":false}"));
        db.insert("account", a);
        log("registered account " + login + " id " + a.get("id"));
        return data(accountView(a), "注册成功");
    }

    private Object reset(Map<String, String> p) {
        String login = p.get("login");
        JSONObject a = account(login);
        if (a == null) {
            return resp(9008, "该手机号码尚未注册");
        }
        if (!codeMatches(login, p.get("code"))) {
            return resp(9013, "验证码错误");
        }
        if (p.get("password") == null || p.get("password").isEmpty()) {
            return resp(9002, "密码不能为空");
        }
        a.put("password", p.get("password"));
        return resp(200, "密码重设成功");
    }

    private Object changePassword(Map<String, String> p) {
        JSONObject a = accountByToken(p);
        if (a == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String old = p.containsKey("oldpassword") ? p.get("oldpassword") : p.get("old");
        if (old != null && !old.equals(a.getString("password"))) {
            return resp(9003, "原密码错误");
        }
        String np = p.containsKey("newpassword") ? p.get("newpassword") : p.get("password");
        if (np == null || np.isEmpty()) {
            return resp(9002, "密码不能为空");
        }
        a.put("password", np);
        return resp(200, "修改成功");
    }

    private Object updateAccount(Map<String, String> p) {
        JSONObject a = accountByToken(p);
        if (a == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        Map<String, Object> changes = fields(p, null);
        changes.remove("password");
        changes.remove("login");
        Records.merge(a, changes);
        return data(accountView(a), "更新成功");
    }

    private Object getByLogin(Map<String, String> p) {
        JSONObject a = account(p.get("login"));
        if (a == null) {
            return resp(9008, "该手机号码尚未注册");
        }
        JSONObject v = accountView(a);
        v.remove("token");
        return data(v, "获取成功");
    }

    /** Login server: checks the password, answers AuthResponse {object: account, url, update}. */
    private Object authLogin(Map<String, String> p) {
        JSONObject a = account(p.get("login"));
        if (a == null) {
            return resp(9008, "该手机号码尚未注册，请先注册");
        }
        if (!p.get("password").equals(a.getString("password"))) {
            return resp(9003, "密码错误");
        }
        AccountHandlers.log(this, a, "登录");
        JSONObject r = data(accountView(a), "登录成功");
        r.put("url", baseUrl());
        JSONObject update = newerUpdate(p.get("updateType"), intParam(p, "vc"));
        if (update != null) {
            r.put("update", update);
            if (Boolean.TRUE.equals(update.getBoolean("force"))) {
                r.put("code", 9006);
                r.put("result", "必须升级到新版本");
            }
        }
        return r;
    }

    /** Logic server: the token's role, stores, employee record and pending application. */
    private Object logicLogin(Map<String, String> p) {
        JSONObject a = accountByToken(p);
        if (a == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        int accountId = a.getIntValue("id");
        // the device the session logs in from, which the records it makes name (ReportHandlers.stampOperator)
        a.put("console", p.get("console"));
        JSONObject r = resp(200, "登录成功");
        r.put("leftSms", a.getIntValue("leftSms"));
        r.put("miniProgram", a.getIntValue("miniProgram"));
        r.put("finance", a.get("finance"));
        List<JSONObject> own = db.all("store", s -> Records.intOf(Records.get(s, "cloudId"), -1) == accountId);
        JSONObject employee = db.first("employee", e -> Records.intOf(Records.get(e, "accountId"), -1) == accountId);
        if (!own.isEmpty()) {
            r.put("role", "BOSS");
            List<JSONObject> views = own.stream().map(this::storeView).collect(Collectors.toList());
            r.put("stores", views);
            r.put("store", views.get(0));
        } else if (employee != null) {
            String role = Records.str(employee, "role");
            r.put("role", role == null ? "EMPLOYEE" : role);
            r.put("employee", employee);
            JSONObject store = db.byId("store", Records.intOf(Records.get(employee, "storeId"), -1));
            if (store != null) {
                JSONObject view = storeView(store);
                r.put("store", view);
                List<JSONObject> list = new ArrayList<>();
                list.add(view);
                r.put("stores", list);
            }
            r.put("authority", EmployeeHandlers.authority(this, employee));
        } else {
            JSONObject applicant = db.first("applicant", x -> Records.intOf(Records.get(x, "accountId"), -1) == accountId
                    && Records.intOf(Records.get(x, "state"), 0) == 3);
            if (applicant != null) {
                r.put("applicantSent", applicant);
                JSONObject store = db.byId("store", Records.intOf(Records.get(applicant, "storeId"), -1));
                r.put("store", store == null ? null : storeView(store));
            }
        }
        log("logic login " + a.getString("login") + " role " + r.get("role"));
        return r;
    }

    /** The update record for this client type newer than vc, the newest first. */
    private JSONObject newerUpdate(String type, int vc) {
        JSONObject best = null;
        for (JSONObject u : db.table("update")) {
            String t = Records.str(u, "type");
            if (type != null && t != null && !t.equals(type)) {
                continue;
            }
            int v = Records.intOf(Records.get(u, "vc"), 0);
            if (v > vc && (best == null || v > Records.intOf(Records.get(best, "vc"), 0))) {
                best = u;
            }
        }
        return best;
    }

    Object checkUpdate(Map<String, String> p) {
        String type = p.containsKey("ut") ? p.get("ut") : p.get("updateType");
        JSONObject u = newerUpdate(type, intParam(p, "vc"));
        return u == null ? resp(9004, "已经是最新版本") : data(u, "检测到新版本");
    }

    // ------------------------------------------------------------------ stores and options

    JSONObject storeView(JSONObject s) {
        JSONObject v = Records.copy(s);
        Object vdate = Records.get(s, "vdate");
        if (vdate != null) {
            long left = Criteria.number(vdate).longValue() - System.currentTimeMillis();
            v.put("leftDays", Math.max(0, (int) Math.ceil(left / 86400000.0)));
            v.put("fdate", vdate); // the date the term ends
        }
        return v;
    }

    private Object createStore(Map<String, String> p) {
        JSONObject a = accountByToken(p);
        if (a == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String json = p.get("store");
        if (json == null || !json.trim().startsWith("{")) {
            return resp(9002, "缺少店面信息");
        }
        JSONObject s = JSON.parseObject(json);
        s.remove("id");
        String name = Records.str(s, "shopName");
        if (name == null || name.isEmpty()) {
            return resp(9002, "店名不能为空");
        }
        Records.set(s, "cloudId", a.getIntValue("id"));
        Records.set(s, "ownerId", a.getIntValue("id"));
        // a new store is open for a year from today
        Records.set(s, "vdate", System.currentTimeMillis() + 365L * 86400000L);
        db.insert("store", s);
        SetupHandlers.walkInGrade(this, s.getIntValue("id"));
        log("store " + s.get("id") + " '" + name + "' opened by " + a.getString("login"));
        return data(storeView(s), "开店成功");
    }

    int accountScope(Map<String, String> p) {
        if (p.containsKey("cloudid")) {
            return intParam(p, "cloudid");
        }
        JSONObject a = accountByToken(p);
        return a == null ? -1 : a.getIntValue("id");
    }

    Object listOptions(String table, String scopeField, int scope) {
        List<JSONObject> items = db.all(table, o -> Records.intOf(Records.get(o, scopeField), -1) == scope);
        return page(items, -1, "查询成功");
    }

    /** The app's change bits (HeartBeatUtil's cn) and the table of the store's records each stands for. */
    private static final Object[][] CHANGE_BITS = {{1L << 5, "employee"}, {1L << 9, "order"}, {1L << 14, "reservation"}};

    /** The store heartbeat: cn holds the bit of each kind of the store's records that changed since the device's last beat. */
    private Object heartbeat(Map<String, String> p) {
        int store = intParam(p, "storeid");
        Map<String, String> last = beats.computeIfAbsent(p.get("token") + "/" + store, k -> new HashMap<>());
        long cn = 0;
        for (Object[] bit : CHANGE_BITS) {
            String now = JSON.toJSONString(db.all((String) bit[1], r -> Records.intOf(Records.get(r, "storeId"), -1) == store));
            if (last.containsKey(bit[1]) && !now.equals(last.get(bit[1]))) {
                cn |= (Long) bit[0];
            }
            last.put((String) bit[1], now);
        }
        JSONObject r = resp(200, "ok");
        r.put("cn", cn);
        return r;
    }

    private Object getOption(Map<String, String> p) {
        int store = intParam(p, "storeid");
        String key = p.get("key");
        JSONObject o = db.first("storeoption", x -> Records.intOf(Records.get(x, "storeId"), -1) == store
                && key != null && key.equals(Records.str(x, "key")));
        return o == null ? resp(9004, "没有这项设置") : data(o, "获取成功");
    }

    /** option is one {key,value} object or an array of them; each replaces the value under its key. */
    Object setOptions(String table, String scopeField, int scope, String option) {
        if (option == null || option.trim().isEmpty()) {
            return resp(9002, "缺少设置项");
        }
        List<JSONObject> given = new ArrayList<>();
        if (option.trim().startsWith("[")) {
            JSONArray arr = JSON.parseArray(option);
            for (int i = 0; i < arr.size(); i++) {
                given.add(arr.getJSONObject(i));
            }
        } else {
            given.add(JSON.parseObject(option));
        }
        for (JSONObject g : given) {
            String key = Records.str(g, "key");
            JSONObject old = db.first(table, x -> Records.intOf(Records.get(x, scopeField), -1) == scope
                    && key != null && key.equals(Records.str(x, "key")));
            if (old == null) {
                JSONObject n = new JSONObject(true);
                n.put("key", key);
                n.put("value", Records.get(g, "value"));
                n.put(scopeField, scope);
                db.insert(table, n);
            } else {
                Records.set(old, "value", Records.get(g, "value"));
                old.put("udate", System.currentTimeMillis());
            }
        }
        return resp(200, "设置成功");
    }

    // ------------------------------------------------------------------ joining a store

    private Object bindEmployee(Map<String, String> p) {
        JSONObject a = accountByToken(p);
        if (a == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        String mobile = p.get("mobile");
        if (!codeMatches(mobile, p.get("code"))) {
            return resp(9013, "验证码错误");
        }
        int storeId = intParam(p, "storeid");
        JSONObject e = db.first("employee", x -> Records.intOf(Records.get(x, "storeId"), -1) == storeId
                && mobile != null && (mobile.equals(Records.str(x, "tel")) || mobile.equals(Records.str(x, "phone"))));
        if (e == null) {
            return resp(9004, "店内没有使用这个手机号码的员工");
        }
        Records.set(e, "accountId", a.getIntValue("id"));
        Records.set(e, "cloudId", a.getIntValue("id")); // the app reads the link as the employee's cloudId
        return data(e, "绑定成功");
    }

    private Object createApplicant(Map<String, String> p) {
        JSONObject a = accountByToken(p);
        if (a == null) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject x = entity("applicant", p);
        x.remove("id");
        Records.set(x, "accountId", a.getIntValue("id"));
        Records.set(x, "storeId", intParam(p, "storeid"));
        if (Records.get(x, "state") == null) {
            x.put("state", 3); // ApplicantState.NOT_HANDLED (0 is INVALID)
        }
        db.insert("applicant", x);
        return data(x, "申请已提交");
    }

    // ------------------------------------------------------------------ wechat and queue

    /** One WeChat option record per account; setoption merges the fields given into it. */
    private Object wxOption(Map<String, String> p, boolean set) {
        int cloud = accountScope(p);
        if (cloud < 0) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        JSONObject o = db.first("wxoption", x -> Records.intOf(Records.get(x, "cloudId"), -1) == cloud);
        if (!set) {
            return o == null ? resp(9004, "还没有微信设置") : data(o, "获取成功");
        }
        if (o == null) {
            o = new JSONObject(true);
            o.put("cloudId", cloud);
            db.insert("wxoption", o);
        }
        Records.merge(o, fields(p, "wx"));
        return data(o, "设置成功");
    }

    /** Counts the account's stored chat messages (table "kf"): unread ones, and those not counted before. */
    private Object kfCount(Map<String, String> p) {
        int cloud = accountScope(p);
        if (cloud < 0) {
            return resp(9000, "您还没有登录云服务或者登录已经过期");
        }
        List<JSONObject> unread = db.all("kf", x -> Records.intOf(Records.get(x, "cloudId"), -1) == cloud
                && !"true".equals(String.valueOf(Records.get(x, "read"))));
        int fresh = 0;
        for (JSONObject m : unread) {
            if (!"true".equals(String.valueOf(m.get("counted")))) {
                m.put("counted", true);
                fresh++;
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("newCount", fresh);
        o.put("unreadCount", unread.size());
        return data(o, "查询成功");
    }

    /** The store's employees in queue order (field "queue", then id). */
    private Object currentQueue(Map<String, String> p) {
        int storeId = intParam(p, "storeid");
        List<JSONObject> items = db.all("employee", e -> Records.intOf(Records.get(e, "storeId"), -1) == storeId);
        items.sort(Records.order("queue:asc"));
        return page(items, -1, "查询成功");
    }

    // ------------------------------------------------------------------ locations

    /** Regions as {name, code, parent}; provinces have parent "0". */
    private void seedLocations() {
        String[][] rows = {
                {"110000", "北京市", "0"}, {"110100", "北京市", "110000"}, {"110101", "东城区", "110100"}, {"110105", "朝阳区", "110100"},
                {"310000", "上海市", "0"}, {"310100", "上海市", "310000"}, {"310104", "徐汇区", "310100"}, {"310115", "浦东新区", "310100"},
                {"440000", "广东省", "0"}, {"440100", "广州市", "440000"}, {"440106", "天河区", "440100"}, {"440300", "深圳市", "440000"},
                {"440305", "南山区", "440300"}, {"330000", "浙江省", "0"}, {"330100", "杭州市", "330000"}, {"330106", "西湖区", "330100"},
        };
        for (String[] r : rows) {
            JSONObject o = new JSONObject(true);
            o.put("code", r[0]);
            o.put("name", r[1]);
            o.put("parent", r[2]);
            db.insert("location", o);
        }
    }

    /** A bare JSON array of {name, code}, the form LocationSetListFragment reads. */
    private Object locations(String parent) {
        JSONArray out = new JSONArray();
        for (JSONObject o : db.all("location", x -> parent != null && parent.equals(Records.str(x, "parent")))) {
            JSONObject v = new JSONObject(true);
            v.put("name", o.get("name"));
            v.put("code", o.get("code"));
            out.add(v);
        }
        return out.toJSONString();
    }

    // ------------------------------------------------------------------ generic engine

    static int intParam(Map<String, String> p, String name) {
        return Records.intOf(p.get(name), -1);
    }

    /** The record fields of a request: non-reserved fields, values that are JSON objects spread out. */
    static Map<String, Object> fields(Map<String, String> p, String module) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (RESERVED.contains(e.getKey().toLowerCase())) {
                continue;
            }
            String v = e.getValue();
            out.put(e.getKey(), v);
        }
        return out;
    }

    /**
     * The entity a create/update carries: the field named like the module (or any field) holding a
     * JSON object, else the request's plain fields.
     */
    static JSONObject entity(String module, Map<String, String> p) {
        String json = null;
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue();
            if (v != null && v.trim().startsWith("{") && !RESERVED.contains(e.getKey().toLowerCase())) {
                if (json == null || e.getKey().equalsIgnoreCase(module)) {
                    json = v;
                }
            }
        }
        if (json != null) {
            return JSON.parseObject(json);
        }
        JSONObject o = new JSONObject(true);
        o.putAll(fields(p, module));
        return o;
    }

    Object generic(String route, Map<String, String> p) {
        String[] seg = route.split("/");
        if (seg.length != 3 || !seg[0].equals("api") || !seg[2].endsWith(".do")) {
            return unknown(route);
        }
        String module = seg[1].toLowerCase();
        String verb = seg[2].substring(0, seg[2].length() - 3).toLowerCase();
        int storeId = intParam(p, "storeid");

        if (verb.equals("createarray")) {
            JSONArray arr = null;
            for (String v : p.values()) {
                if (v != null && v.trim().startsWith("[")) {
                    arr = JSON.parseArray(v);
                    break;
                }
            }
            if (arr == null) {
                return resp(9002, "缺少数据");
            }
            List<JSONObject> made = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JSONObject r = arr.getJSONObject(i);
                r.remove("id");
                scopeToStore(r, storeId);
                made.add(db.insert(module, r));
            }
            JSONObject r = page(made, -1, "创建成功");
            r.put("object", made);
            return r;
        }
        if (verb.startsWith("create")) {
            JSONObject r = entity(module, p);
            r.remove("id");
            scopeToStore(r, storeId);
            db.insert(module, r);
            return data(r, "创建成功");
        }
        if (verb.startsWith("update") || verb.equals("modify") || verb.equals("set")) {
            JSONObject given = entity(module, p);
            int id = Records.intOf(p.containsKey("id") ? p.get("id") : Records.get(given, "id"), -1);
            JSONObject r = db.byId(module, id);
            if (r == null) {
                return resp(9004, "要修改的记录不存在");
            }
            Map<String, Object> changes = new LinkedHashMap<>(given);
            changes.remove("id");
            Records.merge(r, changes);
            r.put(Records.key(r, "udate"), System.currentTimeMillis());
            return data(r, "更新成功");
        }
        if (verb.equals("deleteall")) {
            List<JSONObject> t = db.table(module);
            int before = t.size();
            t.removeIf(r -> storeId < 0 || Records.get(r, "storeId") == null
                    || Records.intOf(Records.get(r, "storeId"), -1) == storeId);
            return resp(200, "删除了" + (before - t.size()) + "条");
        }
        if (verb.startsWith("delete")) {
            List<Integer> ids = new ArrayList<>();
            if (p.containsKey("ids")) {
                String v = p.get("ids").trim();
                for (String s : v.replaceAll("[\\[\\]\\s]", "").split(",")) {
                    if (!s.isEmpty()) {
                        ids.add(Records.intOf(s, -1));
                    }
                }
            } else {
                ids.add(intParam(p, "id"));
            }
            int n = 0;
            for (int id : ids) {
                if (db.delete(module, id)) {
                    n++;
                }
            }
            return n == 0 ? resp(9004, "要删除的记录不存在") : resp(200, "删除成功");
        }
        if (verb.startsWith("query") || verb.startsWith("get") || verb.equals("info") || verb.equals("list")) {
            boolean list = verb.contains("list") || verb.startsWith("getall") || verb.equals("querylog");
            if (!list && p.containsKey("id")) {
                JSONObject r = db.byId(module, intParam(p, "id"));
                return r == null ? resp(9004, "记录不存在") : data(r, "获取成功");
            }
            Predicate<JSONObject> test = criteria(p.get("criteria"));
            Predicate<JSONObject> scope = r -> storeId < 0 || Records.get(r, "storeId") == null
                    || Records.intOf(Records.get(r, "storeId"), -1) == storeId;
            List<JSONObject> items = db.all("false".equals(p.get("valid")) ? module + ".deleted" : module, scope.and(test));
            items.sort(Records.order(p.get("order")));
            if (!list && !p.containsKey("page")) {
                return items.isEmpty() ? resp(9004, "记录不存在") : data(items.get(0), "获取成功");
            }
            return page(items, p.containsKey("page") ? intParam(p, "page") : -1, "查询成功");
        }
        // Any other verb acts on the record with the given id: the fields sent are merged into it.
        if (p.containsKey("id") && db.byId(module, intParam(p, "id")) != null) {
            JSONObject r = db.byId(module, intParam(p, "id"));
            Records.merge(r, fields(p, module));
            r.put(Records.key(r, "udate"), System.currentTimeMillis());
            log("generic " + verb + " on " + module + " " + r.get("id"));
            return data(r, "操作成功");
        }
        return unknown(route);
    }

    static Predicate<JSONObject> criteria(String text) {
        Criteria.Node n = Criteria.parse(text);
        return n::test;
    }

    static void scopeToStore(JSONObject r, int storeId) {
        if (storeId > 0 && Records.intOf(Records.get(r, "storeId"), 0) <= 0) {
            r.put("storeId", storeId);
        }
    }

    /** QueryResponse; page -1 (or below 1) gives every item. */
    static JSONObject page(List<JSONObject> items, int page, String result) {
        JSONObject r = resp(200, result);
        JSONObject pg = new JSONObject(true);
        pg.put("total", items.size());
        if (page < 1) {
            r.put("items", items);
            pg.put("page", 1);
            pg.put("hasPrev", false);
            pg.put("hasNext", false);
        } else {
            int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
            int to = Math.min(items.size(), from + PAGE_SIZE);
            r.put("items", new ArrayList<>(items.subList(from, to)));
            pg.put("page", page);
            pg.put("hasPrev", page > 1);
            pg.put("hasNext", to < items.size());
        }
        r.put("page", pg);
        return r;
    }
}
