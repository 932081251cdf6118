package com.dm.mmc.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    private AppFixture f;
    private String token;
    private JSONObject grade;
    private int storeId = -1;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        // the store's card type, there before the app loads the store's card types
        grade = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        String phone = f.bossAtHome("小店");
        token = post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object").getString("token");
        storeId = com.dm.mmc.cache.MemCache.getStore().getId();
    }

    @After
    public void tearDown() {
        f.close();
    }

    private JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("storeid=" + storeId);
        if (token != null) {
            body.append("&token=").append(token);
        }
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(f.server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private JSONObject seed(String name, String serial, String tel, int money, int points) throws Exception {
        return post("api/customer/create.do", "customer", "{\"name\":\"" + name + "\",\"serial\":\"" + serial
                + "\",\"tel\":\"" + tel + "\",\"money\":" + money + ",\"bonus\":0,\"points\":" + points
                + ",\"grade\":" + grade.toJSONString() + ",\"smsPolicy\":255}").getJSONObject("object");
    }

    private JSONObject member(int id) throws Exception {
        return post("api/customer/query.do", "id", String.valueOf(id)).getJSONObject("object");
    }

    /** Opens the member operate menu of the member that a fuzzy search for text finds. */
    private String operate(String text, String row) throws Exception {
        f.run("tap 查询会员", "type " + text, "key ENTER");
        return f.act("tap " + row);
    }

    /** J09: the new add-member screen opens a card; the server keeps it and a second card with its number is refused. */
    @Test
    public void j09AddMember() throws Exception {
        f.run("tap 添加会员", "type 姓名 = 王五", "type 手机号码 = 13800000009", "type 卡号 = 2001");
        assertShows(f.act("tap 提交"), "会员添加成功，是否要现在充值？", "toast: 添加成功");
        JSONObject c = post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(0);
        assertEquals("王五", c.getString("name"));
        assertEquals("2001", c.getString("serial"));
        assertEquals("VALID", c.getString("vs"));
        assertEquals("金卡", c.getJSONObject("grade").getString("name"));
        f.run("tap 取消", "back");
        f.run("tap 添加会员", "type 姓名 = 赵六", "type 手机号码 = 13800000010", "type 卡号 = 2001");
        assertShows(f.act("tap 提交"), "卡号2001已经存在");
        assertEquals(1, post("api/customer/querylist.do", "page", "-1").getJSONArray("items").size());
    }

    /** J10: a batch of group cards from a start number, skipping numbers with a 4; an empty field stops it. */
    @Test
    public void j10AddBatch() throws Exception {
        f.act("tap 批量办卡");
        assertShows(f.act("tap 确定办卡"), "单位名称不能为空");
        f.run("tap 单位名称", "type 某公司", "tap 确定", "tap 起始卡号", "type 8002", "tap 确定",
                "tap 数量", "type 3", "tap 确定", "tap 跳过带4的卡号");
        assertShows(f.act("tap 确定办卡"), "单位集体办卡成功");
        com.alibaba.fastjson.JSONArray items = post("api/customer/querylist.do", "page", "-1").getJSONArray("items");
        assertEquals(3, items.size());
        assertEquals("8002", items.getJSONObject(0).getString("serial"));
        assertEquals("8003", items.getJSONObject(1).getString("serial"));
        assertEquals("8005", items.getJSONObject(2).getString("serial"));
        assertEquals("某公司", items.getJSONObject(2).getString("organization"));
    }

    /** J11: fuzzy search finds by part of a name, exact search only by a whole card number, name or phone. */
    @Test
    public void j11FindMember() throws Exception {
        seed("张三", "1001", "13800000001", 100, 50);
        seed("张小四", "1002", "13800000002", 0, 0);
        f.run("tap 查询会员", "type 张");
        String screen = f.act("key ENTER");
        assertShows(screen, "1001，张三", "1002，张小四");
        f.run("back", "back");
        f.run("tap 精确查询会员", "type 1002", "tap 确定");
        screen = f.act("tap 查询");
        assertShows(screen, "1002，张小四");
    }

    @Test
    public void explore() throws Exception {
        for (String l : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/work/dev/jb/ex.txt"))) {
            if (l.startsWith("#SEED")) {
                post("api/customer/create.do", "customer", "{\"name\":\"张三\",\"serial\":\"1001\",\"tel\":\"13800000001\",\"money\":100,"
                        + "\"bonus\":20,\"points\":50,\"grade\":" + grade.toJSONString() + ",\"smsPolicy\":255}");
            } else if (!l.trim().isEmpty()) {
                f.act(l);
            }
        }
    }
}
