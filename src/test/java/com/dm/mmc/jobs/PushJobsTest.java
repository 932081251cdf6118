package com.dm.mmc.jobs;

import com.dm.mmc.cache.MemCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;

/** The wx and mms pushes, as the Umeng SDK would deliver them (the start command's push action). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /** A wx push brings the chat count up to date; an mms push of a new reservation leads to the new reservations. */
    @Test
    public void wxAndReservationPushes() throws Exception {
        f.bossAtHome("推送二店");
        // wx: the chat count is asked again and spoken; the notification (10048) has no screen of its own in
        // HomeActivity.onNewIntent, so tapping it leaves the boss on Home with the count
        assertShows(f.act("wechat 小王 请问周末营业吗"), "微信客服(1)", "toast: 您有新的微信消息！", "notification: wx | wx");
        assertShows(f.act("tap notification wx"), "== HomeActivity", "微信客服(1)");

        // mms: a customer's new reservation through WeChat (a payload without id: the server stores it, its state kept
        // by name, and pushes the stored record) reloads the reservation cache and opens the list of new reservations at
        // once; its notification (10050) leads back to that list
        String s = f.act("push mms {\"name\":\"周九\",\"tel\":\"13800006666\",\"state\":\"NEW\",\"vdate\":"
                + (System.currentTimeMillis() + 86400000L) + "}");
        int id = WorkHandlers.last(f.server, "reservation");
        assertShows(s, "== DMFragmentActivity", "推送二店，周九，13800006666");
        assertEquals(id, MemCache.getMemoryReservations().get(MemCache.getMemoryReservations().size() - 1).getId());
        assertShows(f.run("back", "wait"), "== HomeActivity", "notification: mms | mms");
        assertShows(f.act("tap notification mms"), "== DMFragmentActivity", "推送二店，周九，13800006666");
    }
}
