package com.dm.mmc.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding a member with the Bluetooth card reader, in a test class (so a JVM) of its own. */
@RunWith(RobolectricTestRunner.class)
public class MemberReaderJobsTest {

    @Test
    public void addMemberWithCardReader() throws Exception {
        MemberJobsTest t = new MemberJobsTest();
        t.setUp();
        try {
            t.addMemberWithCardReader();
        } finally {
            t.tearDown();
        }
    }
}
