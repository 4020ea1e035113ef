/*
 * Posts an incoming-call style notification with looping vibration and an optional full-screen
 * intent, and switches a desk-phone mode that keeps the window awake and visible over the lock
 * screen. Both paths first create the two notification channels and check the notification
 * permission. When something can't be posted they still resolve the call and explain why in a
 * note. deskPhoneOn is the only state kept between calls, and status reports it beside live
 * permission checks. stopRinging undoes startRinging by cancelling the ring notification id and
 * the vibrator that vibrate started.
 */
package ai.ben.butler;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * 「像打电话一样」+「手机变座机」。两件事用的是同一套 Android 机制(全屏 / 高优先级通知):
 *
 *  - startRinging / stopRinging:
 *    事务官「打来一个电话」:发通知、震动,能用全屏通知时锁屏上弹出来电页面。
 *
 *  - setDeskPhone:
 *    开了就屏幕常亮、锁屏上也能显示,并留一条常驻提示。
 *
 * status 把真实能力(通知权限、全屏通知能力)如实报出来。
 */
@CapacitorPlugin(
    name = "DeskPhone",
    permissions = {
        @Permission(alias = "notify", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class DeskPhonePlugin extends Plugin {
    private static final String CHANNEL_RING = "wb_ring";
    private static final String CHANNEL_DESK = "wb_deskphone";
    // Silent calls post under NOTIFICATION_DESK, so a silent call and the desk-mode notice replace
    // each other in one slot.
    private static final int NOTIFICATION_RING = 4101;
    private static final int NOTIFICATION_DESK = 4102;

    // 等 0 后震 400、停 600,重复三次(震动段 / 停顿段交替)。
    private static final long[] VIBRATE_PATTERN = { 0, 400, 600, 400, 600, 400, 600 };

    // Must match the alias in the @Permission annotation; requestPermissionForAlias and
    // getPermissionState look the permission up by it.
    static final String NOTIFY = "notify";

    // Set only by setDeskPhone and read only by status; it lives as long as this plugin instance.
    private boolean deskPhoneOn = false;

    // Runs before every post; recreating an existing channel id keeps the user's changed settings,
    // so later edits to importance here don't reach devices that already have the channel.
    private void ensureChannels() {
        // Channels exist only from Android 8; on older versions the builder's priority and vibrate
        // settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        if (nm == null) return;

        // 来电用 HIGH;不用渠道自带的声音,震动自己发。
        NotificationChannel ring = new NotificationChannel(
            CHANNEL_RING,
            "事务官来电",
            NotificationManager.IMPORTANCE_HIGH
        );
        ring.setDescription("等你确认 / 运行失败 / 完成时,事务官打来的电话");
        // A null sound keeps the channel silent, so the ring is felt through vibration rather than
        // heard.
        ring.setSound(null, null);
        ring.enableVibration(true);
        ring.setVibrationPattern(VIBRATE_PATTERN);
        ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ring);

        // 座机模式用 MIN:一条常驻提示,绝不吵人。
        NotificationChannel desk = new NotificationChannel(
            CHANNEL_DESK,
            "座机模式",
            NotificationManager.IMPORTANCE_MIN
        );
        desk.setDescription("座机模式开着时的那条常驻提示");
        desk.setShowBadge(false);
        nm.createNotificationChannel(desk);
    }

    // Request code 0 with FLAG_UPDATE_CURRENT gives every caller the same PendingIntent.
    // FLAG_IMMUTABLE is required from Android 12, and SINGLE_TOP reuses a MainActivity already on
    // top.
    private PendingIntent openAppIntent() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
            getContext(),
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    // From Android 14 the user can revoke full-screen intents, and canUseFullScreenIntent reports
    // that.
    private boolean canFullScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true; // 34 前不用授权
        NotificationManager nm = getContext().getSystemService(NotificationManager.class);
        return nm != null && nm.canUseFullScreenIntent();
    }

    private boolean canNotify() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; earlier versions grant
        // it at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }

    // ── 🚨 像打电话一样 ─────────────────────────────────────────────────────

    /**
     * 事务官「打来一个电话」。
     *
     * options.silent = true 时**不震不响**,只在座机模式的渠道里留一条低调的通知。
     */
    @PluginMethod
    public void startRinging(PluginCall call) {
        String callId = call.getString("callId", "");
        String title = call.getString("title", "事务官来电");
        String text = call.getString("text", "");
        // getBoolean returns a boxed Boolean; TRUE.equals turns a null into false.
        boolean silent = Boolean.TRUE.equals(call.getBoolean("silent", false));

        ensureChannels();

        JSObject result = new JSObject();
        // started is always true, even when nothing could be posted; callers read fullScreen and
        // note to see what actually happened.
        result.put("started", true);
        result.put("fullScreen", false);

        if (!canNotify()) {
            // 没有通知权限时只用震动兜底。
            if (!silent) vibrate();
            result.put(
                "note",
                "没有通知权限:App 在后台或锁屏时叫不醒你"
            );
            call.resolve(result);
            return;
        }

        // Silent calls go to the MIN-importance desk channel with low priority. Other calls use
        // the HIGH ring channel with maximum priority for versions before channels.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(
            getContext(),
            silent ? CHANNEL_DESK : CHANNEL_RING
        )
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setCategory(silent ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_CALL)
            .setPriority(silent ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (!silent) {
            // Ongoing keeps the user from swiping it away; autoCancel still removes it when
            // tapped.
            notification
                .setOngoing(true) // 常驻,直到 stopRinging 把它撤掉
                .setVibrate(VIBRATE_PATTERN);

            if (canFullScreen()) {
                // 锁屏时直接浮起一个接近来电页的界面。
                notification.setFullScreenIntent(openAppIntent(), true);
                result.put("fullScreen", true);
            } else {
                result.put(
                    "note",
                    "这台机器上不能在锁屏时自动弹出来电页:去系统设置里给「事务官」打开「全屏通知」"
                );
            }
        }

        // notify can throw SecurityException if the permission is revoked between canNotify and
        // here.
        try {
            NotificationManagerCompat.from(getContext()).notify(
                silent ? NOTIFICATION_DESK : NOTIFICATION_RING,
                notification.build()
            );
        } catch (SecurityException error) {
            // 通知发不出去时把原因写进 note,不让调用失败。
            result.put("note", "通知发不出去:" + error.getMessage());
        }

        // Runs even if notify threw, so the phone still vibrates when posting fails.
        if (!silent) {
            vibrate();
            // 锁屏时亮屏。
            wakeScreen();
        }

        call.resolve(result);
    }

    /** 挂断:撤掉来电通知并停止震动。 */
    @PluginMethod
    public void stopRinging(PluginCall call) {
        // Cancels only the ring id, leaving the desk-mode notice in place.
        NotificationManagerCompat.from(getContext()).cancel(NOTIFICATION_RING);
        Vibrator vibrator = vibrator();
        if (vibrator != null) vibrator.cancel();
        call.resolve();
    }

    // VibratorManager exists from Android 12; earlier versions use the deprecated
    // VIBRATOR_SERVICE. Either path can yield null.
    @SuppressWarnings("deprecation")
    private Vibrator vibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getContext().getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE
            );
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @SuppressWarnings("deprecation")
    private void vibrate() {
        Vibrator vibrator = vibrator();
        // Devices without vibration hardware get no vibration, and the call goes on.
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // repeat=0:从 pattern[0] 起整段循环,直到我们主动 cancel。VibrationEffect exists only from
        // Android 8; older versions take the pattern itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0));
        } else {
            vibrator.vibrate(VIBRATE_PATTERN, 0);
        }
    }

    // ── 📞 手机变座机 ────────────────────────────────────────────────────────

    /**
     * 座机模式:常亮 + 不息屏 + 一条常驻通知 + 锁屏上也可见。
     */
    @PluginMethod
    public void setDeskPhone(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Recorded before the window is changed, so status reflects the request even when no
        // activity is attached.
        deskPhoneOn = on;

        ensureChannels();
        applyDeskPhoneFlags(on);

        if (on) {
            showDeskNotice();
        } else {
            NotificationManagerCompat.from(getContext()).cancel(NOTIFICATION_DESK);
        }

        JSObject result = new JSObject();
        result.put("on", on);
        call.resolve(result);
    }

    // Window flags must be changed on the UI thread, so this returns before they are applied.
    // Without an activity it does nothing.
    private void applyDeskPhoneFlags(boolean on) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // setShowWhenLocked and setTurnScreenOn exist from Android 8.1; older devices only get
            // keep-screen-on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on);
                activity.setTurnScreenOn(on);
            }
        });
    }

    private void showDeskNotice() {
        // Without permission the mode still works through the window flags, just with no notice.
        if (!canNotify()) return;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(
            getContext(),
            CHANNEL_DESK
        )
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("座机模式开着")
            .setContentText("屏幕常亮,随时能接事务官的电话")
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        try {
            NotificationManagerCompat.from(getContext()).notify(
                NOTIFICATION_DESK,
                notification.build()
            );
        } catch (SecurityException ignored) {
            // 座机模式少一条提示不影响本职 —— 屏幕照样常亮。
        }
    }

    /** 让 Activity 能显示在锁屏上并点亮屏幕。 */
    private void wakeScreen() {
        // These lock-screen flags stay set after ringing stops, until setDeskPhone(false) clears
        // them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) return;
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        });
    }

    // ── 状态 & 权限 ──────────────────────────────────────────────────────────

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        boolean notifications = canNotify();
        boolean fullScreen = canFullScreen();
        result.put("notifications", notifications);
        // Full-screen is reported only when notifications can be posted too, since the full-screen
        // intent rides on a notification. Missing permission takes precedence in the note.
        result.put("fullScreen", notifications && fullScreen);
        result.put("deskPhone", deskPhoneOn);
        if (!notifications) {
            result.put("note", "没有通知权限:App 在后台或锁屏时叫不醒你");
        } else if (!fullScreen) {
            result.put("note", "这台机器上不能在锁屏时自动弹出来电页:去系统设置里给「事务官」打开「全屏通知」");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Already granted, including every version before Android 13, resolves at once with no
        // prompt.
        if (canNotify()) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        // The callback is found by the name notifyResult, so renaming that method breaks the
        // result.
        requestPermissionForAlias(NOTIFY, call, "notifyResult");
    }

    @PermissionCallback
    private void notifyResult(PluginCall call) {
        JSObject result = new JSObject();
        // Reads the state after the user has answered; a denial resolves with granted false rather
        // than rejecting.
        result.put("granted", getPermissionState(NOTIFY) == PermissionState.GRANTED);
        call.resolve(result);
    }
}
