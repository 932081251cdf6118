package com.dm.mmc.jobs;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;

import com.dm.mmc.cache.PreferenceCache;
import com.dm.support.ReservationWarner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;

import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.robolectric.Shadows.shadowOf;

/** A boss handles a reservation's state, and sets how upcoming reservations alert. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class ReservationJobsTest {

    private AppFixture f;
    private int service;
    private int zhang;
    private String phone;

    @Before
    public void setUp() {
        f = new AppFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** A boss account with one store, stored on the server, logged in through the login screen. */
    private String home() throws Exception {
        phone = AppFixture.newPhone();
        int account = WorkHandlers.put(f.server, "account", "{\"login\":\"" + phone
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"name\":\"老板\",\"token\":\"t" + phone + "\",\"leftSms\":0}");
        WorkHandlers.put(f.server, "store", "{\"shopName\":\"测试店\",\"cloudId\":" + account + ",\"ownerId\":" + account
                + ",\"vdate\":" + (System.currentTimeMillis() + 86400000L * 365) + "}");
        service = WorkHandlers.put(f.server, "service", "{\"name\":\"足疗\",\"item\":\"足疗\",\"price\":100,\"duration\":60}");
        zhang = WorkHandlers.put(f.server, "employee", "{\"name\":\"张三\",\"item\":\"张三\",\"role\":\"EMPLOYEE\",\"sn\":\"1\"}");
        f.open(null);
        return f.run("tap 同意", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait");
    }

    /** A reservation for tomorrow of service 足疗 with 张三 in the given state, stored as the WeChat side would. */
    private int reservation(String name, String tel, String state) {
        return WorkHandlers.put(f.server, "reservation", "{\"name\":\"" + name + "\",\"tel\":\"" + tel + "\",\"state\":\"" + state + "\","
                + "\"vdate\":" + (System.currentTimeMillis() + 86400000L) + ",\"data\":[{\"serviceId\":" + service + ",\"sname\":\"足疗\","
                + "\"employeeId\":" + zhang + ",\"ename\":\"张三\",\"count\":1}]}");
    }

    @Test
    public void acceptRefuseThroughHandleIsLogged() throws Exception {
        home();
        int id = reservation("周九", "13800006666", "NEW");
        f.run("tap 预约管理", "tap 查询今后预约", "wait");
        assertShows(f.run("tap 周九", "tap 处理预约"), "已确认", "店主拒绝", "已完成");
        assertShows(f.act("tap 已确认"), "处理预约完成！", "周九，13800006666");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "reservation", id).contains("\"state\":\"HANDLED\""));
        String log = WorkHandlers.get(f.server, "reservationlog", WorkHandlers.last(f.server, "reservationlog"));
        org.junit.Assert.assertTrue(log, log.contains("\"rid\":" + id) && log.contains("\"type\":2") && log.contains("HANDLED"));
        // refusing takes a reason, picked from the store's presets, stored and logged with the new state
        assertShows(f.run("tap 周九", "tap 处理预约", "tap 店主拒绝"), "预约指定的项目暂时无法安排，请见谅", "添加");
        String screen = f.act("tap 预约指定的项目暂时无法安排，请见谅");
        assertShows(screen, "处理预约完成！");
        // kept as the reservation's status note (not as a refused refund's reason), which the next refusal starts from
        org.junit.Assert.assertFalse(screen, screen.contains("拒绝退款"));
        String r = WorkHandlers.get(f.server, "reservation", id);
        org.junit.Assert.assertTrue(r, r.contains("\"state\":\"REFUSE\"") && r.contains("\"statusNote\":\"预约指定的项目暂时无法安排，请见谅\""));
        assertShows(f.run("wait", "tap 周九", "tap 处理预约", "tap 店主拒绝", "tap 添加"), "= \"预约指定的项目暂时无法安排，请见谅\"");
        f.run("back", "back", "back");
        log = WorkHandlers.get(f.server, "reservationlog", WorkHandlers.last(f.server, "reservationlog"));
        org.junit.Assert.assertTrue(log, log.contains("REFUSE") && log.contains("\"operator\""));
        // a refused reservation may still be marked finished
        assertShows(f.run("tap 周九", "tap 处理预约", "tap 已完成"), "处理预约完成！");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "reservation", id).contains("\"state\":\"FINISHED\""));
    }

    /** With speech warnings on, tomorrow's reservation has its warning armed, and armed again after logging out and in. */
    @Test
    public void warningArmedAgainAfterLoggingIn() throws Exception {
        home();
        reservation("周九", "13800006666", "NEW");
        f.run("tap 设置", "tap 设置", "tap 会员通知设置", "tap 预约其他设置", "tap 预约设置", "tap 语音提醒", "wait");
        org.junit.Assert.assertTrue(warningArmed());
        f.run("back", "back", "back", "back", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait");
        org.junit.Assert.assertTrue(warningArmed());
    }

    /** The ringtone of a warning stops after its 20 seconds, also when the boss logged out meanwhile. */
    @Test
    public void warningRingtoneStopsAfterLoggingOut() throws Exception {
        home();
        f.run("tap 设置", "tap 设置", "tap 会员通知设置", "tap 预约其他设置", "tap 预约设置", "tap 铃声提醒", "tap Bell", "tap 确定");
        // the ring volume up, and a ringtone longer than the 20 seconds
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(PreferenceCache.getSoundEffect(RuntimeEnvironment.getApplication()))), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // a reservation in 10 minutes, inside the 30 minutes' warning span: switching speech on resyncs and alerts
        WorkHandlers.put(f.server, "reservation", "{\"name\":\"周九\",\"tel\":\"13800006666\",\"state\":\"NEW\",\"vdate\":"
                + (System.currentTimeMillis() + 600000L) + "}");
        f.run("tap 语音提醒", "wait");
        Ringtone ringtone = ReflectionHelpers.getField(ReservationWarner.getInstance(), "ringtone");
        org.junit.Assert.assertTrue(ringtone.isPlaying());
        f.run("back", "back", "back", "back", "tap 退出登录", "wait 21000");
        org.junit.Assert.assertFalse(ringtone.isPlaying());
    }

    /** A warning whose picked ringtone can no longer be opened still alerts, and is armed again, without a sound. */
    @Test
    public void warningRingtoneGoneStillArmsAgain() throws Exception {
        home();
        f.run("tap 设置", "tap 设置", "tap 会员通知设置", "tap 预约其他设置", "tap 预约设置", "tap 铃声提醒", "tap Bell", "tap 确定");
        // the picked ringtone's file is gone since
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(PreferenceCache.getSoundEffect(RuntimeEnvironment.getApplication()))), new FileNotFoundException());
        WorkHandlers.put(f.server, "reservation", "{\"name\":\"周九\",\"tel\":\"13800006666\",\"state\":\"NEW\",\"vdate\":"
                + (System.currentTimeMillis() + 600000L) + "}");
        f.run("tap 语音提醒", "wait");
        org.junit.Assert.assertTrue(warningArmed());
    }

    /** Whether the reservation warner's alarm is set. */
    private boolean warningArmed() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (a.operation != null && ReservationWarner.class.getName().equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }
}
