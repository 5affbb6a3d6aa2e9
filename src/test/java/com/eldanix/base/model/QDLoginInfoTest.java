/*
 * Checks that QDLoginInfo.save persists every field set before it, and that a new instance loaded
 * after the singleton is dropped gets them back. A change made after save is lost, so unsaved
 * values exist only in the old instance. QDClient is initialised with the application first, so
 * QDLoginInfo has a context to load from.
 */
package com.eldanix.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanix.base.QDClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QDLoginInfoTest {
    @Test
    public void savedLoginSurvivesARestartAndUnsavedChangesDoNot() {
        // Both singletons are reset, so the test starts as a fresh install: not logged in and
        // first run.
        QDClient.instance = null;
        QDLoginInfo.instance = null;
        QDClient.getInstance().init(RuntimeEnvironment.getApplication());
        QDLoginInfo info = QDLoginInfo.getInstance();
        assertFalse(info.isLogin());
        assertTrue(info.isFirst());

        info.setAccount("alice");
        info.setLoginToken("tok");
        info.setLogin(true);
        info.setFirst(false);
        info.setLoginServer("127.0.0.1");
        info.setLoginPort(5771);
        info.setWebApiServer("http://127.0.0.1:8002/");
        info.setUserId("u1");
        info.setUserName("Alice");
        info.setSex(1);
        info.setTokenExpireTime(1700000000123L);
        info.setOffsetTime(-42L);
        info.save();
        // Set after save; the reloaded instance must still show "Alice".
        info.setUserName("not saved");

        // Dropping the singleton makes getInstance load again from storage, as after a restart.
        QDLoginInfo.instance = null;
        info = QDLoginInfo.getInstance();
        assertEquals("alice", info.getAccount());
        assertEquals("tok", info.getLoginToken());
        assertTrue(info.isLogin());
        assertFalse(info.isFirst());
        assertEquals("127.0.0.1", info.getLoginServer());
        assertEquals(5771, info.getLoginPort());
        assertEquals("http://127.0.0.1:8002/", info.getWebApiServer());
        assertEquals("u1", info.getUserId());
        assertEquals("Alice", info.getUserName());
        assertEquals(1, info.getSex());
        assertEquals(1700000000123L, info.getTokenExpireTime());
        assertEquals(-42L, info.getOffsetTime());
    }
}
