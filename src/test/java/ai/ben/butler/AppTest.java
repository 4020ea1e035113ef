/*
 * Checks through the page bridge that all four plugins answer checkPermissions, and that the
 * microphone permission reads prompt until asked and granted once the simulated user allows it.
 */
package ai.ben.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void theFourPluginsAnswerThePage() throws Exception {
        // Robolectric's own external storage, no permission granted at install.
        Phone phone = new Phone(null);
        for (String plugin : new String[] { "MicPermission", "DeskPhone", "MeetingRecorder", "FileOpener" }) {
            assertTrue(plugin, phone.call(plugin, "checkPermissions", "{}").getBoolean("success"));
        }
    }

    @Test
    public void micPermissionIsCheckedThenGrantedWhenAsked() throws Exception {
        Phone phone = new Phone(null);
        assertEquals("prompt", phone.call("MicPermission", "checkPermissions", "{}").getJSONObject("data").get("mic"));
        // allow only decides how the next permission dialog is answered; nothing is granted until
        // requestPermissions shows one.
        phone.allow.add(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", phone.call("MicPermission", "requestPermissions", "{}").getJSONObject("data").get("mic"));
    }
}
