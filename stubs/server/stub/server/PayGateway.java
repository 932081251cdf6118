// Stand-in for the scan-to-pay gateway (com.dm.common.sqb.SQBProxy, base url from system property "sqb.url").
package stub.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A billing service: it never takes money here. Every upay/v2 call (pay, precreate, query, revoke, refund) is
 * answered as not paid, with the order's sn, client_sn and amount taken from the request. start() points the
 * app at it by setting "sqb.url"; stop() clears that again.
 */
public class PayGateway {

    private HttpServer http;
    private int calls;

    public static PayGateway start() {
        PayGateway g = new PayGateway();
        try {
            g.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        g.http.createContext("/", g::handle);
        g.http.start();
        System.setProperty("sqb.url", g.baseUrl());
        return g;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** How many gateway calls were answered. */
    public synchronized int calls() {
        return calls;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("sqb.url");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String verb = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (this) {
            calls++;
        }
        System.out.println("[stub-gateway] " + path + " " + p.keySet());
        JSONObject data = new JSONObject(true);
        String clientSn = p.get("client_sn");
        data.put("sn", p.containsKey("sn") ? p.get("sn") : "7" + Math.abs((clientSn == null ? path : clientSn).hashCode()));
        data.put("client_sn", clientSn);
        data.put("total_amount", p.get("total_amount"));
        data.put("order_status", "PAY_CANCELED");
        JSONObject biz = new JSONObject(true);
        biz.put("result_code", verb.toUpperCase() + "_FAIL");
        biz.put("error_message", "未支付");
        biz.put("data", data);
        JSONObject r = new JSONObject(true);
        r.put("result_code", "200");
        r.put("biz_response", biz);
        byte[] out = r.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
