package ai.ben.butler;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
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
 * launches it, plays the web page's part (posts calls to the bridge's androidBridge interface and
 * keeps every reply and event the bridge sends back), and does Android's part where Robolectric
 * doesn't: it runs the services the app starts, answers permission dialogs with the permissions in
 * {@link #allow}, and keeps the activities the app starts.
 */
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    /** The permissions the user grants when asked. */
    final Set<String> allow = new HashSet<>();
    /** What the bridge sent the page: window.Capacitor.fromNative's argument, in order. */
    final List<JSONObject> messages = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    final Map<String, ServiceController<Service>> services = new HashMap<>();
    private final Looper plugins;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    private int callbackId;

    /** External storage at {@code storage} (null: Robolectric's own), {@code granted} granted at install. */
    Phone(File storage, String... granted) {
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
            if (permission.isEmpty()) continue;
            allow.add(permission.contains(".") ? permission : "android.permission." + permission);
        }
        shadowOf(app).grantPermissions(allow.toArray(new String[0]));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object handler = ReflectionHelpers.getField(activity.getBridge(), "taskHandler");
        plugins = ((android.os.Handler) handler).getLooper();
        settle();
    }

    /** Posts one call as the page's JS does and lets the app answer it. */
    void post(String json) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        settle();
    }

    /** Calls plugin.method(options) and returns the bridge's reply to it (null: none yet). */
    JSONObject call(String plugin, String method, String options) throws JSONException {
        String id = String.valueOf(++callbackId);
        post("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        for (JSONObject message : messages) {
            if (message.getString("callbackId").equals(id)) return message;
        }
        return null;
    }

    /** Lets {@code ms} of app time pass. */
    void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private void settle() {
        for (int round = 0; round < 4; round++) {
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
            androidsPart();
        }
        for (String script; Page.sent.size() > 0; ) {
            script = Page.sent.remove(0);
            String head = "window.Capacitor.fromNative(";
            if (!script.startsWith(head)) continue;
            try {
                messages.add(new JSONObject(script.substring(head.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void androidsPart() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) started.add(intent);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (allow.contains(permission)) shadowOf(app).grantPermissions(permission);
            results[i] = allow.contains(permission) ? PERMISSION_GRANTED : -1;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** What the phone shows: the notifications standing, the vibrator, the screen kept on. */
    String screen() {
        StringBuilder shown = new StringBuilder("notifications [");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification standing : shadowOf(manager).getActiveNotifications()) {
            shown.append(' ').append(standing.getId()).append(' ')
                .append(standing.getNotification().getChannelId()).append(" \"")
                .append(standing.getNotification().extras.getCharSequence("android.title")).append("\";");
        }
        int flags = activity.getWindow().getAttributes().flags;
        return shown.append(" ] vibrating ").append(shadowOf(app.getSystemService(Vibrator.class)).isVibrating())
            .append(", screen kept on ").append((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            .toString();
    }

    /** An activity start as the start command prints it: action, address, type, flags, extras. */
    static String describe(Intent intent) {
        String said = intent.getAction() + " " + intent.getDataString() + " type=" + intent.getType()
            + " flags=0x" + Integer.toHexString(intent.getFlags());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) said += " stream=" + stream;
        if (intent.hasExtra(Intent.EXTRA_TITLE)) said += " title=" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? said : said + " {" + describe(inner) + "}";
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
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PERMISSION_GRANTED) {
                throw new IllegalStateException("start failed: no RECORD_AUDIO");
            }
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
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT)
                == PERMISSION_GRANTED;
        }
    }
}
