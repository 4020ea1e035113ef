/*
 * Drives the DeskPhone plugin through the page bridge and checks, through Phone.screen, which
 * notifications stand, whether the vibrator runs and whether the screen is kept on. Each test
 * picks the permissions granted at install. The FullScreen shadow turns the full-screen setting on
 * only where USE_FULL_SCREEN_INTENT is granted, so both permissions shape how a call rings. The
 * tests cover loud, silent and notification-less rings, hanging up, desk-phone mode, and the
 * status and request replies.
 */
package ai.ben.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeskPhoneTest {
    /**
     * Short names: Phone adds the android.permission. prefix to any name without a dot, while the
     * status test adds it itself because it grants directly.
     */
    private static final String NOTIFY = "POST_NOTIFICATIONS";
    private static final String FULL_SCREEN = "USE_FULL_SCREEN_INTENT";

    /**
     * A failed call has no data object, so getJSONObject throws and fails the test.
     */
    private static JSONObject call(Phone phone, String method, String options) throws Exception {
        return phone.call("DeskPhone", method, options).getJSONObject("data");
    }

    @Test
    public void aCallRingsFullScreenWhereAllowed() throws Exception {
        Phone phone = new Phone(null, NOTIFY, FULL_SCREEN);
        JSONObject rang = call(phone, "startRinging", "{\"callId\":\"c1\",\"title\":\"审批\",\"text\":\"请确认\"}");
        // Compares the whole reply, so any extra key such as a note fails it.
        assertEquals("{\"started\":true,\"fullScreen\":true}", rang.toString());
        assertEquals("notifications [ 4101 wb_ring \"审批\"; ] vibrating true, screen kept on false", phone.screen());
        NotificationManager manager = phone.app.getSystemService(NotificationManager.class);
        // Checks the notification really carries a full-screen intent, not only the reply's claim.
        assertNotNull(shadowOf(manager).getNotification(4101).fullScreenIntent);
    }

    @Test
    public void withoutTheFullScreenSettingTheCallRingsAndSaysHowToAllowIt() throws Exception {
        Phone phone = new Phone(null, NOTIFY);
        JSONObject rang = call(phone, "startRinging", "{\"title\":\"审批\"}");
        assertFalse(rang.getBoolean("fullScreen"));
        assertTrue(rang.getString("note").contains("全屏通知"));
        assertEquals("notifications [ 4101 wb_ring \"审批\"; ] vibrating true, screen kept on false", phone.screen());
    }

    @Test
    public void aSilentCallIsAQuietNotice() throws Exception {
        Phone phone = new Phone(null, NOTIFY, FULL_SCREEN);
        // A silent call goes out on the other channel and id, without vibration, and is never full
        // screen even with both permissions.
        assertFalse(call(phone, "startRinging", "{\"title\":\"完成\",\"silent\":true}").getBoolean("fullScreen"));
        assertEquals("notifications [ 4102 wb_deskphone \"完成\"; ] vibrating false, screen kept on false", phone.screen());
    }

    @Test
    public void withoutNotificationsTheCallOnlyVibrates() throws Exception {
        Phone phone = new Phone(null, FULL_SCREEN);
        // With no notification permission, vibration is the only signal left.
        assertTrue(call(phone, "startRinging", "{\"title\":\"审批\"}").getString("note").contains("没有通知权限"));
        assertEquals("notifications [ ] vibrating true, screen kept on false", phone.screen());
    }

    @Test
    public void stopRingingHangsUp() throws Exception {
        Phone phone = new Phone(null, NOTIFY);
        call(phone, "setDeskPhone", "{\"on\":true}");
        call(phone, "startRinging", "{\"title\":\"审批\"}");
        // Hanging up leaves desk-phone mode's own notice and the kept-on screen standing.
        phone.call("DeskPhone", "stopRinging", "{}");
        assertEquals("notifications [ 4102 wb_deskphone \"座机模式开着\"; ] vibrating false, screen kept on true",
            phone.screen());
    }

    @Test
    public void deskPhoneKeepsTheScreenOnWithANoticeUntilTurnedOff() throws Exception {
        Phone phone = new Phone(null, NOTIFY);
        call(phone, "setDeskPhone", "{\"on\":true}");
        assertTrue(call(phone, "status", "{}").getBoolean("deskPhone"));
        assertEquals("notifications [ 4102 wb_deskphone \"座机模式开着\"; ] vibrating false, screen kept on true",
            phone.screen());
        call(phone, "setDeskPhone", "{\"on\":false}");
        assertFalse(call(phone, "status", "{}").getBoolean("deskPhone"));
        assertEquals("notifications [ ] vibrating false, screen kept on false", phone.screen());
    }

    @Test
    public void statusReportsThePermissionsAsTheyAre() throws Exception {
        Phone phone = new Phone(null);
        // The note names what is missing, the notification permission first; with both granted the
        // note key is absent.
        assertEquals("{\"notifications\":false,\"fullScreen\":false,\"deskPhone\":false,\"note\":\"没有通知权限:App 在后台或锁屏时叫不醒你\"}",
            call(phone, "status", "{}").toString());
        // Granted directly on the app, as a change made in system settings, with no dialog.
        shadowOf(phone.app).grantPermissions("android.permission." + NOTIFY);
        assertTrue(call(phone, "status", "{}").getString("note").contains("全屏通知"));
        shadowOf(phone.app).grantPermissions("android.permission." + FULL_SCREEN);
        assertEquals("{\"notifications\":true,\"fullScreen\":true,\"deskPhone\":false}", call(phone, "status", "{}").toString());
    }

    @Test
    public void requestNotificationsAnswersWithTheUsersChoice() throws Exception {
        Phone phone = new Phone(null);
        // allow is empty, so the dialog is answered with a denial.
        assertFalse(call(phone, "requestNotifications", "{}").getBoolean("granted"));
        phone.allow.add("android.permission." + NOTIFY);
        assertTrue(call(phone, "requestNotifications", "{}").getBoolean("granted"));
        phone.allow.clear(); // a dialog now would be denied: none is shown once granted
        assertTrue(call(phone, "requestNotifications", "{}").getBoolean("granted"));
    }
}
