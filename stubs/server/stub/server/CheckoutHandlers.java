// Stand-in backend routes for goods prices per card type, which the goods sale reads.
package stub.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A good keeps the prices and points the app sends with it ("price" and "points": card type id → value) on its
 * record (SetupHandlers saves them); querygoodprice lists, for one card type, each good of the store with that
 * type's price and points.
 */
final class CheckoutHandlers {

    private CheckoutHandlers() {
    }

    static void register(Map<String, Server.Handler> h) {
        h.put("api/grade/querygoodprice.do", CheckoutHandlers::goodPrices);
    }

    private static Object goodPrices(Server s, Map<String, String> p) {
        JSONObject grade = s.db.byId("grade", Server.intParam(p, "id"));
        if (grade == null) {
            return Server.resp(9004, "会员卡类型不存在");
        }
        int storeId = Server.intParam(p, "storeid");
        String key = String.valueOf(Records.get(grade, "id"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject good : s.db.all("good", r -> storeId < 0 || Records.get(r, "storeId") == null
                || Records.intOf(Records.get(r, "storeId"), -1) == storeId)) {
            JSONObject gp = new JSONObject(true);
            gp.put("good", good);
            gp.put("grade", grade);
            gp.put("price", valueOf(good, "price", key));
            gp.put("points", valueOf(good, "points", key).intValue());
            items.add(gp);
        }
        return Server.page(items, -1, "查询成功");
    }

    private static Double valueOf(JSONObject good, String field, String gradeId) {
        Object m = Records.get(good, field);
        Double v = m instanceof JSONObject ? Criteria.number(((JSONObject) m).get(gradeId)) : null;
        return v == null ? 0d : v;
    }
}
