package com.dm.mmc;

import android.support.v4.app.Fragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.activity.Login3rdActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.server.Server;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        Server s = Server.start();
        PreferenceCache.setAccountService(RuntimeEnvironment.getApplication(), s.baseUrl());
        Login3rdActivity a = Robolectric.buildActivity(Login3rdActivity.class).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        System.out.println("host " + host + " child " + (host == null ? null : host.getChildFragmentManager().getFragments()));
        s.stop();
    }
}
