// Handlers for the automation adapter host: the task scripts a vendor publishes for a kind of phone.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * A published task is a record of the "adaptertask" table: its category (installerTasks, settingTasks or
 * systemManagerTasks), the manufacturer it is for (empty: every phone), the version it came with and the task
 * script itself (an IndependentTask as JSON). queryversion answers the highest version published; queryinfo
 * answers, as a JSON string, the tasks for the asking phone's manufacturer grouped by category.
 */
public final class AdapterHandlers {

    private static final String[] CATEGORIES = {"installerTasks", "settingTasks", "systemManagerTasks"};

    private AdapterHandlers() {
    }

    /** The vendor publishes one task script for a category, for one manufacturer (null: all), with a version. */
    public static void publishTask(Server s, String category, String manufacture, int version, String task) {
        JSONObject r = new JSONObject();
        r.put("category", category);
        r.put("manufacture", manufacture == null ? "" : manufacture);
        r.put("version", version);
        r.put("task", JSON.parseObject(task));
        synchronized (s) {
            s.db.insert("adaptertask", r);
        }
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("adapter/queryversion.do", (s, p) -> {
            int version = 0;
            for (JSONObject r : s.db.all("adaptertask", x -> true)) {
                version = Math.max(version, Records.intOf(Records.get(r, "version"), 0));
            }
            return Server.data(version, "ok");
        });
        h.put("adapter/queryinfo.do", (s, p) -> {
            String manufacture = p.get("manufacture");
            List<JSONObject> tasks = s.db.all("adaptertask", r -> {
                String m = Records.str(r, "manufacture");
                return m == null || m.isEmpty() || m.equals(manufacture);
            });
            JSONObject info = new JSONObject(true);
            for (String category : CATEGORIES) {
                JSONArray list = new JSONArray();
                for (JSONObject r : tasks) {
                    if (category.equals(Records.str(r, "category"))) {
                        list.add(r.get("task"));
                    }
                }
                if (!list.isEmpty()) {
                    JSONObject group = new JSONObject();
                    group.put("tasks", list);
                    info.put(category, group);
                }
            }
            return Server.data(info.toJSONString(), "ok");
        });
    }
}
