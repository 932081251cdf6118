// The start command's host: starts the backend stand-in, then runs the app under Robolectric in this JVM (reads stdin).
package stub.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Usage: StartMain [ActivityName]. The app's user actions come from standard input (see StartHost).
 * Surefire's fork gets no stdin, so this runs in Maven's own JVM (exec:java with the test class path).
 */
public class StartMain {

    /** Package of the backend stand-in: shared between this JVM and Robolectric's sandbox. */
    static final String SERVER_PACKAGE = "stub.server";
    static final String SERVER_CLASS = System.getProperty("host.server", "stub.server.Server");

    /** Runs StartHost, but loads the server's classes from the normal class path so both sides see one server. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage(SERVER_PACKAGE)
                    .doNotAcquireClass(Server.class.getName())
                    .build();
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", System.getProperty("robolectric.logging", "stderr"));
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("host.activity", args[0]);
        }
        stub.server.PayGateway.start(); // the scan-to-pay gateway's stand-in, at the app's "sqb.url" setting
        String url = Server.start();
        System.setProperty("host.server.url", url);
        System.out.println("server: " + url);
        Result result;
        try {
            result = new JUnitCore().run(StartHost.class);
        } finally {
            Server.stop();
        }
        for (Failure f : result.getFailures()) {
            System.out.println("host failed: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Reaches the backend stand-in by reflection (start(), then port() or baseUrl(), lastSmsCode(phone),
     * stop(); static or on the instance start() returns). Not loaded into the sandbox: one server for both sides.
     */
    public static final class Server {
        private static Object instance;

        private Server() {
        }

        static Class<?> type() throws ClassNotFoundException {
            return Class.forName(SERVER_CLASS, true, Server.class.getClassLoader());
        }

        public static String start() throws Exception {
            instance = type().getMethod("start").invoke(null);
            try {
                return String.valueOf(type().getMethod("baseUrl").invoke(instance));
            } catch (NoSuchMethodException e) {
                return "http://127.0.0.1:" + type().getMethod("port").invoke(instance) + "/";
            }
        }

        /** Uses a server that is already running (a test's). */
        public static void use(Object server) {
            instance = server;
        }

        public static String lastSmsCode(String phone) throws Exception {
            Object code = type().getMethod("lastSmsCode", String.class).invoke(instance, phone);
            return code == null ? null : String.valueOf(code);
        }

        /** A WeChat follower (openId, nickName) writes text to the official account of the account with login. */
        public static void followerWrites(String login, String openId, String nickName, String text) throws Exception {
            Class.forName(SERVER_PACKAGE + ".WeChatHandlers", true, Server.class.getClassLoader())
                    .getMethod("followerWrites", type(), String.class, String.class, String.class, String.class)
                    .invoke(null, instance, login, openId, nickName, text);
        }

        /**
         * A customer (name, mobile) books and pays price for the package pack (one service of that name each) for
         * count people on the WeChat mini-program the platform binds to the account with login; the order's JSON.
         */
        public static String mpOrder(String login, String name, String mobile, String pack, int count, float price)
                throws Exception {
            Class<?> mp = Class.forName(SERVER_PACKAGE + ".MiniProgramHandlers", true, Server.class.getClassLoader());
            mp.getMethod("bind", type(), String.class).invoke(null, instance, login);
            com.alibaba.fastjson.JSONObject service = new com.alibaba.fastjson.JSONObject(true);
            service.put("name", pack);
            service.put("count", 1);
            service.put("price", price / count);
            Object id = mp.getMethod("customerOrders", type(), String.class, String.class, String.class, String.class,
                    int.class, float.class, long.class, boolean.class, com.alibaba.fastjson.JSONObject[].class)
                    .invoke(null, instance, login, name, mobile, pack, count, price, System.currentTimeMillis(), false,
                            new com.alibaba.fastjson.JSONObject[] {service});
            return String.valueOf(Class.forName(SERVER_PACKAGE + ".WorkHandlers", true, Server.class.getClassLoader())
                    .getMethod("get", type(), String.class, int.class).invoke(null, instance, "mporder", id));
        }

        /**
         * Stores a record as another party of the server makes it (a customer's reservation through WeChat: the
         * server's WorkHandlers.put, in the store opened last); the stored record's JSON.
         */
        public static String put(String table, String json) throws Exception {
            Class<?> work = Class.forName(SERVER_PACKAGE + ".WorkHandlers", true, Server.class.getClassLoader());
            Object id = work.getMethod("put", type(), String.class, String.class).invoke(null, instance, table, json);
            return String.valueOf(work.getMethod("get", type(), String.class, int.class).invoke(null, instance, table, id));
        }

        public static void stop() {
            try {
                type().getMethod("stop").invoke(instance);
            } catch (Exception e) {
                System.out.println("server stop: " + e);
            }
        }
    }
}
