package com.dm.mmc.jobs;


import android.provider.Settings;
import android.telephony.SmsManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dm.common.HomeMenuOptionsHelper;
import com.dm.mmc.MMCUtil;
import com.dm.support.SpeakerUtil;
import com.dm.xprinter.XPrinterHelper;
import com.dm.mmc.linkage.LinkageClient;
import com.dm.mmc.smsclient.SmsLinkageShort;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.Option;

import org.junit.After;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import stub.server.DeviceHandlers;
import stub.server.LinkageRelay;
import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications and SMS device, peripherals, voice, home menu, phone automation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /** The boss moves a home menu item down and switches the menu style. */
    @Test
    public void homeMenuOrderAndStyle() throws Exception {
        f.bossAtHome("设备店");
        HomeMenuOptionsHelper helper = HomeMenuOptionsHelper.getInstance();
        boolean bottom = helper.isMenuStyleBottom();
        assertShows(f.run("tap 设置", "tap 首页菜单设置"), "列表样式菜单", "row 1/17: 下移 | [x] 结账");
        String s = f.run("tap 下移", "tap 列表样式菜单");
        assertShows(s, "[x] 添加会员", "上移 | 下移 | [x] 结账");
        assertNotEquals(bottom, helper.isMenuStyleBottom());
        assertShows(f.act("back"), "row 8/15: 首页菜单设置");
    }

    /** The boss turns announcements on, the balance announcement off (a store option), picks the voice and farewell. */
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
     * The boss makes this phone the store's SMS sending device; its SmsService registers at the relay, and the
     * relay accepts a batch another phone of the store sends for it.
     */
    @Test
    public void thisPhoneSendsTheStoresSms() throws Exception {
        f.bossAtHome("短信店");
        LinkageRelay relay = LinkageRelay.shared();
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
        // this phone sends it, and the radio reports it sent (at the host's wait): the result goes back to the asking phone
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        for (int i = 0; i < 50 && sms.getLastSentMultipartTextMessageParams() == null; i++) {
            f.act("wait 200");
        }
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("13800001111", sent.getDestinationAddress());
        assertEquals("您的会员卡已充值100元", String.join("", sent.getParts()));
        for (int i = 0; i < 50 && other.getCurrentState() != LinkageClient.State.RESPONSE_SUCCESS; i++) {
            f.act("wait 200");
        }
        JSONObject result = JSON.parseObject(other.getResult());
        assertTrue(result.getBooleanValue("success"));
        assertEquals(1, result.getIntValue("successCount"));
        other.sessionClose();
    }

    /** Automation needs the other app's accessibility service; switched off, the app says so and runs nothing. */
    @Test
    public void automationAdapterNeedsTheSpeechService() throws Exception {
        f.bossAtHome("适配店");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        String s = f.run("tap 设置", "tap 自动化适配");
        assertShows(s, "请开启点明安卓服务后再试");
    }

    /**
     * With a printer and the card reader paired (the host pairs them), the boss picks the printer and prints a
     * test ticket (it fails: the source blanks the printer's serial-port UUID), picks the reader, and a card swiped on
     * it lands in the open input box.
     */
    @Test
    public void peripherals() throws Exception {
        // the printer helper is made once per process: this test's app gets its own, as a new process would
        ReflectionHelpers.setStaticField(XPrinterHelper.class, "helper", null);

        f.bossAtHome("外设店");
        f.run("tap 设置", "tap 设置", "tap 打印设置");
        assertShows(f.act("tap 打印设备"), "XP-58 | 00:11:22:33:44:55", "DM-Reader | 00:11:22:33:44:66");
        assertShows(f.act("tap XP-58"), "打印设备 | XP-58");
        f.run("tap 打印测试", "wait 300");

        f.run("back", "tap 蓝牙扫码枪设置", "tap 刷卡设备");
        assertShows(f.act("tap DM-Reader"), "刷卡设备 | DM-Reader");
        assertShows(f.run("back", "back", "tap 首页", "tap 查询会员"), "请输入会员的卡号或姓名或姓名首字母或电话号码");
        assertShows(f.act("reader 1002"), "= \"1002\"");
        assertShows(f.act("reader \\r"), "toast: 查询成功");
    }

    /**
     * With a voice chosen, the app fetches the newest sound pack the update service names at start, checks it
     * and unpacks its clips; a recharge is announced from then on.
     */
    @Test
    public void soundPack() throws Exception {
        DeviceHandlers.publishSoundPak(f.server, 3);
        PreferenceCache.setDMSpeakerType(RuntimeEnvironment.getApplication(), 1);
        f.bossAtHome("音包店");
        SpeakerUtil speaker = MMCUtil.getSpeakerUtil();
        for (int i = 0; i < 50 && !speaker.isIsInitSpeak(); i++) {
            f.act("wait 200");
        }
        assertTrue(speaker.isIsInitSpeak());
        File clips = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "soundResource/soundResource/sound");
        assertTrue(new File(clips, "男声/" + SpeakerUtil.WAVFILE_SPEAK_WORD_RECHARGE + ".wav").isFile());
        assertTrue(new File(clips, "女声/" + SpeakerUtil.WAVFILE_UINT_YUAN + ".wav").isFile());
        // a recharge is announced clip by clip: the last one plays to its end (its player released)
        int grade = WorkHandlers.put(f.server, "grade", "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1}");
        WorkHandlers.put(f.server, "customer", "{\"name\":\"张三\",\"serial\":\"1001\",\"tel\":\"13800000001\",\"money\":100,"
                + "\"bonus\":0,\"points\":0,\"grade\":" + WorkHandlers.get(f.server, "grade", grade) + "}");
        PreferenceCache.setDMSpeakerEnable(RuntimeEnvironment.getApplication(), true);
        f.run("tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 充值", "tap 充值活动", "tap 客户直充",
                "tap 充值金额", "type 200", "tap 确定", "tap 确定", "tap 确认充值");
        assertShows(f.run("tap 确定", "wait 2000"), "是否立即结账");
        android.media.MediaPlayer last = ReflectionHelpers.getField(speaker, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }
}
