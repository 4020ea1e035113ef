/*
 * Registers the app's four custom plugins before super.onCreate builds the Capacitor bridge, so
 * the page can call them.
 */
package ai.ben.butler;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MicPermissionPlugin.class);
        registerPlugin(DeskPhonePlugin.class);
        registerPlugin(MeetingRecorderPlugin.class);
        registerPlugin(FileOpenerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
