/*
 * Connects the page to MeetingRecorderService. start makes a fresh session folder path, installs a
 * listener that forwards the service's segment and error callbacks as JS events, and launches the
 * service with a START action. pause, resume and stop only send action intents and resolve at once
 * without waiting for the service. level reads the service's current level directly.
 */
package ai.ben.butler;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;

/**
 * 会议录音的 JS 适配层。真正的录音与分段落盘由前台服务 MeetingRecorderService 承担。
 */
@CapacitorPlugin(
    name = "MeetingRecorder",
    permissions = {
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class MeetingRecorderPlugin extends Plugin {
    static final String MIC = "mic";
    private static final String DIR_NAME = "meetings";

    // One listener per plugin instance, handed to the service's static setter so callbacks reach
    // this plugin's notifyListeners.
    private final MeetingRecorderService.Listener listener = new MeetingRecorderService.Listener() {
        @Override
        public void onSegment(int seq, String path, long ms, String mimeType) {
            JSObject data = new JSObject();
            data.put("seq", seq);
            data.put("path", path);
            data.put("ms", ms);
            data.put("mimeType", mimeType);
            // Page listeners subscribe to the "segment" event name and receive seq, path, ms and
            // mimeType.
            notifyListeners("segment", data);
        }

        @Override
        public void onError(String message) {
            JSObject data = new JSObject();
            data.put("message", message);
            notifyListeners("error", data);
        }
    };

    @PluginMethod
    public void start(PluginCall call) {
        // The default segment length is 10 minutes, which is 600000 ms. optLong, not getLong: the
        // page's number arrives as an Integer, which getLong passes over for the default.
        long segmentMs = call.getData().optLong("segmentMs", 10 * 60 * 1000L);
        File baseDir = new File(getContext().getFilesDir(), DIR_NAME);
        // The folder is named by the start time in milliseconds, so each start gets a new folder;
        // a start at 123456 gives files/meetings/123456. It is not created here; the service
        // receives only its path.
        File sessionDir = new File(baseDir, String.valueOf(System.currentTimeMillis()));

        // Installed before the service starts so the first segment or error isn't lost.
        MeetingRecorderService.setListener(listener);
        Intent intent = new Intent(getContext(), MeetingRecorderService.class);
        intent.setAction("ai.ben.butler.meeting.START");
        intent.putExtra("dir", sessionDir.getAbsolutePath());
        intent.putExtra("segmentMs", segmentMs);
        try {
            // From Android 8 a background start must use startForegroundService, and the service
            // must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        } catch (Exception error) {
            // 服务没起来:摘掉 listener,并把失败原因回给 JS。
            MeetingRecorderService.setListener(null);
            call.reject("后台录音起不来:" + (error.getMessage() == null
                ? error.getClass().getSimpleName() : error.getMessage()));
            return;
        }

        JSObject result = new JSObject();
        // The folder path is returned so the page can find the segment files later.
        result.put("dir", sessionDir.getAbsolutePath());
        call.resolve(result);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        send("ai.ben.butler.meeting.PAUSE");
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        send("ai.ben.butler.meeting.RESUME");
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        send("ai.ben.butler.meeting.STOP");
        call.resolve();
    }

    @PluginMethod
    public void level(PluginCall call) {
        JSObject result = new JSObject();
        result.put("level", MeetingRecorderService.currentLevel());
        call.resolve(result);
    }

    // Uses plain startService and swallows failures, such as the Android 8 background-start limit,
    // so pause, resume and stop always resolve.
    private void send(String action) {
        Intent intent = new Intent(getContext(), MeetingRecorderService.class);
        intent.setAction(action);
        try {
            getContext().startService(intent);
        } catch (Exception ignored) {
            // 服务启动不了就忽略这次控制指令
        }
    }
}
