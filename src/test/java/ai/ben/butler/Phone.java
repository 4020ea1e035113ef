package ai.ben.butler;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host of the start command and the tests: boots MainActivity under Robolectric as Android
 * launches it and plays the web page's part through the bridge's androidBridge interface. It does
 * Android's part where Robolectric doesn't: runs the services the app starts, answers permission
 * dialogs with {@link #allow}, and keeps the activities the app starts.
 */
public class Phone {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    /** The permissions the user grants when asked. */
    final Set<String> allow = new HashSet<>();
    /** Every reply and event the bridge sent the page (window.Capacitor.fromNative's argument). */
    final List<JSONObject> messages = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Looper plugins;
    private int startId;
    private int callbackId;

    /** External storage at {@code storage} (null: Robolectric's), {@code granted} granted at install. */
    Phone(File storage, String... granted) throws Exception {
        Page.sent.clear();
        Mic.level = 0;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (storage != null) {
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        }
        for (String permission : granted) {
            if (!permission.isEmpty()) allow.add(permission.contains(".") ? permission : "android.permission." + permission);
        }
        shadowOf(app).grantPermissions(allow.toArray(new String[0]));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugins = ReflectionHelpers.<Handler>getField(activity.getBridge(), "taskHandler").getLooper();
        settle();
    }

    /** Posts one call as the page's JS does and lets the app answer it. */
    void post(String json) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        settle();
    }

    /** Calls plugin.method(options) and returns the bridge's reply to it (null: none yet). */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}");
        for (JSONObject message : messages) {
            if (message.getString("callbackId").equals(id)) return message;
        }
        return null;
    }

    /** Lets {@code ms} of app time pass. */
    void pass(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private void settle() throws Exception {
        for (int round = 0; round < 4; round++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
            androidsPart();
        }
        String head = "window.Capacitor.fromNative(";
        for (String script : Page.sent) {
            if (script.startsWith(head)) messages.add(new JSONObject(script.substring(head.length(), script.length() - 1)));
        }
        Page.sent.clear();
    }

    private void androidsPart() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                answer(intent);
            } else {
                started.add(intent);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).get().onStartCommand(intent, 0, ++startId);
        }
        for (var stopped = services.values().iterator(); stopped.hasNext(); ) {
            ServiceController<? extends Service> service = stopped.next();
            if (!shadowOf(service.get()).isStoppedBySelf()) continue;
            service.destroy();
            stopped.remove();
        }
    }

    /** The permission dialog, answered as the user would: yes to what {@link #allow} holds. */
    private void answer(Intent dialog) {
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (allow.contains(asked[i])) shadowOf(app).grantPermissions(asked[i]);
            results[i] = allow.contains(asked[i]) ? PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** What the phone shows: the notifications standing, the vibrator, the screen kept on. */
    String screen() {
        StringBuilder shown = new StringBuilder("notifications [");
        for (StatusBarNotification standing : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            shown.append(' ').append(standing.getId()).append(' ').append(standing.getNotification().getChannelId())
                .append(" \"").append(standing.getNotification().extras.getCharSequence("android.title")).append("\";");
        }
        return shown.append(" ] vibrating ").append(shadowOf(app.getSystemService(Vibrator.class)).isVibrating())
            .append(", screen kept on ").append((activity.getWindow().getAttributes().flags
                & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0).toString();
    }

    /** An activity start as the start command prints it: action, address, type, flags, extras. */
    static String describe(Intent intent) {
        String said = intent.getAction() + " " + intent.getDataString() + " type=" + intent.getType()
            + " flags=0x" + Integer.toHexString(intent.getFlags());
        if (intent.hasExtra(Intent.EXTRA_STREAM)) said += " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (intent.hasExtra(Intent.EXTRA_TITLE)) said += " title=" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? said : said + " {" + describe(inner) + "}";
    }

    private static boolean granted(String permission) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(permission) == PERMISSION_GRANTED;
    }

    /** Keeps every script the bridge runs in the page; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> sent = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sent.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The microphone: it hears {@link #level} and, like Android, refuses an app without RECORD_AUDIO. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        static int level;

        @Override
        @Implementation
        protected void start() {
            if (!granted(Manifest.permission.RECORD_AUDIO)) throw new IllegalStateException("start failed: no RECORD_AUDIO");
            super.start();
        }

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }
    }

    /** The phone's full-screen-intent setting: on where USE_FULL_SCREEN_INTENT is granted. */
    @Implements(NotificationManager.class)
    public static class FullScreen extends ShadowNotificationManager {
        @Implementation(minSdk = 34)
        protected boolean canUseFullScreenIntent() {
            return granted(Manifest.permission.USE_FULL_SCREEN_INTENT);
        }
    }
}
