package com.dm.mmc.jobs;


import com.dm.common.HomeMenuOptionsHelper;
import com.dm.mmc.linkage.LinkageClient;
import com.dm.mmc.smsclient.SmsLinkageShort;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.Option;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.LinkageRelay;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** J54-J58: notifications and SMS device, peripherals, voice, home menu, phone automation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /** J57: the boss moves a home menu item down and switches the menu style. */
    @Test
    public void homeMenuOrderAndStyle() throws Exception {
        f.bossAtHome("设备店");
        HomeMenuOptionsHelper helper = HomeMenuOptionsHelper.getInstance();
        boolean bottom = helper.isMenuStyleBottom();
        assertShows(f.run("tap 设置", "tap 首页菜单设置"), "列表样式菜单", "row 1/17: 下移 | [x] 结账");
        String s = f.run("tap 下移", "tap 列表样式菜单");
        assertShows(s, "[x] 添加会员", "上移 | 下移 | [x] 结账");
        assertNotEquals(bottom, helper.isMenuStyleBottom());
        assertShows(f.act("back"), "row 7/14: 首页菜单设置");
    }

    /** J56: the boss turns announcements on, the balance announcement off (a store option), picks the voice and farewell. */
    @Test
    public void voiceAnnouncementSettings() throws Exception {
        f.bossAtHome("语音店");
        assertShows(f.run("tap 设置", "tap 设置", "tap 语音设置"), "语音播报 | 关", "播报余额 | 开", "发音人 | 女声", "结束语 | 不播放");
        assertShows(f.act("tap 语音播报"), "toast: 已开启", "语音播报 | 开");
        assertShows(f.act("tap 播报余额"), "toast: 已关闭", "播报余额 | 关");
        assertEquals("false", PreferenceCache.getStoreOption(Option.VOICE_BALANCE_ENABLE));
        assertShows(f.act("tap 发音人"), "toast: 已设置为：男声", "发音人 | 男声");
        assertShows(f.run("tap 结束语", "tap 女声"), "结束语 | 女声");
        assertEquals(1, PreferenceCache.getDMSpeakerByeType(f.activity()));
        assertEquals(2, PreferenceCache.getDMSpeakerType(f.activity()));
    }

    /**
     * J54: the boss makes this phone the store's SMS sending device; its SmsService registers at the relay, and the
     * relay accepts a batch another phone of the store sends for it.
     */
    @Test
    public void thisPhoneSendsTheStoresSms() throws Exception {
        LinkageRelay relay = LinkageRelay.start();
        try {
            f.bossAtHome("短信店");
            f.run("tap 设置", "tap 设置", "tap 会员通知设置", "tap 短信设置");
            assertShows(f.act("tap 短信设备"), "不设置", "当前店面使用此短信设备");
            assertShows(f.act("tap 当前店面使用此短信设备"), "作为当前店面短信的短信发送设备");
            assertShows(f.act("tap 确定"), "toast: 设置成功", "短信设备 | 使用本机发送当前店面短信");
            int boss = MemCache.getBossId();
            int store = PreferenceCache.getCurrentStoreId(f.activity());
            for (int i = 0; i < 50 && !relay.hasSender(boss, store); i++) {
                f.act("wait 200");
            }
            assertTrue(relay.hasSender(boss, store));

            SmsLinkageShort other = new SmsLinkageShort(boss, store);
            assertTrue(other.connect());
            assertTrue(other.sendClientSMSSendRequest("[{\"phoneNumber\":[\"13800001111\"],\"content\":\"您的会员卡已充值100元\"}]"));
            for (int i = 0; i < 50 && other.getCurrentState() == LinkageClient.State.WAITTING_RESPONSE; i++) {
                f.act("wait 200");
            }
            assertEquals(LinkageClient.State.REQUEST_SUCCESS, other.getCurrentState());
            other.sessionClose();
        } finally {
            relay.stop();
        }
    }

    /** J58: automation needs the other app's accessibility service; without it the app says so and runs nothing. */
    @Test
    public void automationAdapterNeedsTheSpeechService() throws Exception {
        f.bossAtHome("适配店");
        String s = f.run("tap 设置", "tap 自动化适配");
        assertShows(s, "请开启点明安卓服务后再试");
    }
}
